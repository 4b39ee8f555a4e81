package sk.renbelix.ekasask.restapi.server;

import com.sun.net.httpserver.HttpExchange;

import java.net.HttpURLConnection;

import sk.renbelix.restapi.server.Authenticator;
import sk.renbelix.restapi.server.BearerData;
import sk.renbelix.restapi.server.ResponseObjectInterface;
import sk.renbelix.restapi.server.RestApiException;
import sk.renbelix.restapi.server.handler.AbstractRestApiHandler;

/**
 * Handler pre zistenie stavu tasku podla ID z poslednej casti cesty.
 */
public abstract class RestApiTaskStatus extends AbstractRestApiHandler{
	public RestApiTaskStatus (Authenticator authenticator) {
		super(authenticator);
	}
	
  /**
   * Metoda obsahuje logiku odpovede pre kontext endpointu.
   * ID tasku sa berie z poslednej casti cesty requestu.
   * @param t HttpExchange na ktory odpovedam.
   * @param jsonRequest Telo requestu vo formate JSON.
   * @param bearer Udaje z autentifikacie.
   * @return Vraciam celu odpoved na poziadavku.
   */
  protected ResponseObjectInterface restApiProcess(HttpExchange t, String jsonRequest, BearerData bearer) throws RestApiException {
    // The task ID is the last path segment. For example, "/api/tasks/42" splits into "", "api",
    // "tasks", "42", which gives 42. A trailing slash gives the same result, because split drops
    // trailing empty strings.
    String[] parts = t.getRequestURI().getPath().split("/");
    try {
      long taskId = Long.parseLong(parts[parts.length - 1]);
      return getTaskStatus(t, taskId, bearer);
    } catch (NumberFormatException e) {
      // A segment that is not a number, or that does not fit in a long, becomes HTTP 400.
      throw new RestApiException(HttpURLConnection.HTTP_BAD_REQUEST, "Invalid task id");
    }
  }
  
  @Override
  protected boolean isNeedAuthenticate() {
    return true;
  }
  
  /**
   * Subclasses receive the ID already parsed from the path.
   */
  protected abstract ResponseObjectInterface getTaskStatus(HttpExchange t, long taskId, BearerData bearer) throws RestApiException;
}
