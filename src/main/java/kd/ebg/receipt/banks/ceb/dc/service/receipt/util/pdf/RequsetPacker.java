/*
 * Builds GBK-serialized XML request strings for the bank transactions b2e005023 and b2e005008.
 * Each request carries the same SystemHead, with cifNo and userId read from running parameters. It
 * also has a TransHead with a freshly generated batch ID and the server date and time, followed by
 * a TransContent/ReqData body. The two short receiptPack overloads fix operation type, paging and
 * bill number, then delegate to the seven-argument builder. createBatchID and createClientPatchID
 * derive the identifiers shared by the head and the body.
 */
package kd.ebg.receipt.banks.ceb.dc.service.receipt.util.pdf;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.receipt.common.framework.context.RequestContextUtils;
import kd.ebg.receipt.common.framework.receipt.util.JDomExtUtils;

import org.jdom2.Document;
import org.jdom2.Element;

public class RequsetPacker {
    /**
     * Download mode: searchCount is the 1-based page, and QueryNum is fixed at "50" to match the
     * page step used for BeginNum. BillNumber is sent empty.
     */
    public static String receiptPack(int searchCount, String accNo, LocalDate transDate, String bankLoginId) {
        // 业务操作类别  0-下载 1-补打
        return RequsetPacker.receiptPack("0", searchCount,
                "50",
                "",               //不使用该字段
                accNo,
                transDate,
                bankLoginId);
    }

    /**
     * Reprint mode "1" fetches exactly one record, page 1, identified by the bill number.
     */
    public static String receiptPack(String billNumber, String accNo, LocalDate transDate, String bankLoginId) {
        return RequsetPacker.receiptPack("1", 1,
                "1",
                billNumber,
                accNo,
                transDate,
                bankLoginId);
    }

    public static String receiptPack(String operationType, int searchCount, String queryNum, String billNumber,
                                     String accNo, LocalDate transDate, String bankLoginId) {
        String cifNo = RequestContextUtils.getRunningParam("cifNo");
        String userId = RequestContextUtils.getRunningParam("userId");
        String transDateStr = LocalDateUtil.formatDate(transDate);
        String JnlDate = LocalDateUtil.formatDate(LocalDateTime.now());
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HHmmss");
        String JnlTime = formatter.format(LocalDateTime.now());
        // A new batch ID is generated on every call, so each page request gets a distinct BatchID.
        // The ClientPatchID is that batch ID with the page number appended.
        String batchID = createBatchID(cifNo);
        String clientPatchID = createClientPatchID(batchID, searchCount);
        // Pages step by a fixed 50 whatever queryNum says. For example, searchCount 3 gives
        // (3-1)*50+1 = 101, requesting records 101 onward, and searchCount 1 gives 1.
        String BeginNum = String.valueOf((searchCount - 1) * 50 + 1);// 每次请求获取50个； 从第一个开始
        // -------------------- SystemHead--------------------------------------------------
        Element root = JDomExtUtils.createRoot("Transaction");
        Element systemHead = JDomUtils.addChild(root, "SystemHead");
        JDomUtils.addChild(systemHead, "Language", "");
        JDomUtils.addChild(systemHead, "Encodeing", "");
        JDomUtils.addChild(systemHead, "Version", "");
        JDomUtils.addChild(systemHead, "ServiceName", "");
        JDomUtils.addChild(systemHead, "CifNo", cifNo);
        JDomUtils.addChild(systemHead, "UserID", userId);
        JDomUtils.addChild(systemHead, "SyMacFlag", "");
        JDomUtils.addChild(systemHead, "MAC", "");
        JDomUtils.addChild(systemHead, "SyPinFlag", "");
        JDomUtils.addChild(systemHead, "PinSeed", "");
        JDomUtils.addChild(systemHead, "LicenseId", "");
        JDomUtils.addChild(systemHead, "Flag", "");
        JDomUtils.addChild(systemHead, "Note", "");
        // -------------------- TransHead--------------------------------------------------
        Element transHead = JDomUtils.addChild(root, "TransHead");
        JDomUtils.addChild(transHead, "TransCode", "b2e005023");// 固定值
        // The same batch ID also prefixes ClientPatchID below, which ties the head and the body of
        // one request together.
        JDomUtils.addChild(transHead, "BatchID", batchID);
        JDomUtils.addChild(transHead, "JnlDate", JnlDate);// 取当天服务器的日期
        JDomUtils.addChild(transHead, "JnlTime", JnlTime);// 取当前服务器的时间
        // -------------------- ReqData--------------------------------------------------
        Element transContent = JDomUtils.addChild(root, "TransContent");
        Element reqData = JDomUtils.addChild(transContent, "ReqData");
        JDomUtils.addChild(reqData, "ClientPatchID", clientPatchID);
        JDomUtils.addChild(reqData, "OperationType", operationType);// 0-下载 1-补打
        JDomUtils.addChild(reqData, "BillNumber", billNumber);
        JDomUtils.addChild(reqData, "ActNo", accNo);
        // Begin and end date are both transDate, so each query covers a single day.
        JDomUtils.addChild(reqData, "BeginDate", transDateStr);
        JDomUtils.addChild(reqData, "EndDate", transDateStr);
        JDomUtils.addChild(reqData, "BeginAmount", "");
        JDomUtils.addChild(reqData, "EndAmount", "");
        JDomUtils.addChild(reqData, "BeginNum", BeginNum);
        JDomUtils.addChild(reqData, "QueryNum", queryNum);
        // The document is serialized in GBK encoding, and that string is the full request body
        // returned to the caller.
        String request = JDomUtils.doc2StrGBK(new Document(root));
        return request;
    }

