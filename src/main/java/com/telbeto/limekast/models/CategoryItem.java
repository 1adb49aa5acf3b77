package com.telbeto.limekast.models;

/**
 * One channel category in the search drawer; its icon is either an Iconify key with a colour or,
 * when isIconUrl is 1, an image URL held in iconText.
 */
public class CategoryItem {
    public int id;
    public String name;
    public String iconText;
    public String iconColor;
    public int isIconUrl;

    public CategoryItem(int id, String name, String iconText, String iconColor, int isIconUrl) {
        this.id = id;
        this.name = name;
        this.iconText = iconText;
        this.iconColor = iconColor;
        this.isIconUrl = isIconUrl;
    }
}
