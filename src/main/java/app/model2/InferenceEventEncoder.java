/*
 * Provides a singleton Firebase ObjectEncoder for InferenceEvent objects, along with three
 * protobuf field descriptors: inferenceCommonLogEvent, options and imageInfo. The static block
 * gives them tags 1, 2 and 3, in that order.
 */
package app.model2;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.proto.AtProtobuf;
import java.io.IOException;

final class InferenceEventEncoder implements ObjectEncoder {
    private static final FieldDescriptor IMAGE_INFO_DESCRIPTOR;
    static final InferenceEventEncoder INSTANCE = new InferenceEventEncoder();
    private static final FieldDescriptor INFERENCE_COMMON_LOG_EVENT_DESCRIPTOR;
    private static final FieldDescriptor OPTIONS_DESCRIPTOR;

    static {
        // Each descriptor pairs a field name with an AtProtobuf tag, and changing either one
        // changes how that field is encoded.
        FieldDescriptor.Builder builder = FieldDescriptor.builder("inferenceCommonLogEvent");
        AtProtobuf protobufExtensionBuilder = new AtProtobuf();
        protobufExtensionBuilder.tag(1);
        INFERENCE_COMMON_LOG_EVENT_DESCRIPTOR = builder.withProperty(protobufExtensionBuilder.build()).build();
        FieldDescriptor.Builder builder2 = FieldDescriptor.builder("options");
        AtProtobuf protobufExtensionBuilder2 = new AtProtobuf();
        protobufExtensionBuilder2.tag(2);
        OPTIONS_DESCRIPTOR = builder2.withProperty(protobufExtensionBuilder2.build()).build();
        FieldDescriptor.Builder builder3 = FieldDescriptor.builder("imageInfo");
        AtProtobuf protobufExtensionBuilder3 = new AtProtobuf();
        protobufExtensionBuilder3.tag(3);
        IMAGE_INFO_DESCRIPTOR = builder3.withProperty(protobufExtensionBuilder3.build()).build();
    }

    @Override
    public final void encode(Object obj, Object obj2) throws IOException {
        InferenceEvent inferenceEvent = (InferenceEvent) obj;
        ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext) obj2;
        throw null;
    }

    private InferenceEventEncoder() {
    }
}
