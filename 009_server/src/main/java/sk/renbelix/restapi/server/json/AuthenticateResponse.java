/*
 * Carries the bearer token and its expiry time, returned after a successful authentication.
 */
package sk.renbelix.restapi.server.json;

import java.util.Date;

public class AuthenticateResponse {

    private String token;
    private Date expires;

    public void setToken(String token) {
        this.token = token;
    }

    public void setExpires(Date expires) {
        this.expires = expires;
    }
}
