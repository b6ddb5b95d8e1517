package com.ralrelin.digitokiql.iql.navigation_drawer.model;

/**
 * A child row under a GroupModel: a title and its icon.
 */
public class V1ChildModel {

    private String title;
    private int drawableRes;

    public V1ChildModel(String title, int drawableRes) {
        this.title = title;
        this.drawableRes = drawableRes;
    }

    public String getTitle() {
        return title;
    }

    public int getDrawableRes() {
        return drawableRes;
    }
}
