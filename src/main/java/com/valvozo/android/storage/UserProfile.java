package com.valvozo.android.storage;

/**
 * What the host app tells the SDK about its user; sent with the session.
 */
public class UserProfile {

    private volatile int age;
    private volatile String gender;
    private volatile String keywords;

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }
}