    /**
     * Builds the batch ID as cifNo + current formatted date + the last 8 characters of a generated
     * sequence. The sequence must be at least 8 characters long, or substring throws.
     */
    public static String createBatchID(String cifNo) {
        String radomNum_8 = Sequence.genSequence();
        radomNum_8 = radomNum_8.substring(radomNum_8.length() - 8);
        String JnlDate = LocalDateUtil.formatDate(LocalDateTime.now());
        return cifNo + JnlDate + radomNum_8;
    }

    // 序号左补零至4位后拼接在批次号之后
    public static String createClientPatchID(String batchID, int index) {
        // For example, index 7 becomes "0007" and index 123 becomes "0123". Indexes of 4 or more
        // digits, such as 12345, skip the loop and are appended unpadded.
        String indexStr = "" + index;
        for (int i = 4 - indexStr.length(); i > 0; i--) {
            indexStr = "0" + indexStr;
        }
        return batchID + indexStr;
    }

    /**
     * Builds a b2e005008 request that looks up a single bill number on an account. It sends no
     * operation type, dates or paging, and uses index 1 for the ClientPatchID.
     */
    public static String receiptB2e005008Pack(String billNumber, String accNo) {
        String cifNo = RequestContextUtils.getRunningParam("cifNo");
        String userId = RequestContextUtils.getRunningParam("userId");
        String JnlDate = LocalDateUtil.formatDate(LocalDateTime.now());
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HHmmss");
        String JnlTime = formatter.format(LocalDateTime.now());
        String batchID = createBatchID(cifNo);
        String clientPatchID = createClientPatchID(batchID, 1);
        // -------------------- SystemHead--------------------------------------------------
        Element root = JDomExtUtils.createRoot("Transaction");
        Element systemHead = JDomUtils.addChild(root, "SystemHead");
        JDomUtils.addChild(systemHead, "Language", "");
        JDomUtils.addChild(systemHead, "Encodeing", "");
        JDomUtils.addChild(systemHead, "Version", "");
        JDomUtils.addChild(systemHead, "ServiceName", "");
        JDomUtils.addChild(systemHead, "CifNo", cifNo);
        JDomUtils.addChild(systemHead, "UserID", userId);
        JDomUtils.addChild(systemHead, "SyMacFlag", "");
        JDomUtils.addChild(systemHead, "MAC", "");
        JDomUtils.addChild(systemHead, "SyPinFlag", "");
        JDomUtils.addChild(systemHead, "PinSeed", "");
        JDomUtils.addChild(systemHead, "LicenseId", "");
        JDomUtils.addChild(systemHead, "Flag", "");
        JDomUtils.addChild(systemHead, "Note", "");
        // -------------------- TransHead--------------------------------------------------
        Element transHead = JDomUtils.addChild(root, "TransHead");
        JDomUtils.addChild(transHead, "TransCode", "b2e005008");
        JDomUtils.addChild(transHead, "BatchID", batchID);
        JDomUtils.addChild(transHead, "JnlDate", JnlDate);// 取当天服务器的日期
        JDomUtils.addChild(transHead, "JnlTime", JnlTime);// 取当前服务器的时间
        // -------------------- ReqData--------------------------------------------------
        Element transContent = JDomUtils.addChild(root, "TransContent");
        Element reqData = JDomUtils.addChild(transContent, "ReqData");
        // The ClientPatchID is always suffix "0001" here, since only one record is requested.
        JDomUtils.addChild(reqData, "ClientPatchID", clientPatchID);
        JDomUtils.addChild(reqData, "BillNumber", billNumber);
        JDomUtils.addChild(reqData, "ActNo", accNo);
        String request = JDomUtils.doc2StrGBK(new Document(root));
        return request;
    }
}
