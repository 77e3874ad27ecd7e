package com.google.android.gms.plus.model.people;

import org.json.JSONObject;

/**
 * Stand-in for Google Play services' Plus sign-in and sharing (not served): connects to the local
 * account of stub.LocalAccount.
 */
public class Person {

    private final JSONObject account;

    public Person(JSONObject account) {
        this.account = account;
    }

    public boolean hasDisplayName() {
        return account.has("first_name");
    }

    public String getDisplayName() {
        return account.optString("first_name") + " " + account.optString("last_name");
    }

    public boolean hasGender() {
        return account.has("sex");
    }

    /**
     * Any value but "female" gives MALE in this stub, while the Plus Person also has an OTHER
     * gender.
     */
    public int getGender() {
        return "female".equals(account.optString("sex")) ? Gender.FEMALE : Gender.MALE;
    }

    public boolean hasBirthday() {
        return account.has("birthday");
    }

    public String getBirthday() {
        return account.optString("birthday");
    }

    public static class Gender {
        public static final int MALE = 0;
        public static final int FEMALE = 1;
    }
}
