package com.telbeto.limekast.models;

/**
 * A PDF file found on the device by the document browser.
 */
public class DocItem {
    public int index;
    public String name;
    public int sizeKB;
    public String path;
    public long lastModified;

    public DocItem(int index, String name, int sizeKB, String path, long lastModified) {
        this.index = index;
        this.name = name;
        this.sizeKB = sizeKB;
        this.path = path;
        this.lastModified = lastModified;
    }
}
