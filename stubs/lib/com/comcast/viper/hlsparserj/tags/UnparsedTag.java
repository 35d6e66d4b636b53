package com.comcast.viper.hlsparserj.tags;

/**
 * Stand-in for hlsparserj's UnparsedTag (the library is not served): one playlist tag line as
 * written, and the URI line that follows it, if any.
 */
public class UnparsedTag {

    private final String rawTag;
    private String uri;

    public UnparsedTag(String rawTag) {
        this.rawTag = rawTag;
    }

    public String getRawTag() {
        return rawTag;
    }

    public String getURI() {
        return uri;
    }

    public void setURI(String uri) {
        this.uri = uri;
    }
}
