package root.do_;

/**
 * The eKasa server's reply to a sent request: request and response text, status, PKP, OKP, id and
 * error as plain strings, the HTTP code as an Integer.
 */
public interface ItemData {
    String getRequest();

    String getResponse();

    String getStatus();

    String getPkp();

    String getOkp();

    String getId();

    String getErrorCode();

    String getErrorResponse();

    Integer getHttpCode();

}
