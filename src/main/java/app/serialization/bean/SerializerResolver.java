/*
 * Declares a serializer lookup with one general method keyed by JavaType and six builders, one per
 * container kind. Each builder is given the type and value serializers for its elements or
 * content, and the map builders also get the key serializer. The nested StubSerializerResolver
 * implements every method: the five array, collection and map builders return null whatever they
 * are given. The reference builder passes its type on to findSerializer, so a subclass that
 * overrides findSerializer also decides reference types.
 */
package app.serialization.bean;

import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.type.ArrayType;
import com.fasterxml.jackson.databind.type.CollectionLikeType;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.MapLikeType;
import com.fasterxml.jackson.databind.type.MapType;
import com.fasterxml.jackson.databind.type.ReferenceType;

/**
 * Interface for objects that look up serializers for Java types.
 */
public interface SerializerResolver
{
    /**
     * The only lookup that takes no per-element serializers; the whole type, including any content
     * type, arrives in javaType.
     */
    public JsonSerializer<?> findSerializer(SerializationConfig prov,
            JavaType javaType, BeanDescription beanDesc);

    /**
     * elementTypeSer handles per-element type information and elementValueSer writes element
     * values; an implementation gets both as inputs rather than looking them up itself.
     */
    public JsonSerializer<?> buildArraySerializer(SerializationConfig prov, ArrayType type,
            BeanDescription beanDesc, TypeSerializer elementTypeSer, JsonSerializer<Object> elementValueSer)
            ;

    public JsonSerializer<?> buildCollectionSerializer(SerializationConfig prov, CollectionType type,
            BeanDescription beanDesc, TypeSerializer elementTypeSer,
            JsonSerializer<Object> elementValueSer);

    public JsonSerializer<?> buildCollectionLikeSerializer(SerializationConfig prov, CollectionLikeType type,
            BeanDescription beanDesc, TypeSerializer elementTypeSer,
            JsonSerializer<Object> elementValueSer);

    /**
     * keySerializer comes before the element serializers and has the same type,
     * JsonSerializer<Object>, as elementValueSer, so passing them in swapped order still compiles;
     * the same holds for buildMapLikeSerializer.
     */
    public JsonSerializer<?> buildMapSerializer(SerializationConfig prov, MapType type,
            BeanDescription beanDesc, JsonSerializer<Object> keySerializer,
            TypeSerializer elementTypeSer, JsonSerializer<Object> elementValueSer);

    public JsonSerializer<?> buildMapLikeSerializer(SerializationConfig prov, MapLikeType type,
            BeanDescription beanDesc, JsonSerializer<Object> keySerializer,
            TypeSerializer elementTypeSer, JsonSerializer<Object> elementValueSer);

    /**
     * A reference holds a single value, so contentTypeSer and contentValueSer take the roles that
     * elementTypeSer and elementValueSer have in the builders above.
     */
    public JsonSerializer<?> buildReferenceSerializer(SerializationConfig prov, ReferenceType refType,
            BeanDescription beanDesc, TypeSerializer contentTypeSer,
            JsonSerializer<Object> contentValueSer);

/**
 * Base implementation: reference types fall back to {@link #findSerializer},
 * the other lookups find nothing.
 */
public static class StubSerializerResolver implements SerializerResolver
{
    @Override
	public JsonSerializer<?> findSerializer(SerializationConfig prov, JavaType type,
		BeanDescription beanDesc)
	{
	    throw null;
	}

    /**
     * None of the parameters is read; null comes back for every array type, and the collection,
     * collection-like, map and map-like builders below do the same.
     */
    @Override
	public JsonSerializer<?> buildArraySerializer(SerializationConfig prov,
		ArrayType type, BeanDescription beanDesc, TypeSerializer contentTypeSerializer,
		JsonSerializer<Object> contentValueSerializer) 
	{
    return null;
	}

    @Override
	public JsonSerializer<?> buildCollectionSerializer(SerializationConfig prov, CollectionType type,
		BeanDescription beanDesc, TypeSerializer contentTypeSerializer,
		JsonSerializer<Object> contentValueSerializer)
	{
        return null;
	}

    @Override
	public JsonSerializer<?> buildMapLikeSerializer(SerializationConfig prov, MapLikeType type,
		BeanDescription beanDesc, JsonSerializer<Object> keySerializer,
		TypeSerializer elementTypeSerializer, JsonSerializer<Object> elementValueSerializer) 
	{
	    return null;
	}
	
    @Override
	public JsonSerializer<?> buildMapSerializer(SerializationConfig prov, MapType type,
		BeanDescription beanDesc, JsonSerializer<Object> keySerializer,
		TypeSerializer elementTypeSerializer,
		JsonSerializer<Object> elementValueSerializer)
	{
	    return null;
	}
	
    @Override
	public JsonSerializer<?> buildCollectionLikeSerializer(SerializationConfig prov,
		CollectionLikeType type, BeanDescription beanDesc,
		TypeSerializer elementTypeSerializer,
		JsonSerializer<Object> elementValueSerializer) 
	{
	    return null;
	}
	
    @Override
	public JsonSerializer<?> buildReferenceSerializer(SerializationConfig prov,
		ReferenceType refType, BeanDescription beanDesc,
		TypeSerializer contentTypeSer, JsonSerializer<Object> contentValueSer) 
	{
	    // refType is a JavaType subtype, so it goes to findSerializer unchanged with the same prov
	    // and beanDesc; contentTypeSer and contentValueSer are not passed on.
	    return findSerializer(prov, refType, beanDesc);
	}
}
}
