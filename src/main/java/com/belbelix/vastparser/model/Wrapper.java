/*
 * Parses a Wrapper element: its VASTAdTagURI, impressions, optional error URL, a Linear in wrapper
 * mode and its companion ads. VASTAdTagURI is read with the strict getNodeText, so a missing one
 * makes construction throw a NullPointerException.
 */
package com.belbelix.vastparser.model;

import com.belbelix.vastparser.VastValidationException;

import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

public class Wrapper extends XPathModel {

    String adTagUri;
    List<String> impressions;
    String error;
    Linear linear;
    List<CompanionAd> companionAds;

    Wrapper(XPath xPath, Node node)
            throws VastValidationException, XPathExpressionException {
        super(xPath);
        adTagUri = XmlHelper.evaluateNodeText(xPath, node, "VASTAdTagURI");
        impressions = XmlHelper.evaluateTexts(xPath, node, "Impression");
        error = XmlHelper.evaluateTextSafe(xPath, node, "Error");
        // False means no MediaFiles are needed and the duration is a placeholder; tracking events
        // and click URLs are still read.
        linear = new Linear(xPath, XmlHelper.evaluateNode(xPath, node, "Creatives/Creative/Linear"), false);
        companionAds = CompanionAd.parseList(xPath,
                XmlHelper.evaluateNodeSet(xPath, node, "Creatives/Creative/CompanionAds/*"));
    }

    public String getAdTagUri() {
        return adTagUri;
    }

    public List<String> getImpressions() {
        return impressions;
    }

    public String getError() {
        return error;
    }

    public List<CompanionAd> getCompanionAds() {
        return companionAds;
    }

    public Linear getLinear() {
        return linear;
    }
}
