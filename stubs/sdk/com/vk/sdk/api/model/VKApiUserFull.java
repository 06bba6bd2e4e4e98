// Stand-in for the VK SDK's VKApiUserFull: a VK user's profile fields.
package com.vk.sdk.api.model;

public class VKApiUserFull {

    public int id;
    public String first_name;
    /** 1 female, 2 male, 0 not given. */
    public int sex;
    /** "d.M.yyyy", "d.M" without the year, or "" when not shared. */
    public String bdate;

    /** A null name or birth date is kept as "". */
    public VKApiUserFull(int id, String firstName, int sex, String bdate) {
        this.id = id;
        this.first_name = firstName == null ? "" : firstName;
        this.sex = sex;
        this.bdate = bdate == null ? "" : bdate;
    }

    public int getId() {
        return id;
    }
}
