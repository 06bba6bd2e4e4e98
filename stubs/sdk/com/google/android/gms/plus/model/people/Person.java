// Stand-in for the Google+ Person: a profile a caller builds for the device's Google account.
package com.google.android.gms.plus.model.people;

public final class Person {

    public static final class Name {

        private final String givenName;

        Name(String givenName) {
            this.givenName = givenName;
        }

        public String getGivenName() {
            return givenName;
        }
    }

    private final String id;
    private final Name name;
    private final int gender;
    private final String birthday;

    /**
     * gender: 0 male, 1 female, 2 other; birthday: "yyyy-MM-dd", or null when not shared.
     * A null given name is kept as "".
     */
    public Person(String id, String givenName, int gender, String birthday) {
        this.id = id;
        this.name = new Name(givenName == null ? "" : givenName);
        this.gender = gender;
        this.birthday = birthday;
    }

    public String getId() {
        return id;
    }

    public Name getName() {
        return name;
    }

    public int getGender() {
        return gender;
    }

    public boolean hasBirthday() {
        return birthday != null;
    }

    public String getBirthday() {
        return birthday;
    }
}
