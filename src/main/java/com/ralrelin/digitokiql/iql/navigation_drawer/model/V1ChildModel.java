package com.ralrelin.digitokiql.iql.navigation_drawer.model;

/**
 * A child row under a GroupModel: a title and its icon.
 */
public class V1ChildModel extends HeaderModel {

    /**
     * A separate type so the drawer adapter can cast each child row to it. It adds no fields.
     */
    public V1ChildModel(String title, int drawableRes) {
        super(title, drawableRes);
    }
}
