/*
 * Builds the XML requests for booking a receipt or statement file at the bank and for querying the
 * result of that booking. A caller makes a SystemHead from the config of the bank login on the
 * current EBContext, a TransHead with the transcode and batch id, and one TransContent. It then
 * hands all three to requestToXml, which nests them under a Transaction root in that order and
 * serializes the document as GBK. The receipt and statement builders of each pair share one
 * private method, so their content is identical and only the transcode in the TransHead tells them
 * apart. The context's bank login id must be set before buildSystemHead runs, since the config is
 * loaded for that id.
 */
package kd.ebg.receipt.banks.ceb.dc.service.receipt.util.ofd;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.receipt.banks.ceb.dc.service.CebDCCommConfig;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.receipt.util.JDomExtUtils;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Builds the b2e004032 / b2e004034 / b2e004036 / b2e004037 request documents, on the model of
 * RequsetPacker.
 */
public class OFDPacker {
    /**
     * TransHead with the transcode, the seqNo as BatchID and the server's date and time.
     */
    public static Element buildHead(String transCode, String seqNo) {
        String JnlDate = LocalDateUtil.formatDate(LocalDateTime.now());
        // HH is the two-digit 24-hour clock, so 9:05:07 in the evening becomes "210507".
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HHmmss");
        String JnlTime = formatter.format(LocalDateTime.now());
        Element transHead = new Element("TransHead");
        JDomUtils.addChild(transHead, "TransCode", transCode);
        JDomUtils.addChild(transHead, "BatchID", seqNo);
        JDomUtils.addChild(transHead, "JnlDate", JnlDate);// 取当天服务器的日期
        JDomUtils.addChild(transHead, "JnlTime", JnlTime);// 取当前服务器的时间
        return transHead;
    }

    /**
     * SystemHead carrying CifNo and UserID of the context's bank login; the other fields are empty.
     */
    public static Element buildSystemHead() {
        // The config is loaded on every call for whichever login the context holds at that moment,
        // so a SystemHead built after the context switches logins carries the new login's CifNo
        // and UserID.
        String bankLoginId = EBContext.getContext().getBankLoginID();
        CebDCCommConfig config = EBConfigBuilder.getInstance().buildConfig(CebDCCommConfig.class, bankLoginId);
        Element systemHead = new Element("SystemHead");
        JDomUtils.addChild(systemHead, "Language", "");
        JDomUtils.addChild(systemHead, "Encodeing", "");
        JDomUtils.addChild(systemHead, "Version", "");
        JDomUtils.addChild(systemHead, "ServiceName", "");
        JDomUtils.addChild(systemHead, "CifNo", config.getCifNo());
        JDomUtils.addChild(systemHead, "UserID", config.getUserID());
        JDomUtils.addChild(systemHead, "SyMacFlag", "");
        JDomUtils.addChild(systemHead, "MAC", "");
        JDomUtils.addChild(systemHead, "SyPinFlag", "");
        JDomUtils.addChild(systemHead, "PinSeed", "");
        JDomUtils.addChild(systemHead, "LicenseId", "");
        JDomUtils.addChild(systemHead, "Flag", "");
        JDomUtils.addChild(systemHead, "Note", "");
        return systemHead;
    }

    // 回单文件预约
    public static Element buildB2e004032TransContent(String clientPatchID, String accNo, LocalDate transDate) {
        // The content is the same as for b2e004036; the caller's transcode is all that separates a
        // receipt booking from a statement booking.
        return buildAppointmentTransContent(clientPatchID, accNo, transDate);
    }

    // 回单文件预约结果查询
    public static Element buildB2e004034TransContent(String clientPatchID, String clientBchID, String clientPchID) {
        // Takes the ids that the booking answer returned; in ParseRulesTest a booking with seqNo
        // "S1" gives ClientBchID "S1" and ClientPchID "S10001".
        return buildAppointmentQueryTransContent(clientPatchID, clientBchID, clientPchID);
    }

    // 对账单文件预约
    public static Element buildB2e004036TransContent(String clientPatchID, String accNo, LocalDate transDate) {
        return buildAppointmentTransContent(clientPatchID, accNo, transDate);
    }

    // 对账单文件预约结果查询
    public static Element buildB2e004037TransContent(String clientPatchID, String clientBchID, String clientPchID) {
        return buildAppointmentQueryTransContent(clientPatchID, clientBchID, clientPchID);
    }

    /**
     * Writes SystemHead, TransHead and TransContent under a Transaction root, as GBK.
     */
    public static String requestToXml(Element systemHead, Element head, Element transContent) {
        // JDOM's addContent refuses an element that already has a parent, so each element from the
        // builders can go into one request only; build fresh ones for every call.
        Element root = JDomExtUtils.createRoot("Transaction");
        root.addContent(systemHead);
        root.addContent(head);
        root.addContent(transContent);
        return JDomUtils.doc2StrGBK(new Document(root));
    }

    // Begin and end date are both the transaction date, so one booking covers only that day.
    private static Element buildAppointmentTransContent(String clientPatchID, String accNo, LocalDate transDate) {
        String transDateStr = LocalDateUtil.formatDate(transDate);
        Element transContent = new Element("TransContent");
        // addChild returns the element it created, so the request fields below go one level down,
        // under ReqData.
        Element reqData = JDomUtils.addChild(transContent, "ReqData");
        JDomUtils.addChild(reqData, "ClientPatchID", clientPatchID);
        JDomUtils.addChild(reqData, "ActNo", accNo);
        JDomUtils.addChild(reqData, "BeginDate", transDateStr);
        JDomUtils.addChild(reqData, "EndDate", transDateStr);
        return transContent;
    }

    // ClientBchID and ClientPchID name the booking made by the appointment request.
    private static Element buildAppointmentQueryTransContent(String clientPatchID, String clientBchID, String clientPchID) {
        Element transContent = new Element("TransContent");
        Element reqData = JDomUtils.addChild(transContent, "ReqData");
        JDomUtils.addChild(reqData, "ClientPatchID", clientPatchID);
        JDomUtils.addChild(reqData, "ClientBchID", clientBchID);
        JDomUtils.addChild(reqData, "ClientPchID", clientPchID);
        return transContent;
    }
}
