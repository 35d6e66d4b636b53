/*
 * Static XPath and DOM helpers shared by the model constructors; every text they return is
 * trimmed. They come in two kinds. The strict ones, getNodeText, evaluateNodeText, evaluateTexts
 * and getTrackingEvents, assume the node or node set exists and throw a NullPointerException
 * otherwise. The lenient ones, getAttribute, evaluateTextSafe, evaluateInt, getNodeTextSafe and
 * evaluateNonEmptyTexts, return null or 0, or skip the entry. Callers choose between them to mark
 * a field as required or optional.
 */
package com.belbelix.vastparser.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlHelper {

    /**
     * Returns null when the node is null, has no attribute map (as with non-element nodes) or
     * lacks the named attribute.
     */
    static String getAttribute(Node node, String name) {
        String value = null;
        if (node != null) {
            NamedNodeMap attributes = node.getAttributes();
            if (attributes != null) {
                Node item = attributes.getNamedItem(name);
                if (item != null) {
                    value = item.getTextContent();
                }
            }
        }
        return value;
    }

    /**
     * The context may be a Document or a Node; NODE returns the first match, or null when there is
     * none.
     */
    static Node evaluateNode(XPath xPath, Object node, String xPathExpression)
            throws XPathExpressionException {
        return (Node) xPath.evaluate(xPathExpression, node, XPathConstants.NODE);
    }

    static String evaluateNodeText(XPath xPath, Object from, String expression)
            throws XPathExpressionException {
        return getNodeText(evaluateNode(xPath, from,  expression));
    }

    static NodeList evaluateNodeSet(XPath xPath, Object node, String xPathExpression)
            throws XPathExpressionException {
        return (NodeList) xPath.evaluate(xPathExpression, node, XPathConstants.NODESET);
    }

    /**
     * Drops entries whose trimmed text is empty or could not be read; for example, a blank
     * <CompanionClickTracking> </CompanionClickTracking> is skipped. A null node set gives an
     * empty list.
     */
    static List<String> evaluateNonEmptyTexts(XPath xPath, Object source, String expression)
            throws XPathExpressionException {
        NodeList trackings = evaluateNodeSet(xPath, source,expression);
        List<String> nodes = new ArrayList<>();
        if (trackings != null) {
            int length = trackings.getLength();
            for(int i = 0; i < length;i++){
                String nodeText = getNodeTextSafe(trackings.item(i));
                if(!TextUtils.isEmpty(nodeText)){
                    nodes.add(nodeText);
                }
            }
        }
        return nodes;
    }

    /**
     * Unlike evaluateNonEmptyTexts, this keeps blank entries: three Impression elements with one
     * blank yield three strings, one of them "".
     */
    static List<String> evaluateTexts(XPath xPath, Object source, String expression)
            throws XPathExpressionException {
        NodeList nodes = evaluateNodeSet(xPath, source,expression);
        List<String> texts = new ArrayList<>();
        int length = nodes.getLength();
        for(int i = 0; i < length;i++){
            texts.add(getNodeText(nodes.item(i)));
        }

        return texts;
    }

    static String evaluateTextSafe(XPath xPath, Object source, String expression){
        String text = null;
        Node node = null;
        try {
            node = evaluateNode(xPath, source, expression);
        } catch (XPathExpressionException unused) {}
        if (node != null) {
            text = node.getTextContent().trim();
        }
        return text;
    }

    /**
     * Examples: "320" gives 320 and " 12 " is trimmed to 12. A missing node passes null to
     * parseInt, which throws NumberFormatException and leaves 0. "12px" also gives 0.
     */
    static int evaluateInt(XPath xPath, Object source, String expression){
        int number = 0;
        try {
            String result = evaluateTextSafe(xPath, source, expression);
            number = Integer.parseInt(result);
        } catch (NumberFormatException ignored){
        }
        return number;
    }

    static String getNodeText(Node node) {
        return node.getTextContent().trim();
    }

    /**
     * Catches any exception, including the NullPointerException from a null node, and returns
     * null.
     */
    static String getNodeTextSafe(Node node){
        String text = null;
        try {
            text = node.getTextContent().trim();
        }catch (NullPointerException unused) {}
        catch (Exception ignored) {}
        return text;
    }

    /**
     * Groups tracking URLs by event name in document order. Progress events are keyed with their
     * offset, so event="progress" offset="00:00:05" becomes "progress_00:00:05". Repeated events
     * add to one list. A missing event attribute gives the key null, which HashMap allows.
     */
    static Map<String, List<String>> getTrackingEvents(final XPath xPath, final Node linearNode)
            throws XPathExpressionException {
        final Map<String, List<String>> trackings = new HashMap<>();
        final NodeList trackingEvents = XmlHelper.evaluateNodeSet(xPath, linearNode, "TrackingEvents/*");

        int length = trackingEvents.getLength();
        for (int i = 0; i < length; i++) {
            final Node node = trackingEvents.item(i);
            String event = XmlHelper.getAttribute(node, "event");
            if ("progress".equals(event)) {
                event += "_" + XmlHelper.getAttribute(node, "offset");
            }

            final List<String> eventTrackings;
            if (trackings.containsKey(event)) {
                eventTrackings = trackings.get(event);
            } else {
                eventTrackings = new ArrayList<>();
            }
            eventTrackings.add(XmlHelper.getNodeText(node));
            // The put is needed to store a new list; for an existing key it stores the same list
            // again.
            trackings.put(event, eventTrackings);
        }
        return trackings;
    }

}
