/*
 * Gson model for the user-registration reply: a message string plus a Data object holding the
 * stored profile and an authToken. Fields marked Expose are the only ones read when Gson is built
 * to exclude unannotated fields.
 */
package com.ralrelin.digitokiql.iql.PojoResponse;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserRegistrationRes {

    @SerializedName("data")
    @Expose
    public UserRegistrationRes.Data data;
    @SerializedName("msg")
    @Expose
    public String msg;

    public static class Data {

        @SerializedName("name")
        @Expose
        public String name;
        @SerializedName("phone")
        @Expose
        public Object phone;
        @SerializedName("email")
        @Expose
        public String email;
        @SerializedName("dob")
        @Expose
        public String dob;
        @SerializedName("gender")
        @Expose
        public String gender;
        @SerializedName("school")
        @Expose
        public String school;
        @SerializedName("grade")
        @Expose
        public String grade;
        @SerializedName("city")
        @Expose
        public String city;
        @SerializedName("zone")
        @Expose
        public String zone;
        @SerializedName("IQLCode")
        @Expose
        public Object iQLCode;
        @SerializedName("username")
        @Expose
        public Object username;
        @SerializedName("UserId")
        @Expose
        public Object userId;
        @SerializedName("profilePicture")
        @Expose
        public Object profilePicture;
        @SerializedName("state")
        @Expose
        public String state;
        /**
         * A boxed Integer, so a missing "id" leaves null instead of 0.
         */
        @SerializedName("id")
        @Expose
        public Integer id;
        /**
         * Delivered inside Data, not at the top level, so callers read it as data.authToken.
         */
        @SerializedName("authToken")
        @Expose
        public String authToken;

    }

}
