/*
 * Checks what the bank requests carry: RequsetPacker's paging, batch id and patch id on a receipt
 * page request, and the Sigdata that b2e004032 puts on its uri depending on how far back the trans
 * date lies. appointmentUri passes an anonymous ConnectionFactory that only records the uri
 * configFactory sets, so no connection is made.
 */
package kd.ebg.receipt.banks.ceb.dc.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;

import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.receipt.banks.ceb.dc.service.receipt.api.ofd.BankReceiptFileAppointmentImpl;
import kd.ebg.receipt.banks.ceb.dc.service.receipt.util.pdf.RequsetPacker;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;

import org.jdom2.Element;
import org.junit.Rule;
import org.junit.Test;

/** What the requests carry: RequsetPacker's paging and patch ids, and b2e004032's Sigdata. */
public class RequestPackingTest {
    @Rule
    public BankFixture fixture = new BankFixture();

    @Test
    public void aPageBeginsAtFiftyAPageAndItsPatchIdIsTheBatchIdPaddedToFourDigits() {
        // The cifNo running param starts the BatchID, followed by today's date, not the trans
        // date, and 8 digits.
        RequestContextUtils.setRunningParam("cifNo", "C1");

        Element root = JDomUtils.str2DocGBK(RequsetPacker.receiptPack(3, "6222", BankFixture.DAY, "any")).getRootElement();

        Element reqData = root.getChild("TransContent").getChild("ReqData");
        // Page 3 at 50 a page starts at (3 - 1) × 50 + 1 = 101.
        assertEquals("101", reqData.getChildText("BeginNum"));
        assertEquals("50", reqData.getChildText("QueryNum"));
        String batchId = root.getChild("TransHead").getChildText("BatchID");
        assertTrue(batchId.matches("C1" + LocalDate.now() + "\\d{8}"));
        // Page 3 is padded to "0003"; createClientPatchID("X", 12345) is expected to keep all five
        // digits.
        assertEquals(batchId + "0003", reqData.getChildText("ClientPatchID"));
        assertEquals("X12345", RequsetPacker.createClientPatchID("X", 12345));
    }

    @Test
    public void receiptAppointmentSignsOneUnderThirteenMonthsBackAndTwoFromThere() throws Exception {
        fixture.login();
        // Exactly 13 months back is the first date signed with 2; one day later still gets 1.
        assertTrue(appointmentUri(LocalDate.now().minusMonths(13).plusDays(1)).endsWith("&Sigdata=1"));
        assertTrue(appointmentUri(LocalDate.now().minusMonths(13)).endsWith("&Sigdata=2"));
    }

    private static String appointmentUri(LocalDate transDate) {
        RequestContextUtils.setRunningParam("transDateStr", LocalDateUtil.formatDate(transDate));
        StringBuilder uri = new StringBuilder();
        new BankReceiptFileAppointmentImpl().configFactory(new ConnectionFactory() {
            @Override
            public void setUri(String value) {
                uri.append(value);
            }
        });
        assertTrue(uri.toString(), uri.toString().startsWith("/ent/b2e004032.do?usrID=op01&userPassword=secret"));
        return uri.toString();
    }
}
