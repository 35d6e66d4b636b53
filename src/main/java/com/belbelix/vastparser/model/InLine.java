/*
 * Parses a VAST InLine element into its title, impression URLs, description, error URL, first
 * Linear creative and companion ads. Each value comes from an XPath relative to the given node.
 * AdTitle is read with the strict getNodeText, so a missing AdTitle makes construction throw a
 * NullPointerException, while Description and Error stay null when absent.
 */
package com.belbelix.vastparser.model;

import com.belbelix.vastparser.VastValidationException;

import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

public class InLine extends XPathModel {

    String adTitle;
    List<String> impressions;
    Linear linear;
    String description;
    String error;
    List<CompanionAd> companionAds;

    InLine(XPath xPath, Node node)
            throws VastValidationException, XPathExpressionException {
        super(xPath);
        adTitle = XmlHelper.evaluateNodeText(xPath, node, "AdTitle");
        impressions = XmlHelper.evaluateTexts(xPath, node, "Impression");
        // Passing true makes Linear demand MediaFiles and read Duration, so a missing media set
        // fails the whole InLine.
        linear = new Linear(xPath, XmlHelper.evaluateNode(xPath, node, "Creatives/Creative/Linear"), true);
        description = XmlHelper.evaluateTextSafe(xPath, node, "Description");
        error = XmlHelper.evaluateTextSafe(xPath, node, "Error");
        companionAds = CompanionAd.parseList(xPath,
                XmlHelper.evaluateNodeSet(xPath, node, "Creatives/Creative/CompanionAds/*"));
    }

    public String getAdTitle() {
        return adTitle;
    }

    public List<String> getImpressions() {
        return impressions;
    }

    public Linear getLinear() {
        return linear;
    }

    public String getDescription() {
        return description;
    }

    public String getError() {
        return error;
    }

    public List<CompanionAd> getCompanionAds() {
        return companionAds;
    }

}
