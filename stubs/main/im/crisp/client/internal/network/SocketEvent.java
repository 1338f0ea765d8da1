// Stand-in for the Crisp chat SDK (im.crisp.client), written for this project: there is no chat service here; it keeps what the app sets.
package im.crisp.client.internal.network;

/** Chat socket events; without a chat service there are none, only the name type that ids are built from. */
public final class SocketEvent {

    private SocketEvent() {
    }

    public enum SocketEventName {
        ;

        private final String value;

        SocketEventName(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
