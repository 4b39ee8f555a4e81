/*
 * Wraps a map from string keys to long values; getChduIndex returns the same map instance passed
 * in, so later edits to it are visible.
 */
package sk.renbelix.ekasask.command.internal.response;

import java.util.Map;

public class GetChduIndexResponse {
    private Map<String, Long> chduIndex;

    private GetChduIndexResponse(Map<String, Long> chduIndex) {
        this.chduIndex = chduIndex;
    }

    public static GetChduIndexResponse getInstance(Map<String, Long> chduIndex) {
        return new GetChduIndexResponse(chduIndex);
    }

    public Map<String, Long> getChduIndex() {
        return chduIndex;
    }
}
