/*
 * Holds a linear creative: duration, media files, tracking events and the three VideoClicks URLs.
 * The inLine flag picks the mode. For an inline ad it reads Duration and builds one MediaFile per
 * child of MediaFiles. For a wrapper it sets the placeholder duration "00:00" and an empty media
 * list. Both modes then read tracking events and the click URLs from the same node.
 */
package com.belbelix.vastparser.model;

import com.belbelix.vastparser.ErrorCodes;
import com.belbelix.vastparser.VastValidationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Linear extends XPathModel {
    String duration;
    List<MediaFile> mediaFiles;
    Map<String, List<String>> trackingEvents;
    String clickTeacking;
    String customClick;
    String clickTrough;

    Linear(XPath xPath, Node linearNode, boolean inLine)
            throws VastValidationException, XPathExpressionException {
        super(xPath);
        if (inLine) {
            // Duration is required here: getNodeText throws a NullPointerException when the
            // element is missing.
            duration = XmlHelper.evaluateNodeText(xPath, linearNode, "Duration");

            NodeList mediaNodes = XmlHelper.evaluateNodeSet(xPath, linearNode, "MediaFiles/*");
            // Only a null node set triggers this; an empty one passes and leaves mediaFiles empty.
            if (mediaNodes == null) {
                throw new VastValidationException("Linear requires MediaFiles",
                        ErrorCodes.VAST_VALIDATION);
            }

            mediaFiles = new ArrayList<>();
            final int length = mediaNodes.getLength();

            for (int i = 0; i < length; i++) {
                mediaFiles.add(new MediaFile(xPath, mediaNodes.item(i)));
            }
        } else {
            duration = "00:00"; // just for the purposes of wrappers
            mediaFiles = new ArrayList<>();
        }
        // Runs in both modes, so wrapper Linears also report tracking events.
        trackingEvents = XmlHelper.getTrackingEvents(xPath, linearNode);

        // Each click URL is optional; evaluateTextSafe returns null when the element is absent and
        // trims the text otherwise.
        clickTeacking = XmlHelper.evaluateTextSafe(xPath, linearNode, "VideoClicks/ClickTracking");
        customClick = XmlHelper.evaluateTextSafe(xPath, linearNode, "VideoClicks/CustomClick");
        clickTrough = XmlHelper.evaluateTextSafe(xPath, linearNode, "VideoClicks/ClickThrough");

    }

    public String getDuration() {
        return duration;
    }

    public List<MediaFile> getMediaFiles() {
        return mediaFiles;
    }

    public Map<String, List<String>> getTrackingEvents() {
        return trackingEvents;
    }

    public String getClickTrough() {
        return clickTrough;
    }

    public String getClickTracking() {
        return clickTeacking;
    }

    public String getCustomClick() {
        return customClick;
    }
}
