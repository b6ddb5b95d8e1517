/*
 * Holds one banner URL, set only by the constructor.
 */
package com.ralrelin.digitokiql.iql.iql_model;

public class Banner_Model {

    private String url;

    public Banner_Model(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
