/*
 * Provides a singleton Firebase ObjectEncoder for ModelLoadEvent objects, along with four protobuf
 * field descriptors: callingSource, supportedFormats, durationMs and errorCode. The static block
 * gives them tags 1 through 4, in that order.
 */
package app.model2;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.proto.AtProtobuf;
import java.io.IOException;

final class ModelLoadEncoder implements ObjectEncoder {
    private static final FieldDescriptor CALLING_SOURCE_DESCRIPTOR;
    private static final FieldDescriptor DURATION_MS_DESCRIPTOR;
    private static final FieldDescriptor ERROR_CODE_DESCRIPTOR;
    /**
     * Static initializers run in source order, so INSTANCE is created before the static block
     * assigns the descriptors. The empty private constructor reads none of them, so this order
     * causes no problem.
     */
    static final ModelLoadEncoder INSTANCE = new ModelLoadEncoder();
    private static final FieldDescriptor SUPPORTED_FORMATS_DESCRIPTOR;

    @Override
    public final void encode(Object obj, Object obj2) throws IOException {
        ModelLoadEvent modelLoadEvent = (ModelLoadEvent) obj;
        ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext) obj2;
        throw null;
    }

    private ModelLoadEncoder() {
    }
    static {
        // Each descriptor is a named FieldDescriptor with an AtProtobuf property whose tag sets
        // the protobuf field number. Tags within one message must stay distinct.
        FieldDescriptor.Builder builder = FieldDescriptor.builder("callingSource");
        AtProtobuf protobufExtensionBuilder = new AtProtobuf();
        protobufExtensionBuilder.tag(1);
        CALLING_SOURCE_DESCRIPTOR = builder.withProperty(protobufExtensionBuilder.build()).build();
        FieldDescriptor.Builder builder2 = FieldDescriptor.builder("supportedFormats");
        AtProtobuf protobufExtensionBuilder2 = new AtProtobuf();
        protobufExtensionBuilder2.tag(2);
        SUPPORTED_FORMATS_DESCRIPTOR = builder2.withProperty(protobufExtensionBuilder2.build()).build();
        FieldDescriptor.Builder builder3 = FieldDescriptor.builder("durationMs");
        AtProtobuf protobufExtensionBuilder3 = new AtProtobuf();
        protobufExtensionBuilder3.tag(3);
        DURATION_MS_DESCRIPTOR = builder3.withProperty(protobufExtensionBuilder3.build()).build();
        FieldDescriptor.Builder builder4 = FieldDescriptor.builder("errorCode");
        AtProtobuf protobufExtensionBuilder4 = new AtProtobuf();
        protobufExtensionBuilder4.tag(4);
        ERROR_CODE_DESCRIPTOR = builder4.withProperty(protobufExtensionBuilder4.build()).build();
    }
}
