package org.xwalk.core;

/**
 * Stand-in for Crosswalk's XWalkResourceClient (Crosswalk is not served): told when an XWalkView
 * starts and finishes loading a page and when the page's document is loaded.
 */
public class XWalkResourceClient {

    public XWalkResourceClient(XWalkView view) {
    }

    public void onLoadStarted(XWalkView view, String url) {
    }

    public void onDocumentLoadedInFrame(XWalkView view, long frameId) {
    }

    public void onLoadFinished(XWalkView view, String url) {
    }
}
