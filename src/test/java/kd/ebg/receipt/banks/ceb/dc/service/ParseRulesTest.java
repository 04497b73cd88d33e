/*
 * Feeds hand-written bank answers to ResponseParser.detailParser and to the parse methods of the
 * receipt and statement booking and booking-query classes, then checks the data each returns or
 * the message of the exception each throws. The four Function constants wrap those parses so one
 * loop runs the same answers through both the receipt and the statement variant; bookings get a
 * paramsMap holding seqNo "S1", queries only a transDate. The helpers at the end build booking
 * answers from a ReturnCode and Flag, build query answers with a fixed ReturnCode and message plus
 * an optional Status and file list, and fetch an expected ReceiptException's message. No fixture
 * runs, so no bank or settings are involved.
 */
package kd.ebg.receipt.banks.ceb.dc.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.ebg.receipt.banks.ceb.dc.service.receipt.api.ofd.BankReceiptFileAppointmentImpl;
import kd.ebg.receipt.banks.ceb.dc.service.receipt.api.ofd.BankReceiptFileAppointmentQueryImpl;
import kd.ebg.receipt.banks.ceb.dc.service.receipt.util.ofd.ReceiptQueryInfo;
import kd.ebg.receipt.banks.ceb.dc.service.receipt.util.pdf.ResponseParser;
import kd.ebg.receipt.banks.ceb.dc.service.reconciliation.api.BankReconciliationFileAppointmentImpl;
import kd.ebg.receipt.banks.ceb.dc.service.reconciliation.api.BankReconciliationFileAppointmentQueryImpl;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.reconciliation.BankReconciliationRequest;
import kd.ebg.receipt.common.framework.receipt.constant.RetryErrorEnum;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;

import org.junit.Test;

/** How the bank's answers are read: ResponseParser and the appointment parses. */
public class ParseRulesTest {
    /**
     * The detailParser answers carry the bank's default namespace on the root, and the
     * expectations below rely on the parser reading children inside it; the booking and query
     * helpers use a bare root.
     */
    private static final String BANK_ROOT = "<Transaction xmlns=\"http://www.cebbank.com/wangshangyh/ebankToBiz\""
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
            + " xsi:schemaLocation=\"http://www.cebbank.com/wangshangyh/ebankToBiz schema_v0.5.5.xsd\">";

    /**
     * seqNo "S1" is expected back as ClientBchID "S1" and, with "0001" appended, as ClientPchID
     * "S10001".
     */
    private static final Function<String, Object> RECEIPT_APPOINTMENT = answer -> new BankReceiptFileAppointmentImpl()
            .parse(BankReceiptRequest.builder().transDate(BankFixture.DAY).paramsMap(seqNo()).build(), answer).getData();

    private static final Function<String, Object> STATEMENT_APPOINTMENT = answer -> new BankReconciliationFileAppointmentImpl()
            .parse(BankReconciliationRequest.builder().transDate(BankFixture.DAY).paramsMap(seqNo()).build(), answer).getData();

    private static final Function<String, Object> RECEIPT_QUERY = answer -> new BankReceiptFileAppointmentQueryImpl()
            .parse(BankReceiptRequest.builder().transDate(BankFixture.DAY).build(), answer).getData();

    private static final Function<String, Object> STATEMENT_QUERY = answer -> new BankReconciliationFileAppointmentQueryImpl()
            .parse(BankReconciliationRequest.builder().transDate(BankFixture.DAY).build(), answer).getData();

    @Test
    public void detailParserAsksForMorePagesWhileFiftyAPageStayUnderTotalNum() {
        String page = BANK_ROOT + "<TransContent><ReturnCode>0000</ReturnCode><ReturnMsg>OK</ReturnMsg><TotalNum>120</TotalNum>"
                + "<BatchRespList><RespData><BillNumber>B1</BillNumber><WriteDate>2026-12-01</WriteDate><Amount>9.50</Amount>"
                + "<FlowNumber>F1</FlowNumber></RespData></BatchRespList></TransContent></Transaction>";
        List<Map<String, String>> details = new ArrayList<>();

        // The third argument is the page just read: at 50 a page with TotalNum 120, page 2 covers
        // 100 records, under 120, so more is asked for; page 3 covers 150, so paging stops. Each
        // call appends the page's one RespData, hence two details.
        assertTrue(ResponseParser.detailParser(page, details, 2));
        assertFalse(ResponseParser.detailParser(page, details, 3));

        assertEquals(2, details.size());
        // Each RespData becomes a map keyed by its child element names.
        assertEquals("B1", details.get(1).get("BillNumber"));
        assertEquals("9.50", details.get(1).get("Amount"));
        assertEquals("F1", details.get(1).get("FlowNumber"));
        assertEquals("2026-12-01", details.get(1).get("WriteDate"));
    }

