/*
 * Top-level entry point. Given an XPath and a parsed document, it looks up /VAST/Ad/Wrapper and
 * /VAST/Ad/InLine with absolute paths and builds each one that is present. It also reads a
 * root-level /VAST/Error text. Construction fails with NO_ADS only when there is no Wrapper, no
 * InLine and no non-empty error, so a response carrying just an Error element is still accepted.
 */
package com.belbelix.vastparser.model;

import android.text.TextUtils;

import com.belbelix.vastparser.ErrorCodes;
import com.belbelix.vastparser.VastValidationException;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class VastAd extends XPathModel {

    private Wrapper wrapper;
    private InLine inLine;
    private String error;

    public VastAd(XPath xPath, Document document)
            throws VastValidationException, XPathExpressionException, NullPointerException {
        super(xPath);
        // NODE returns the first match in document order, so only the first Wrapper across all Ad
        // elements is parsed; the same holds for InLine.
        Node wrapperNode = (Node) xPath.evaluate("/VAST/Ad/Wrapper", document, XPathConstants.NODE);
        if (wrapperNode != null) {
            wrapper = new Wrapper(xPath, wrapperNode);
        }

        Node inLineNode = (Node) xPath.evaluate("/VAST/Ad/InLine", document, XPathConstants.NODE);
        if (inLineNode != null) {
            inLine = new InLine(xPath, inLineNode);
        }

        error = XmlHelper.evaluateTextSafe(xPath, document, "/VAST/Error");

        // For example, <VAST><Error>url</Error></VAST> passes with both ad forms null, while an
        // empty <VAST/> throws.
        if (wrapper == null && inLine == null && TextUtils.isEmpty(error)) {
            throw new VastValidationException("VastAd requires to have Wrapper Or InLine",
                    ErrorCodes.NO_ADS);
        }

    }

    public String getError(){
        return error;
    }

    public InLine getInLine() {
        return inLine;
    }

    public Wrapper getWrapper() {
        return wrapper;
    }
}
