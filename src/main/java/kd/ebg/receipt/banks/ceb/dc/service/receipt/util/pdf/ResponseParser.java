/*
 * Parses the bank's GBK XML responses. detailParser reads one page of receipt detail rows into a
 * caller-supplied list and reports whether more pages remain. receiptParser extracts a file name.
 * Both reject an empty response, then strip the root's namespace declarations by text replacement
 * so the unqualified child lookups that follow can match.
 */
package kd.ebg.receipt.banks.ceb.dc.service.receipt.util.pdf;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.utils.xml.JDomUtils;
import kd.ebg.receipt.common.framework.receipt.util.JDomExtUtils;

import org.jdom2.Element;

public class ResponseParser {
    /**
     * mapList is appended to and never cleared, so calling this page by page accumulates all rows
     * in one list.
     */
    public static boolean detailParser(String response, List<Map<String, String>> mapList,
                                       int searchCount) {
        // Only the empty string is rejected here; a null response would fail with a
        // NullPointerException at the replace call below.
        if ("".equals(response))
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回响应报文为空。", "ResponseParser_0",
                    "ebg-receipt-banks-ceb-dc", new Object[0]));
        // The removal needs an exact text match. If the root's attributes arrive in a different
        // order or form, the namespace stays and the un-namespaced getChild calls below no longer
        // find elements.
        response = response.replace(" xmlns=\"http://www.cebbank.com/wangshangyh/ebankToBiz\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.cebbank.com/wangshangyh/ebankToBiz schema_v0.5.5.xsd\"", "");
        Element root = JDomUtils.str2DocGBK(response).getRootElement();
        // An error element is checked before TransContent, because such a response may have no
        // TransContent at all.
        Element error = root.getChild("error");
        if (error != null)
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回错误：%s", "ResponseParser_4", "ebg-receipt-banks-ceb-dc", new Object[0]), error
                    .getTextTrim()));
        Element transContent = JDomExtUtils.getUnNullChildElement(root, "TransContent");
        String totalNum = JDomUtils.getUnNullChildElement(transContent, "TotalNum").getTextTrim();
        String returnCode = JDomUtils.getUnNullChildElement(transContent, "ReturnCode").getTextTrim();
        String returnMsg = JDomUtils.getUnNullChildElement(transContent, "ReturnMsg").getTextTrim();
        // "0000" is the only return code accepted as success. Any other code is reported together
        // with its message.
        if (!"0000".equals(returnCode))
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回错误：%s。", "ResponseParser_5", "ebg-receipt-banks-ceb-dc", new Object[0]), returnCode + " " + returnMsg));
        Element batchRespList = JDomExtUtils.getUnNullChildElement(transContent, "BatchRespList");
        // If the list holds no RespData, getChildren yields an empty list and no rows are added.
        List<Element> respData = batchRespList.getChildren("RespData");
        respData.forEach(e -> {
            // Each row map carries exactly four keys: BillNumber, WriteDate, Amount and
            // FlowNumber.
            Map<String, String> map = Maps.newHashMapWithExpectedSize(8);
            String billNumber = JDomUtils.getUnNullChildElement(e, "BillNumber").getTextTrim();
            String writeDate = JDomUtils.getUnNullChildElement(e, "WriteDate").getTextTrim();
            String amount = JDomUtils.getUnNullChildElement(e, "Amount").getTextTrim();
            String flowNumber = JDomUtils.getUnNullChildElement(e, "FlowNumber").getTextTrim();
            map.put("BillNumber", billNumber);
            map.put("WriteDate", writeDate);
            map.put("Amount", amount);
            map.put("FlowNumber", flowNumber);
            mapList.add(map);
        });
        // This returns true while more records remain beyond the pages fetched so far. For
        // TotalNum 120, pages 1 and 2 return true (50 and 100 are below 120), and page 3 returns
        // false (150). A non-numeric TotalNum throws NumberFormatException.
        return 50 * searchCount < Integer.parseInt(totalNum);
    }

    /**
     * Unlike detailParser, this checks no error element or return code. It only descends
     * TransContent/RespData to the lowercase fileName element.
     */
    public static String receiptParser(String response) {
        if ("".equals(response))
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回响应报文为空。", "ResponseParser_0",
                    "ebg-receipt-banks-ceb-dc", new Object[0]));
        response = response.replace(" xmlns=\"http://www.cebbank.com/wangshangyh/ebankToBiz\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.cebbank.com/wangshangyh/ebankToBiz schema_v0.5.5.xsd\"", "");
        Element root = JDomUtils.str2DocGBK(response).getRootElement();
        Element transContent = JDomExtUtils.getUnNullChildElement(root, "TransContent");
        Element respData = JDomExtUtils.getUnNullChildElement(transContent, "RespData");
        String fileName = JDomUtils.getUnNullChildElement(respData, "fileName").getTextTrim();
        return fileName;
    }
}