    @Test
    public void detailParserThrowsOnAnErrorElementAFailedReturnCodeAndAnEmptyAnswer() {
        List<Map<String, String>> details = new ArrayList<>();
        // There are three failure forms, each with its own message: an error element carries the
        // bank's text, a ReturnCode other than 0000 joins the code and ReturnMsg, and an empty
        // answer gets a fixed message.
        assertEquals("银行返回错误：no such account", assertThrows(RuntimeException.class, () -> ResponseParser.detailParser(
                BANK_ROOT + "<error>no such account</error></Transaction>", details, 1)).getMessage());
        assertEquals("银行返回错误：E404 no。", assertThrows(RuntimeException.class, () -> ResponseParser.detailParser(
                BANK_ROOT + "<TransContent><ReturnCode>E404</ReturnCode><ReturnMsg>no</ReturnMsg><TotalNum>0</TotalNum>"
                        + "</TransContent></Transaction>", details, 1)).getMessage());
        assertEquals("银行返回响应报文为空。", assertThrows(RuntimeException.class,
                () -> ResponseParser.detailParser("", details, 1)).getMessage());
        // A failed answer adds nothing to the list.
        assertTrue(details.isEmpty());
    }

    @Test
    public void appointmentsGiveTheBatchOnlyForReturnCode0000WithFlag0() {
        for (Function<String, Object> parse : Arrays.asList(RECEIPT_APPOINTMENT, STATEMENT_APPOINTMENT)) {
            // A batch comes back, as a JSON string, only when ReturnCode is 0000 and Flag is 0.
            JSONObject batch = JSONObject.parseObject((String) parse.apply(booking("0000", "0")));
            assertEquals("S1", batch.get("ClientBchID"));
            assertEquals("S10001", batch.get("ClientPchID"));

            // A bad code and a non-zero Flag both end with the code and ReturnMsg; the third
            // answer has the code and message as attributes of the root, and its expected ending
            // has no colon after the description label.
            assertTrue(error(parse, booking("E1001", "0")).endsWith("E1001。错误描述：account not held。"));
            assertTrue(error(parse, booking("0000", "1")).endsWith("0000。错误描述：account not held。"));
            assertTrue(error(parse, "<Transaction ReturnCode=\"E9\" ReturnMsg=\"busy\"/>").endsWith("E9。错误描述busy。"));
        }
    }

    @Test
    public void appointmentQueriesReadTheStatus() {
        // Status 0 yields one ReceiptQueryInfo per RespData in document order, and an empty
        // BatchRespList yields an empty list.
        for (Function<String, Object> parse : Arrays.asList(RECEIPT_QUERY, STATEMENT_QUERY)) {
            @SuppressWarnings("unchecked")
            List<ReceiptQueryInfo> files = (List<ReceiptQueryInfo>) parse.apply(query("0", "<RespData><FileName>a.zip</FileName>"
                    + "<FilePath>/p</FilePath></RespData><RespData><FileName>b.zip</FileName><FilePath>/q</FilePath></RespData>"));
            assertEquals(2, files.size());
            assertEquals("b.zip", files.get(1).getFileName());
            assertEquals("/q", files.get(1).getFilePath());
            assertEquals(Collections.emptyList(), parse.apply(query("0", "")));

            // Status 1 and a missing Status both report E7 and "why"; the pattern accepts the
            // message with or without the colon.
            assertTrue(error(parse, query("1", null)).matches(".*E7。错误描述：?why。"));
            // Status 2 gives exactly the message of RetryErrorEnum.BANK_PROCESSING.
            assertEquals(RetryErrorEnum.BANK_PROCESSING.getMsg(), error(parse, query("2", null)));
            assertTrue(error(parse, query("3", null)).startsWith("无"));
            assertTrue(error(parse, query(null, null)).matches(".*E7。错误描述：?why。"));
        }
        // Status 4 has a message of its own only for receipts; for statements it falls back to the
        // E7 report.
        assertEquals("历史回单笔数超过最大值限制，文件生成失败。", error(RECEIPT_QUERY, query("4", null)));
        assertEquals("无回单记录", error(RECEIPT_QUERY, query("3", null)));
        assertEquals("无对账单记录", error(STATEMENT_QUERY, query("3", null)));
        assertTrue(error(STATEMENT_QUERY, query("4", null)).matches(".*E7。错误描述：?why。"));
    }

    private static Map<String, Object> seqNo() {
        Map<String, Object> params = new HashMap<>();
        params.put("seqNo", "S1");
        return params;
    }

    private static String booking(String returnCode, String flag) {
        return "<Transaction><TransContent><ReturnCode>" + returnCode + "</ReturnCode><ReturnMsg>account not held</ReturnMsg>"
                + "<RespData><Flag>" + flag + "</Flag></RespData></TransContent></Transaction>";
    }

    /**
     * ReturnCode is always E7, so any status without its own message surfaces "E7" and "why"; a
     * null argument leaves that element out.
     */
    private static String query(String status, String files) {
        return "<Transaction><TransContent><ReturnCode>E7</ReturnCode><ReturnMsg>why</ReturnMsg>"
                + (status == null ? "" : "<Status>" + status + "</Status>")
                + (files == null ? "" : "<BatchRespList>" + files + "</BatchRespList>") + "</TransContent></Transaction>";
    }

    private static String error(Function<String, Object> parse, String answer) {
        return assertThrows(ReceiptException.class, () -> parse.apply(answer)).getMessage();
    }
}
