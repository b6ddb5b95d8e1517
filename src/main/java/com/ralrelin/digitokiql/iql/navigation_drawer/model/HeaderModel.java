package com.ralrelin.digitokiql.iql.navigation_drawer.model;

/**
 * A drawer row without children: a title and its icon.
 */
public class HeaderModel {

    private String title;
    /**
     * A drawable resource id. NavigationListView passes it to ImageView.setImageResource for the
     * row icon.
     */
    private int drawableRes;

    public HeaderModel(String title, int drawableRes) {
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
