/*
 * Carries the message text of a JSON error body, such as "401 Unauthorized".
 */
package sk.renbelix.restapi.server.json;

public class ErrorResponse {

    private String message;

    public void setMessage(String message) {
        this.message = message;
    }
}
