/*
 * Singleton Firebase ObjectEncoder that writes an InferenceStats object as three protobuf fields:
 * logEventKey (tag 1), eventCount (tag 2) and inferenceDurationStats (tag 3). The static block
 * builds the descriptors, and encode passes each getter's value to the context under the matching
 * descriptor.
 */
package app.model2;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.proto.AtProtobuf;
import java.io.IOException;

final class InferenceStatsEncoder implements ObjectEncoder {
    static final InferenceStatsEncoder INSTANCE = new InferenceStatsEncoder();
    private static final FieldDescriptor INFERENCE_DURATION_STATS_DESCRIPTOR;
    private static final FieldDescriptor LOG_EVENT_KEY_DESCRIPTOR;
    private static final FieldDescriptor EVENT_COUNT_DESCRIPTOR;

    @Override
    public final void encode(Object obj, Object obj2) throws IOException {
        // The casts assume the encoder is called with an InferenceStats and an
        // ObjectEncoderContext; any other argument fails with ClassCastException. Fields are added
        // in tag order, but each tag comes from its descriptor, not from the call order.
        InferenceStats inferenceStats = (InferenceStats) obj;
        ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext) obj2;
        objectEncoderContext.add(LOG_EVENT_KEY_DESCRIPTOR, inferenceStats.getLogEventKey());
        objectEncoderContext.add(EVENT_COUNT_DESCRIPTOR, inferenceStats.getEventCount());
        objectEncoderContext.add(INFERENCE_DURATION_STATS_DESCRIPTOR, inferenceStats.getInferenceDurationStats());
    }

    private InferenceStatsEncoder() {
    }
    static {
        FieldDescriptor.Builder builder = FieldDescriptor.builder("logEventKey");
        AtProtobuf protobufExtensionBuilder = new AtProtobuf();
        protobufExtensionBuilder.tag(1);
        LOG_EVENT_KEY_DESCRIPTOR = builder.withProperty(protobufExtensionBuilder.build()).build();
        FieldDescriptor.Builder builder2 = FieldDescriptor.builder("eventCount");
        AtProtobuf protobufExtensionBuilder2 = new AtProtobuf();
        protobufExtensionBuilder2.tag(2);
        EVENT_COUNT_DESCRIPTOR = builder2.withProperty(protobufExtensionBuilder2.build()).build();
        FieldDescriptor.Builder builder3 = FieldDescriptor.builder("inferenceDurationStats");
        AtProtobuf protobufExtensionBuilder3 = new AtProtobuf();
        protobufExtensionBuilder3.tag(3);
        INFERENCE_DURATION_STATS_DESCRIPTOR = builder3.withProperty(protobufExtensionBuilder3.build()).build();
    }
}
