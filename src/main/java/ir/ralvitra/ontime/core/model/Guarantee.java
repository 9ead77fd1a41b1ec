/*
 * Read-only holder of a guarantee owner's details. Its five strings have only getters and no
 * constructor sets them, so each stays null unless filled by reflection, such as Gson's.
 */
package ir.ralvitra.ontime.core.model;

/**
 * The owner details the server keeps for a guarantee.
 */
public class Guarantee {
    private String name;
    private String lastname;
    private String gender;
    private String nationalid;
    private String email;

    public String getName() {
        return name;
    }

    public String getLastname() {
        return lastname;
    }

    public String getGender() {
        return gender;
    }

    public String getNationalid() {
        return nationalid;
    }

    public String getEmail() {
        return email;
    }
}
