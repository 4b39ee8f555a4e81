/*
 * Holds the user name and password read from an authentication request body.
 */
package sk.renbelix.restapi.server.json;

public class AuthenticateRequest {

    private String userName;
    private String password;

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
