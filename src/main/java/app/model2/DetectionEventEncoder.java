/*
 * Provides a singleton Firebase ObjectEncoder for DetectionRequest objects, along with four
 * protobuf field descriptors named errorCode, isColdCall, imageInfo and detectorOptions. The
 * static block gives them protobuf tags 1 through 4, in that order.
 */
package app.model2;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.proto.AtProtobuf;
import java.io.IOException;

final class DetectionEventEncoder implements ObjectEncoder {
    private static final FieldDescriptor DETECTOR_OPTIONS_DESCRIPTOR;
    /**
     * Static initializers run in source order, so INSTANCE exists before the static block assigns
     * the descriptors. This is harmless because the private constructor reads none of them.
     */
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
        // Each descriptor is built the same way: a named FieldDescriptor builder receives an
        // AtProtobuf property carrying the tag number. The tag, not the declaration order, decides
        // the protobuf field number.
        FieldDescriptor.Builder builder = FieldDescriptor.builder("errorCode");
        AtProtobuf protobufExtensionBuilder = new AtProtobuf();
        protobufExtensionBuilder.tag(1);
        ERROR_CODE_DESCRIPTOR = builder.withProperty(protobufExtensionBuilder.build()).build();
        FieldDescriptor.Builder builder2 = FieldDescriptor.builder("isColdCall");
        AtProtobuf protobufExtensionBuilder2 = new AtProtobuf();
        protobufExtensionBuilder2.tag(2);
        IS_COLD_CALL_DESCRIPTOR = builder2.withProperty(protobufExtensionBuilder2.build()).build();
        FieldDescriptor.Builder builder3 = FieldDescriptor.builder("imageInfo");
        AtProtobuf protobufExtensionBuilder3 = new AtProtobuf();
        protobufExtensionBuilder3.tag(3);
        IMAGE_INFO_DESCRIPTOR = builder3.withProperty(protobufExtensionBuilder3.build()).build();
        FieldDescriptor.Builder builder4 = FieldDescriptor.builder("detectorOptions");
        AtProtobuf protobufExtensionBuilder4 = new AtProtobuf();
        protobufExtensionBuilder4.tag(4);
        DETECTOR_OPTIONS_DESCRIPTOR = builder4.withProperty(protobufExtensionBuilder4.build()).build();
    }
}
