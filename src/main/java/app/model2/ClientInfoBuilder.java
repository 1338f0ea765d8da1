/*
 * Collects origin, metadata, cache-hit and success values through chainable setters and builds a
 * ClientInfo from them. Package-level static getters let ClientInfo's constructor read the fields,
 * and boxed types leave any unset value null.
 */
package app.model2;

public final class ClientInfoBuilder {
    private Boolean cacheHit;
    private ImageMetadata metadata;
    private EventType origin;
    private Boolean successful;

    static EventType getOrigin(ClientInfoBuilder clientInfoBuilder) {
        return clientInfoBuilder.origin;
    }

    static ImageMetadata getMetadata(ClientInfoBuilder clientInfoBuilder) {
        return clientInfoBuilder.metadata;
    }

    static Boolean getCacheHit(ClientInfoBuilder clientInfoBuilder) {
        return clientInfoBuilder.cacheHit;
    }

    static Boolean getSuccessful(ClientInfoBuilder clientInfoBuilder) {
        return clientInfoBuilder.successful;
    }

    public final ClientInfoBuilder setMetadata(ImageMetadata imageMetadata) {
        this.metadata = imageMetadata;
        return this;
    }

    public final ClientInfoBuilder setOrigin(EventType eventType) {
        this.origin = eventType;
        return this;
    }

    public final ClientInfoBuilder setCacheHit(Boolean bool) {
        this.cacheHit = bool;
        return this;
    }

    public final ClientInfoBuilder setSuccessful(Boolean bool) {
        this.successful = bool;
        return this;
    }

    /**
     * Each call makes a new ClientInfo from the builder's current fields, so build can be called
     * more than once.
     */
    public final ClientInfo build() {
        return new ClientInfo(this, null);
    }
}
