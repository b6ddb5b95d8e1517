/*
 * Public name and points, both Strings, with plain getters and no constructor. Unset fields stay
 * null.
 */
package com.ralrelin.digitokiql.model;

public class Lead_model {
    public String name;
    public String points;

    public String getName() {
        return name;
    }

    public String getPoints() {
        return points;
    }
}
