// Stand-in for the Facebook SDK's GraphUser: a user's fields under their Graph API names.
package com.facebook.model;

import java.util.HashMap;
import java.util.Map;

public final class GraphUser {

    private final Map<String, Object> fields = new HashMap<String, Object>();

    /** gender: "male" or "female"; birthday: "MM/dd/yyyy"; a null value is kept as "". */
    public GraphUser(String id, String firstName, String gender, String birthday) {
        put("id", id);
        put("first_name", firstName);
        put("gender", gender);
        put("birthday", birthday);
    }

    public Map<String, Object> asMap() {
        return fields;
    }

    public String getId() {
        return (String) fields.get("id");
    }

    public String getFirstName() {
        return (String) fields.get("first_name");
    }

    public String getBirthday() {
        return (String) fields.get("birthday");
    }

    private void put(String key, String value) {
        fields.put(key, value == null ? "" : value);
    }
}
