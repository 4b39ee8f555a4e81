/*
 * Holds a script request as a mutable bean: a delimiter, version, script text and an int device
 * number. Plain getters and setters read and write each field with no checks, so unset strings
 * stay null and the device stays 0.
 */
package sk.renbelix.restapi.server.json;

public class PegasScriptRequest {

    private String delimiter;
    private String version;
    private String pegasScript;
    private int device;


    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getPegasScript() {
        return pegasScript;
    }

    public void setPegasScript(String pegasScript) {
        this.pegasScript = pegasScript;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    public int getDeviceId() {
        return device;
    }

    /**
     * Writes the field named device, but the accessor names say deviceId, which is the property
     * name bean-style tools derive.
     */
    public void setDeviceId(int deviceId) {
        this.device = deviceId;
    }
}
