/*
 * Builds one companion ad from its XML element by running relative XPath lookups through
 * XmlHelper. A StaticResource child supplies the resource URL and its creativeType attribute, and
 * other children supply tracking events, click-tracking URLs, size and the click-through URL.
 * parseList turns a node set into a list of these objects, one per node. The object is Parcelable:
 * writeToParcel and the Parcel constructor must handle fields in the same order, and the inherited
 * xPath is not written, so it stays null after unparcelling.
 */
package com.belbelix.vastparser.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belbelix.vastparser.VastValidationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CompanionAd
        extends XPathModel
        implements Parcelable {

    /**
     * Android's Parcelable factory; createFromParcel delegates to the Parcel constructor below.
     */
    public static final Creator<CompanionAd> CREATOR = new Creator<CompanionAd>() {
        @Override
        public CompanionAd createFromParcel(Parcel source) {
            return new CompanionAd(source);
        }

        @Override
        public CompanionAd[] newArray(int size) {
            return new CompanionAd[size];
        }
    };

    String resourceUrl;
    String creativeType;
    String clickTroughUrl;
    int width;
    int height;
    Map<String, List<String>> trackingEvents;
    List<String> clickTrackings;

    CompanionAd(XPath xPath, Node node)
            throws VastValidationException, XPathExpressionException {
        super(xPath);
        Node staticResource = XmlHelper.evaluateNode(xPath, node, "StaticResource");
        // StaticResource is optional; without it resourceUrl and creativeType stay null and
        // isImage returns false.
        if (staticResource != null) {
            resourceUrl = XmlHelper.getNodeText(staticResource);
            creativeType = XmlHelper.getAttribute(staticResource, "creativeType");
        }
        trackingEvents =     XmlHelper.getTrackingEvents(xPath, node);
        clickTrackings = XmlHelper.evaluateNonEmptyTexts(xPath, node, "CompanionClickTracking");
        // evaluateInt falls back to 0 when the lookup finds nothing or text that is not a plain
        // integer.
        width = XmlHelper.evaluateInt(xPath, node, "width");
        height = XmlHelper.evaluateInt(xPath, node, "height");
        clickTroughUrl = XmlHelper.evaluateTextSafe(xPath, node, "CompanionClickThrough");

    }


    public Map<String, List<String>> getTrackingEvents() {
        return trackingEvents;
    }

    public String getResourceUrl() {
        return resourceUrl;
    }

    public String getClickTroughUrl() {
        return clickTroughUrl;
    }

    /**
     * True only for a creativeType such as "image/png"; "text/html", an empty string or null all
     * give false.
     */
    public boolean isImage() {
        return !TextUtils.isEmpty(creativeType) && creativeType.startsWith("image/");
    }

    public List<String> getClickTrackings() {
        return clickTrackings;
    }

    /**
     * Returns null for a null node set and an empty list for an empty one; if any item throws, the
     * partly built list is discarded.
     */
    static List<CompanionAd> parseList(XPath xPath, NodeList nodes)
            throws XPathExpressionException, VastValidationException {
        List<CompanionAd> parsed = null;
        if (nodes != null) {
            parsed = new ArrayList<>();
            int length = nodes.getLength();

            for (int i = 0; i < length; i++) {
                parsed.add(new CompanionAd(xPath, nodes.item(i)));
            }
        }
        return parsed;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so a change to one needs the
     * same change in the other.
     */
    CompanionAd(Parcel in) {
        super(in);
        resourceUrl = in.readString();
        creativeType = in.readString();
        clickTroughUrl = in.readString();
        width = in.readInt();
        height = in.readInt();
        trackingEvents = in.readHashMap(getClass().getClassLoader());
        // readStringList fills an existing list, so an empty one has to be created first.
        clickTrackings = new ArrayList<>();
        in.readStringList(clickTrackings);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(resourceUrl);
        dest.writeString(creativeType);
        dest.writeString(clickTroughUrl);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeMap(trackingEvents);
        dest.writeStringList(clickTrackings);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
