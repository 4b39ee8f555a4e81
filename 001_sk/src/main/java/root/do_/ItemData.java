package root.do_;

/**
 * Item fields as plain strings, with only the ninth field typed as an Integer.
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
