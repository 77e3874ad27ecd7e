package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

import stub.LocalAccount;

/**
 * Stand-in for Google Play services' Plus sign-in and sharing (not served): connects to the local
 * account of stub.LocalAccount.
 */
public class Plus {

    public static final Api API = new Api();
    public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.me");
    public static final People PeopleApi = new People();

    public static class People {
        /**
         * The local account while connected, else null.
         */
        public Person getCurrentPerson(GoogleApiClient client) {
            try {
                return client.isConnected() ? new Person(LocalAccount.read()) : null;
            } catch (Exception e) {
                return null;
            }
        }
    }

    public static class PlusOptions {
        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            public PlusOptions build() {
                return new PlusOptions();
            }
        }
    }
}
