/*
 * Base for the model classes; it keeps the XPath passed to the parsing constructors, and the
 * Parcel constructor leaves it null.
 */
package com.belbelix.vastparser.model;

import android.os.Parcel;

import com.belbelix.vastparser.VastValidationException;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

public class XPathModel {

    protected XPath xPath;

    XPathModel(XPath xPath)
            throws VastValidationException, XPathExpressionException {
        this.xPath = xPath;
    }

    XPathModel(Parcel in){

    }

}
