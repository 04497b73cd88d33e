/* Stand-in for the host platform, which is not to be had here. */
package kd.ebg.receipt.common.framework.receipt.util;

import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class JDomExtUtils {
    public static Element createRoot(String name) {
        return new Element(name);
    }

    public static Element getUnNullChildElement(Element parent, String name) {
        return JDomUtils.getUnNullChildElement(parent, name);
    }
}
