package app.serialization.bean;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.cfg.MapperConfig;
import com.fasterxml.jackson.databind.introspect.AnnotatedClass;
import com.fasterxml.jackson.databind.introspect.BeanPropertyDefinition;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.impl.PropertySerializerMap;
import com.fasterxml.jackson.databind.util.Annotations;

/**
 * Property writer whose value is not read from the bean directly but
 * supplied by {@link #extractValue}.
 */
public abstract class ValueWritingPropertyWriter
    extends BeanPropertyWriter
{
    /*
    /**********************************************************************
    /* Life-cycle
    /**********************************************************************
     */

    protected ValueWritingPropertyWriter() { }

    /**
     * True only when a real suppression rule is present; null, ALWAYS and USE_DEFAULTS mean every
     * value is written.
     */
    protected static boolean needsInclusionCheck(JsonInclude.Value inclusion)
    {
        if (inclusion == null) return false;
        JsonInclude.Include valueToSuppress = inclusion.getValueInclusion();

        return (valueToSuppress != JsonInclude.Include.ALWAYS) && (valueToSuppress != JsonInclude.Include.USE_DEFAULTS);
    }

    /**
     * Returns Boolean.FALSE for null inclusion, null for ALWAYS, NON_NULL and USE_DEFAULTS, and
     * the shared empty-value marker otherwise.
     */
    protected static Object getSuppressionMarker(JsonInclude.Value inclusion)
    {
        if (inclusion == null) {
            return Boolean.FALSE;
        }
        JsonInclude.Include valueToSuppress = inclusion.getValueInclusion();
        
        if ((valueToSuppress != JsonInclude.Include.ALWAYS)
                && (valueToSuppress != JsonInclude.Include.NON_NULL)
                && (valueToSuppress != JsonInclude.Include.USE_DEFAULTS)
                ) {
            // any other inclusion suppresses through the empty-value marker
            return MARKER_FOR_EMPTY;
        }
        return null;
    }
    
    /*
    /**********************************************************************
    /* Constructing
    /**********************************************************************
     */

    protected ValueWritingPropertyWriter(BeanPropertyDefinition src,
    		Annotations propDef, JavaType declaredType,
    		JsonSerializer<?> ser, TypeSerializer typeSer, JavaType serType,
    		JsonInclude.Value inclusion,
            Class<?>[] includeInViews)
    {
        // Both inclusion helpers run before the super call because Java allows only static calls
        // in constructor arguments.
        super(src, src.getPrimaryMember(), propDef, declaredType,
                ser, typeSer, serType,
        		needsInclusionCheck(inclusion),
        		getSuppressionMarker(inclusion),
                includeInViews);
    }
    
    /**
     * Subclasses return a copy of this writer whose output is unwrapped into the enclosing object
     * by the given unwrapper.
     */
    public abstract ValueWritingPropertyWriter unwrappingWriter(MapperConfig<?> unwrapper, AnnotatedClass declType,
            BeanPropertyDefinition src, JavaType serType);

    /*
    /**********************************************************************
    /* Serialization methods
    /**********************************************************************
     */

    @Override
    public void serializeAsField(Object bean, JsonGenerator gen, SerializerProvider prov)
        throws Exception
    {
        // The value comes from extractValue, not from a field or getter on the bean.
        final Object value = extractValue(bean, gen, prov);
        if (value == null) { // null is written only through a null serializer
            // With no null serializer the property is left out entirely, field name included.
            if (_nullSerializer != null) {
                gen.writeFieldName(_name);
                _nullSerializer.serialize(null, gen, prov);
            }
            return;
        }

        JsonSerializer<Object> ser = _serializer;
        if (ser == null) {
            // no fixed serializer: look one up for the runtime class
            final Class<?> cls = value.getClass();
            // Serializers are cached per runtime class; _findAndAddDynamic resolves and records one on a miss.
            PropertySerializerMap map = _dynamicSerializers;
            ser = map.serializerFor(cls);
            if (ser == null) {
                ser = _findAndAddDynamic(map, cls, prov);
            }
        }

        if (_suppressableValue != null) { // value to suppress set?
            // Identity check against the marker: it means "suppress empty", judged by the
            // serializer, rather than equality with a fixed value.
            if (MARKER_FOR_EMPTY == _suppressableValue) {
                if (ser.isEmpty(prov, value)) {return  ; } 
            } else if (_suppressableValue.equals(value)) { return;}
        }

        // the value may be the bean itself
        if (value == bean) {
            // A value equal to the bean itself is handed to _handleSelfReference, which may end the write here to
            // prevent infinite recursion.
            if (_handleSelfReference(bean, gen, prov, ser)) {
                return;
            }
        }
        
        // The field name is written only after every suppression check, so a skipped property
        // leaves no dangling name.
        gen.writeFieldName(_name);
        TypeSerializer typeSer = _typeSerializer;
        if (typeSer == null) {
            ser.serialize(value, gen, prov);
        } else {
            // A type serializer adds polymorphic type information around the value.
            ser.serializeWithType(value, gen, prov, typeSer);
        }
    }
    
    // same as serializeAsField, but without writing the field name
    @Override
    public void serializeAsElement(Object bean, JsonGenerator gen, SerializerProvider prov)
    throws Exception
    {
    final Object value = extractValue(bean, gen, prov);
    // Without a field name, a missing value still needs a placeholder: the null serializer, or a
    // literal null.
    if (value == null) {
        JsonSerializer<Object> nullSer = _nullSerializer;
        if (nullSer != null) {
            nullSer.serialize(null, gen, prov);
        } else {
            gen.writeNull();
        }
        return;
    }

    JsonSerializer<Object> ser = _serializer;
    if (ser == null) {
        // no fixed serializer: look one up for the runtime class
        final Class<?> cls = value.getClass();
        PropertySerializerMap map = _dynamicSerializers;
        ser = map.serializerFor(cls);
        if (ser == null) {
            ser = _findAndAddDynamic(map, cls, prov);
        }
    }

    if (_suppressableValue != null) { // value to suppress set?
        if (MARKER_FOR_EMPTY == _suppressableValue) {
            if (ser.isEmpty(prov, value)) {
            	// A suppressed value is still written through serializeAsPlaceholder, keeping a slot in positional
            	// output such as arrays.
            	serializeAsPlaceholder(bean, gen, prov);
            	return;
            }
        } else if (_suppressableValue.equals(value)) 
        {
        	serializeAsPlaceholder(bean, gen, prov);
        	 return;}
    }

    // the value may be the bean itself
    if (value == bean) {
        if (_handleSelfReference(bean, gen, prov, ser)) {
            return;
        }
    }

    TypeSerializer typeSer = _typeSerializer;
    if (typeSer == null) {
        ser.serialize(value, gen, prov);
    } else {
        ser.serializeWithType(value, gen, prov, typeSer);
    }
    }
    
    /*
    /**********************************************************************
    /* Abstract methods to sub-classes implement
    /**********************************************************************
     */

    /**
     * Method called to get the value of member, using the container object
     * ("bean").
     */
    protected abstract Object extractValue(Object bean,
    		JsonGenerator gen, SerializerProvider prov)
        throws Exception;
}
