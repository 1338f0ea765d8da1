package app.model2;

import db.FieldDescriptor;
import db.ObjectEncoder;
import db.ObjectEncoderContext;
import java.io.IOException;

/**
 * Singleton encoder. Descriptors use tags 1 inferenceCommonLogEvent, 2 options, 3 imageInfo.
 */
final class InferenceEventEncoder implements ObjectEncoder {
    private static final FieldDescriptor IMAGE_INFO_DESCRIPTOR;
    static final InferenceEventEncoder INSTANCE = new InferenceEventEncoder();
    private static final FieldDescriptor INFERENCE_COMMON_LOG_EVENT_DESCRIPTOR;
    private static final FieldDescriptor OPTIONS_DESCRIPTOR;

    static {
        // Protobuf tags identify fields in the encoded output. Keep them unique and do not
        // renumber existing ones.
        FieldDescriptor.Builder builder = FieldDescriptor.builder("inferenceCommonLogEvent");
        ProtobufExtensionBuilder protobufExtensionBuilder = new ProtobufExtensionBuilder();
        protobufExtensionBuilder.tag(1);
        INFERENCE_COMMON_LOG_EVENT_DESCRIPTOR = builder.withProperty(protobufExtensionBuilder.build()).build();
        FieldDescriptor.Builder builder2 = FieldDescriptor.builder("options");
        ProtobufExtensionBuilder protobufExtensionBuilder2 = new ProtobufExtensionBuilder();
        protobufExtensionBuilder2.tag(2);
        OPTIONS_DESCRIPTOR = builder2.withProperty(protobufExtensionBuilder2.build()).build();
        FieldDescriptor.Builder builder3 = FieldDescriptor.builder("imageInfo");
        ProtobufExtensionBuilder protobufExtensionBuilder3 = new ProtobufExtensionBuilder();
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
