/*
 * Gson model for a code-validation reply: a message plus a Data record describing the user tied to
 * the code, including flags, contact details, school and grade. SerializedName maps JSON keys such
 * as "_id", "quiz_code" and "__v" onto Java-friendly field names.
 */
package com.ralrelin.digitokiql.iql.PojoResponse;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ValidateCodeRes {

    @SerializedName("data")
    @Expose
    public Data data;
    @SerializedName("msg")
    @Expose
    public String msg;

    public static class Data {

        /**
         * Boxed Boolean, so an absent "active" key gives null rather than false; callers must test
         * for null before unboxing.
         */
        @SerializedName("active")
        @Expose
        public Boolean active;
        @SerializedName("deleted")
        @Expose
        public Boolean deleted;
        /**
         * Filled from the JSON key "_id", which is a string, and is separate from iqlId.
         */
        @SerializedName("_id")
        @Expose
        public String id;
        @SerializedName("email")
        @Expose
        public String email;
        @SerializedName("name")
        @Expose
        public String name;
        @SerializedName("city")
        @Expose
        public String city;
        @SerializedName("school")
        @Expose
        public String school;
        @SerializedName("mobile")
        @Expose
        public String mobile;
        @SerializedName("pincode")
        @Expose
        public String pincode;
        @SerializedName("dob")
        @Expose
        public String dob;
        @SerializedName("gender")
        @Expose
        public String gender;
        @SerializedName("zone")
        @Expose
        public String zone;
        @SerializedName("quiz_code")
        @Expose
        public String quizCode;
        @SerializedName("state")
        @Expose
        public String state;
        @SerializedName("grade")
        @Expose
        public String grade;
        /**
         * Filled from "__v"; null when the key is absent.
         */
        @SerializedName("__v")
        @Expose
        public Integer v;
        @SerializedName("iqlId")
        @Expose
        public String iqlId;

    }


}
