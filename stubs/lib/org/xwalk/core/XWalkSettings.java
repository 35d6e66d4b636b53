package org.xwalk.core;

/**
 * Stand-in for Crosswalk's XWalkSettings (Crosswalk is not served): the settings an XWalkView's
 * pages load with. The headless browser behind the stand-in applies the script and pop-up settings;
 * it has no file, content or storage access to allow, so those are only kept.
 */
public class XWalkSettings {

    boolean javaScriptEnabled = true;
    boolean javaScriptCanOpenWindowsAutomatically;
    boolean allowContentAccess = true;
    boolean allowFileAccessFromFileURLs;
    boolean allowUniversalAccessFromFileURLs;
    boolean databaseEnabled;
    boolean domStorageEnabled;

    public void setJavaScriptEnabled(boolean enabled) {
        javaScriptEnabled = enabled;
    }

    public void setJavaScriptCanOpenWindowsAutomatically(boolean allowed) {
        javaScriptCanOpenWindowsAutomatically = allowed;
    }

    public void setAllowContentAccess(boolean allowed) {
        allowContentAccess = allowed;
    }

    public void setAllowFileAccessFromFileURLs(boolean allowed) {
        allowFileAccessFromFileURLs = allowed;
    }

    public void setAllowUniversalAccessFromFileURLs(boolean allowed) {
        allowUniversalAccessFromFileURLs = allowed;
    }

    public void setDatabaseEnabled(boolean enabled) {
        databaseEnabled = enabled;
    }

    public void setDomStorageEnabled(boolean enabled) {
        domStorageEnabled = enabled;
    }
}
