/*
 * Immutable event holding image metadata, event type, timestamp and metrics, copied from a
 * DetectionEventBuilder at construction. Its getters carry ProtoField tags that number these
 * fields for protobuf encoding.
 */
package app.model2;

public final class DetectionEvent {
    private final EventType eventType;
    private final ImageMetadata imageInfo;
    private final Metrics metrics;
    private final Long timestampMillis;

    /**
     * Fields are read once through the builder's static getters, so changing the builder
     * afterwards does not affect this event.
     */
    DetectionEvent(DetectionEventBuilder detectionEventBuilder, EventMarker eventMarker) {
        this.imageInfo = DetectionEventBuilder.getImageInfo(detectionEventBuilder);
        this.eventType = DetectionEventBuilder.getEventType(detectionEventBuilder);
        this.timestampMillis = DetectionEventBuilder.getTimestampMillis(detectionEventBuilder);
        this.metrics = DetectionEventBuilder.getMetrics(detectionEventBuilder);
    }

    @ProtoField(tag = 5)
    public final Metrics getMetrics() {
        return this.metrics;
    }

    @ProtoField(tag = 2)
    public final EventType getEventType() {
        return this.eventType;
    }

    @ProtoField(tag = 1)
    public final ImageMetadata getImageInfo() {
        return this.imageInfo;
    }

    @ProtoField(tag = 3)
    public final Long getTimestampMillis() {
        return this.timestampMillis;
    }
}
