package com.telbeto.limekast.models;

/**
 * One entry of the settings list: id, title and Iconify icon key.
 */
public class SettingItem {
    public int id;
    public String title;
    public String iconKey;

    public SettingItem(int id, String title, String iconKey) {
        this.id = id;
        this.title = title;
        this.iconKey = iconKey;
    }
}
