/*
 * Immutable leaderboard row: the constructor sets all six values, and afterwards they are only
 * read.
 */
package com.ralrelin.digitokiql.iql.iql_model;

/**
 * One leaderboard entry: rank and points, and the user's id, name, username and picture.
 */
public class LeadUser {

    private int rank;
    private int points;
    private int userId;
    private String name;
    private String userName;
    private String profilePic;

    /**
     * The argument order is rank, points, userId, then the three strings. Swapping the first three
     * ints still compiles, so check the order at each call.
     */
    public LeadUser(int rank, int points, int userId, String name, String userName, String profilePic) {
        this.rank = rank;
        this.points = points;
        this.userId = userId;
        this.name = name;
        this.userName = userName;
        this.profilePic = profilePic;
    }

    public int getRank() {
        return rank;
    }

    public int getPoints() {
        return points;
    }

    public int getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getProfilePic() {
        return profilePic;
    }
}
