/*
 * Serializable user record. The constructor sets all nine values, and every field except id also
 * has a setter. name and person_name hold different things, and two getters read name.
 */
package com.ralrelin.digitokiql.model;

import java.io.Serializable;

/**
 * The signed-in user. name holds the username and person_name the person's own name.
 */
public class User implements Serializable {

    /**
     * Has no setter, so the id is fixed for the life of the object and is read through get_id.
     */
    private int id;
    private String name;
    private String phone;
    private String email;
    private String gender;
    private String schoolName;
    private String city;
    private String profilePicture;
    private String person_name;

    /**
     * Argument order: id, then name (the username), contact and school details, profilePicture,
     * and person_name last. Swapping the two names still compiles.
     */
    public User(int id, String name, String phone, String email, String gender, String schoolName,
                String city, String profilePicture, String person_name) {
        this.id = id;
        this.name = name;
        this.phone = phone;
        this.email = email;
        this.gender = gender;
        this.schoolName = schoolName;
        this.city = city;
        this.profilePicture = profilePicture;
        this.person_name = person_name;
    }

    public int get_id() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the same field as getName, so setName changes both results.
     */
    public String getUsername() {
        return name;
    }

    /**
     * The person's own name, separate from name; only the constructor and setPerson_name change
     * it.
     */
    public String getPerson_name() {
        return person_name;
    }

    public void setPerson_name(String person_name) {
        this.person_name = person_name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public void setSchoolName(String schoolName) {
        this.schoolName = schoolName;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getProfilePicture() {
        return profilePicture;
    }

    public void setProfilePicture(String profilePicture) {
        this.profilePicture = profilePicture;
    }
}
