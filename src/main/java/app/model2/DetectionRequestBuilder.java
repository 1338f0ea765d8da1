/*
 * Chainable builder holding client info, image info and a memory limit, which package-level static
 * getters read back. build passes the builder to an InferenceStats constructor.
 */
package app.model2;

public final class DetectionRequestBuilder {
    private ClientInfo clientInfo;
    private Integer memoryLimit;
    public final DetectionRequestBuilder setMemoryLimit(Integer num) {
        // Masking with Integer.MAX_VALUE clears the sign bit, so the stored value is never
        // negative; for example, -1 becomes 2147483647. A null argument throws
        // NullPointerException on intValue.
        this.memoryLimit = num.intValue() & Integer.MAX_VALUE;
        return this;
    }

    public final DetectionRequestBuilder setImageInfo(ImageInfo imageInfo) {
        this.imageInfo = imageInfo;
        return this;
    }

    public final DetectionRequestBuilder setClientInfo(ClientInfo clientInfo2) {
        this.clientInfo = clientInfo2;
        return this;
    }

    public final InferenceStats build() {
        return new InferenceStats(this, null);
    }
    private ImageInfo imageInfo;

    static ClientInfo getClientInfo(DetectionRequestBuilder detectionRequestBuilder) {
        return detectionRequestBuilder.clientInfo;
    }

    static ImageInfo getImageInfo(DetectionRequestBuilder detectionRequestBuilder) {
        return detectionRequestBuilder.imageInfo;
    }

    static Integer getMemoryLimit(DetectionRequestBuilder detectionRequestBuilder) {
        return detectionRequestBuilder.memoryLimit;
    }
}
