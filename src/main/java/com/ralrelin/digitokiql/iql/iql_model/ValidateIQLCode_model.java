/*
 * Immutable record of the IQL entry found for a valid code. Its 17 values come only through the
 * constructor, and each one has a getter, so the whole record can be copied into the next request
 * unchanged.
 */
package com.ralrelin.digitokiql.iql.iql_model;

/**
 * The IQL record returned for a valid IQL code; its values are sent back in the
 * ILPUserAuthentication request.
 */
public class ValidateIQLCode_model {

    private String _id;
    private String name;
    private String iqlId;
    private String grade;
    private String mobile;
    private String email;
    private String state;
    private String city;
    private String school;
    private String pincode;
    private String gender;
    private String dob;
    private String zone;
    private String quiz_code;
    /**
     * Boxed Booleans and Integer can hold null. Unboxing isActive or isDeleted in a condition then
     * throws a NullPointerException.
     */
    private Boolean active;
    private Boolean deleted;
    private Integer __v;

    /**
     * The order of the 17 arguments must match the field order above. Fourteen of them are
     * Strings, so a shifted argument still compiles and only puts values under the wrong key.
     */
    public ValidateIQLCode_model(String _id, String name, String iqlId, String grade, String mobile,
                                 String email, String state, String city, String school, String pincode,
                                 String gender, String dob, String zone, String quiz_code, Boolean active,
                                 Boolean deleted, Integer __v) {
        this._id = _id;
        this.name = name;
        this.iqlId = iqlId;
        this.grade = grade;
        this.mobile = mobile;
        this.email = email;
        this.state = state;
        this.city = city;
        this.school = school;
        this.pincode = pincode;
        this.gender = gender;
        this.dob = dob;
        this.zone = zone;
        this.quiz_code = quiz_code;
        this.active = active;
        this.deleted = deleted;
        this.__v = __v;
    }

    public String get_id() {
        return _id;
    }

    public String getName() {
        return name;
    }

    public String getIqlId() {
        return iqlId;
    }

    public String getGrade() {
        return grade;
    }

    public String getMobile() {
        return mobile;
    }

    public String getEmail() {
        return email;
    }

    public String getState() {
        return state;
    }

    public String getCity() {
        return city;
    }

    public String getSchool() {
        return school;
    }

    public String getPincode() {
        return pincode;
    }

    public String getGender() {
        return gender;
    }

    public String getDob() {
        return dob;
    }

    public String getZone() {
        return zone;
    }

    public String getQuiz_code() {
        return quiz_code;
    }

    /**
     * Returns the boxed value, which may be null, rather than a primitive false.
     */
    public Boolean isActive() {
        return active;
    }

    public Boolean isDeleted() {
        return deleted;
    }

    public Integer get__v() {
        return __v;
    }
}
