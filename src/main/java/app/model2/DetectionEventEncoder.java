package app.model2;

import db.FieldDescriptor;
import db.ObjectEncoder;
import db.ObjectEncoderContext;
import java.io.IOException;

/**
 * Singleton encoder. Descriptors use tags 1 errorCode, 2 isColdCall, 3 imageInfo, 4
 * detectorOptions.
 */
final class DetectionEventEncoder implements ObjectEncoder {
    private static final FieldDescriptor DETECTOR_OPTIONS_DESCRIPTOR;
    static final DetectionEventEncoder INSTANCE = new DetectionEventEncoder();
    private static final FieldDescriptor IMAGE_INFO_DESCRIPTOR;
    private static final FieldDescriptor IS_COLD_CALL_DESCRIPTOR;

    @Override
    public final void encode(Object obj, Object obj2) throws IOException {
        DetectionRequest detectionRequest = (DetectionRequest) obj;
        ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext) obj2;
        throw null;
    }
    private static final FieldDescriptor ERROR_CODE_DESCRIPTOR;

    private DetectionEventEncoder() {
    }
    static {
        // Each descriptor pairs a field name with a protobuf tag. Tags identify fields in encoded
        // output, so each must stay unique and never be reassigned to another field.
        FieldDescriptor.Builder builder = FieldDescriptor.builder("errorCode");
        ProtobufExtensionBuilder protobufExtensionBuilder = new ProtobufExtensionBuilder();
        protobufExtensionBuilder.tag(1);
        ERROR_CODE_DESCRIPTOR = builder.withProperty(protobufExtensionBuilder.build()).build();
        FieldDescriptor.Builder builder2 = FieldDescriptor.builder("isColdCall");
        ProtobufExtensionBuilder protobufExtensionBuilder2 = new ProtobufExtensionBuilder();
        protobufExtensionBuilder2.tag(2);
        IS_COLD_CALL_DESCRIPTOR = builder2.withProperty(protobufExtensionBuilder2.build()).build();
        FieldDescriptor.Builder builder3 = FieldDescriptor.builder("imageInfo");
        ProtobufExtensionBuilder protobufExtensionBuilder3 = new ProtobufExtensionBuilder();
        protobufExtensionBuilder3.tag(3);
        IMAGE_INFO_DESCRIPTOR = builder3.withProperty(protobufExtensionBuilder3.build()).build();
        FieldDescriptor.Builder builder4 = FieldDescriptor.builder("detectorOptions");
        ProtobufExtensionBuilder protobufExtensionBuilder4 = new ProtobufExtensionBuilder();
        protobufExtensionBuilder4.tag(4);
        DETECTOR_OPTIONS_DESCRIPTOR = builder4.withProperty(protobufExtensionBuilder4.build()).build();
    }
}
