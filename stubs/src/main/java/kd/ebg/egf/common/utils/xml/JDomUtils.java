/* Stand-in for the host platform, which is not to be had here. */
package kd.ebg.egf.common.utils.xml;

import java.io.IOException;
import java.io.StringReader;

import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class JDomUtils {
    public static Document str2DocGBK(String xml) {
        try {
            return new SAXBuilder().build(new StringReader(xml));
        } catch (JDOMException | IOException e) {
            throw new ReceiptException(e);
        }
    }

    /** The document as a string with an encoding="GBK" declaration. */
    public static String doc2StrGBK(Document document) {
        return new XMLOutputter(Format.getCompactFormat().setEncoding("GBK")).outputString(document);
    }

    public static Element addChild(Element parent, String name) {
        Element child = new Element(name);
        parent.addContent(child);
        return child;
    }

    public static Element addChild(Element parent, String name, String text) {
        return addChild(parent, name).setText(text);
    }

    public static Element getUnNullChildElement(Element parent, String name) {
        Element child = parent.getChild(name);
        if (child == null) {
            throw new ReceiptException("<" + parent.getName() + "> has no <" + name + ">");
        }
        return child;
    }
}
