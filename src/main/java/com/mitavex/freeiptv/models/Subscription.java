/*
 * Holds one subscription row's values: the id, title, simple name and image address are each set
 * on their own, and only the simple name can be read back.
 */
package com.mitavex.freeiptv.models;

/**
 * A subscription row of the local store.
 */
public class Subscription {

    private String id;
    private String title;
    private String simpleName;
    private String imageUrl;

    public void setId(String id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSimpleName() {
        return simpleName;
    }

    public void setSimpleName(String simpleName) {
        this.simpleName = simpleName;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
