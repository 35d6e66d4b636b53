/*
 * Reads one MediaFile element. Its attributes become string fields, which stay null when missing,
 * and its trimmed text becomes the media URL. Only scalable is converted: Boolean.parseBoolean
 * gives true just for "true" in any case and false for absent or other values. Width, height and
 * bitrate stay as raw strings. getNormalizedType lowercases the MIME type so comparisons ignore
 * case.
 */
package com.belbelix.vastparser.model;

import com.belbelix.vastparser.VastValidationException;

import java.util.Locale;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

public class MediaFile extends XPathModel {
    public static String DEFAULT_DELIVERY = "progressive";

    String delivery;
    String mimeType;
    String width;
    String height;
    String url;
    String codec;
    String mediaId;
    String bitrate;
    boolean scalable;
    String maintainAspectRatio;
    String apiFramework;

    MediaFile(XPath xPath, Node node)
            throws VastValidationException, XPathExpressionException {
        super(xPath);

        delivery = XmlHelper.getAttribute(node, "delivery");

        mimeType = XmlHelper.getAttribute(node, "type");

        width = XmlHelper.getAttribute(node, "width");
        height = XmlHelper.getAttribute(node, "height");

        // The URL is the element's trimmed text content, so whitespace around a CDATA URL is
        // dropped.
        url = XmlHelper.getNodeText(node);

        codec = XmlHelper.getAttribute(node, "codec");

        mediaId = XmlHelper.getAttribute(node, "id");

        bitrate = XmlHelper.getAttribute(node, "bitrate");

        scalable = Boolean.parseBoolean(XmlHelper.getAttribute(node, "scalable"));

        maintainAspectRatio = XmlHelper.getAttribute(node, "maintainAspectRatio");

        apiFramework = XmlHelper.getAttribute(node, "apiFramework");

    }

    public String getBitrate() {
        return bitrate;
    }

    public String getWidth() {
        return width;
    }

    public String getHeight() {
        return height;
    }

    public String getNormalizedType() {
        // Locale.US keeps casing independent of the device locale, so a type like "VIDEO/MP4"
        // always becomes "video/mp4".
        return mimeType == null ? null : mimeType.toLowerCase(Locale.US);
    }

    public String getUrl() {
        return url;
    }

    public String getDelivery() {
        return delivery;
    }

    public boolean isScalable() {
        return scalable;
    }

    @Override
    public String toString() {
        // For example, type "video/mp4", width "640", height "360" and bitrate "500" give
        // "video/mp4-640x360@500"; missing values print as "null".
        return String.format("%s-%sx%s@%s", getNormalizedType(), getWidth(), getHeight(),
                getBitrate());
    }
}
