// Stand-in for the Crisp chat SDK (im.crisp.client), written for this project: there is no chat service here; it keeps what the app sets.
package im.crisp.client.internal.data;

/** A chat message, known here only by its id. */
public class Message {
    private final long id;

    public Message(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
