/*
 * Public winner fields with plain getters. points is an int, unlike Lead_model's String points, so
 * it reads 0 rather than null when never set.
 */
package com.ralrelin.digitokiql.model;

public class winner_model {
    public String name;
    public String image;
    public int points;

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public int getPoints() {
        return points;
    }
}
