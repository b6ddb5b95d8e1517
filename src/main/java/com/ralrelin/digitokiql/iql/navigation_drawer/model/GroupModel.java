package com.ralrelin.digitokiql.iql.navigation_drawer.model;

import java.util.List;

/**
 * A drawer row that can open a list of child rows.
 */
public class GroupModel extends HeaderModel {

    /**
     * The list is kept as given, not copied. NavigationListView calls size() on it, so a null list
     * fails when the drawer counts children.
     */
    private List<V1ChildModel> children;

    public GroupModel(String title, int drawableRes, List<V1ChildModel> children) {
        super(title, drawableRes);
        this.children = children;
    }

    public List<V1ChildModel> getChildren() {
        return children;
    }
}
