/*
 * Holds the list of users from a server answer, read through its one getter.
 */
package ir.ralvitra.ontime.core.model;

import java.util.List;

public class Users {
    private List<User> users;

    public List<User> getUsers() {
        return users;
    }
}
