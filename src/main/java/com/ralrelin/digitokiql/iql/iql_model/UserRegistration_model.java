/*
 * Serializable holder for the registered user, filled once by the constructor and read through
 * getters. Being Serializable lets it travel as an intent extra. The Object-typed fields take
 * whatever the caller passes, and their runtime values must be serializable as well, or writing
 * the extra fails.
 */
package com.ralrelin.digitokiql.iql.iql_model;

import java.io.Serializable;

/**
 * The registered IQL user from the "User logged in successfully!" reply, passed to the profile
 * screen as an intent extra.
 */
public class UserRegistration_model implements Serializable {

    private Integer id;
    private String name;
    private String gender;
    private String authToken;
    private String email;
    private String dob;
    private String school;
    private String city;
    private String zone;
    private String state;
    private String grade;
    /**
     * These five are typed Object rather than String, so readers such as getPhone and
     * getProfilePicture must check the runtime type before using the value.
     */
    private Object profilePicture;
    private Object phone;
    private Object username;
    private Object IQLCode;
    private Object UserId;

    /**
     * Sixteen positional arguments, eleven of them Strings in a row from name to grade. A swapped
     * pair such as city and zone compiles and only shows up as wrong text on screen.
     */
    public UserRegistration_model(Integer id, String name, String gender, String authToken, String email,
                                  String dob, String school, String city, String zone, String state,
                                  String grade, Object profilePicture, Object phone, Object username,
                                  Object IQLCode, Object UserId) {
        this.id = id;
        this.name = name;
        this.gender = gender;
        this.authToken = authToken;
        this.email = email;
        this.dob = dob;
        this.school = school;
        this.city = city;
        this.zone = zone;
        this.state = state;
        this.grade = grade;
        this.profilePicture = profilePicture;
        this.phone = phone;
        this.username = username;
        this.IQLCode = IQLCode;
        this.UserId = UserId;
    }

    public String getName() {
        return name;
    }

    public String getGrade() {
        return grade;
    }

    public String getSchool() {
        return school;
    }

    public String getCity() {
        return city;
    }

    public String getEmail() {
        return email;
    }

    public String getDob() {
        return dob;
    }

    /**
     * Returns the value exactly as it was passed in, still as Object. Any conversion to text is
     * left to the caller.
     */
    public Object getPhone() {
        return phone;
    }

    public Object getProfilePicture() {
        return profilePicture;
    }
}
