package com.talvitia.barbersalcedo.util;

/**
 * Holds one menu entry: title, subtitle, numeric id and icon resource, fixed at construction.
 * AppTest's menu() casts the start screen's adapter items to this type to read their titles.
 */
public class MenuItem {

    private String title;
    private String subtitle;
    private int id;
    private int iconRes;

    public MenuItem(String title, String subtitle, int id, int iconRes) {
        this.title = title;
        this.subtitle = subtitle;
        this.id = id;
        this.iconRes = iconRes;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getId() {
        return id;
    }

    public int getIconRes() {
        return iconRes;
    }
}
