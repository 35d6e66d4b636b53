/*
 * A plain Serializable holder of one downloaded video's record, with only getters and setters.
 * Every field is a String, including the size, the completion flag, the date and the
 * DownloadManager reference, so callers format these values before storing them and parse them
 * after reading them back.
 */
package com.mitavex.freeiptv.models;

import java.io.Serializable;

/**
 * A video downloaded with the system's DownloadManager, as the downloads list keeps it. The reference
 * is the DownloadManager id.
 */
public class Download_ implements Serializable {

    private String id;
    private String path;
    private String fileName;
    private String fileSize;
    private String thumbImage;
    private String completed;
    /**
     * The DownloadManager id is kept as text; a caller has to turn it into a long before passing
     * it back to DownloadManager.
     */
    private String reference;
    private String date;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getThumbImage() {
        return thumbImage;
    }

    public void setThumbImage(String thumbImage) {
        this.thumbImage = thumbImage;
    }

    public String getCompleted() {
        return completed;
    }

    /**
     * This stores whatever text the caller passes; the class itself sets no fixed values for
     * completion.
     */
    public void setCompleted(String completed) {
        this.completed = completed;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
