package org.xwalk.core;

import android.content.Context;

/**
 * Stand-in for Crosswalk's XWalkDownloadListener (Crosswalk is not served): told when an XWalkView
 * is sent something that is not a page (a file to download) instead of showing it.
 */
public abstract class XWalkDownloadListener {

    public XWalkDownloadListener(Context context) {
    }

    public abstract void onDownloadStart(String url, String userAgent, String contentDisposition,
                                         String mimetype, long contentLength);
}
