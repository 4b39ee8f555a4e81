/*
 * Holds a script result as a mutable bean: a version, response text and a long duration. Fields
 * start null or 0 until set, and no setter checks its input.
 */
package sk.renbelix.restapi.server.json;

public class PegasScriptResponse {

    private String version;
    private String scriptResponse;
    private long duration;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getScriptResponse() {
        return scriptResponse;
    }

    public void setScriptResponse(String scriptResponse) {
        this.scriptResponse = scriptResponse;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * No unit or range is enforced, so any long, including a negative one, is stored as given.
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }
}
