/*
 * Static helpers for reading a JDOM response tree. The child lookups search for the child in the
 * parent's own namespace. One variant throws when the child is absent, and one returns
 * possibly-null text. A further check turns a response root that lacks TransContent into a
 * ReceiptException, built from the root's ReturnCode and ReturnMsg attributes.
 */
package kd.ebg.receipt.banks.ceb.dc.service.receipt.util.ofd;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;

import org.jdom2.Element;

public class OFDParse {
    /**
     * The lookup uses root's namespace, so a child in any other namespace counts as missing. The
     * message then names both the parent node and the wanted child.
     */
    public static Element getUnNullChildElement(Element root, String childrenName) {
        Element child = root.getChild(childrenName, root.getNamespace());
        if (child != null) {
            return child;
        }
        throw new RuntimeException(String.format(ResManager.loadKDString("节点<%1$s>下未包含节点<%2$s>", "OFDParse_4", "ebg-receipt-banks-ceb-dc", new Object[0]), root.getName(), childrenName));
    }

    public static String getChildText(Element root, String childrenName) {
        // JDOM returns null here when the child is absent, so callers must handle a null result
        // rather than an empty string.
        String text = root.getChildText(childrenName, root.getNamespace());
        return text;
    }

    public static boolean isContainNodeByName(Element root, String childrenName) {
        Element child = root.getChild(childrenName, root.getNamespace());
        if (child != null) {
            return true;
        }
        return false;
    }

    /**
     * Only a missing TransContent counts as an error; if it exists, nothing else is checked. The
     * code argument prefixes the message. Absent ReturnCode or ReturnMsg attributes are appended
     * as the text "null" by StringBuilder.
     */
    public static void handleErrorResponse(Element root, String code) {
        if (!isContainNodeByName(root, "TransContent")) {
            String returnCode = root.getAttributeValue("ReturnCode");
            String returnMsg = root.getAttributeValue("ReturnMsg");
            StringBuilder errorMsg = new StringBuilder();
            errorMsg.append(code).append(ResManager.loadKDString("接口返回错误：错误码：", "OFDParse_2", "ebg-receipt-banks-ceb-dc", new Object[0])).append(returnCode).append("。");
            errorMsg.append(ResManager.loadKDString("错误描述", "OFDParse_3", "ebg-receipt-banks-ceb-dc", new Object[0])).append(returnMsg).append("。");
            throw new ReceiptException(errorMsg.toString());
        }
    }
}
