// Stand-in for the Crisp chat SDK (im.crisp.client), written for this project: there is no chat service here; it keeps what the app sets.
package im.crisp.client.data;

import java.util.LinkedHashMap;
import java.util.Map;

/** A named, coloured event with optional data, pushed to the chat session. */
public final class SessionEvent {

    public enum Color {
        BLUE, BROWN, ORANGE
    }

    private final String name;
    private final Color color;
    private final Map<String, Object> data = new LinkedHashMap<>();

    public SessionEvent(String name, Color color) {
        this.name = name;
        this.color = color;
    }

    public void setInt(String key, int value) {
        data.put(key, value);
    }

    public void setString(String key, String value) {
        data.put(key, value);
    }
}
