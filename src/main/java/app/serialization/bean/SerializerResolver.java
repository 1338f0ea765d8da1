package app.serialization.bean;

import com.fasterxml.jackson.databind.c_2;
import com.fasterxml.jackson.databind.j_2;
import com.fasterxml.jackson.databind.n_2;
import com.fasterxml.jackson.databind.x_2;

import y3.h_2;

/**
 * Interface for objects that look up serializers for Java types.
 */
public interface SerializerResolver
{
    /**
     * Each lookup either returns a serializer or null for none, and the build methods take
     * serializers already resolved for element, content or key.
     */
    public n_2<?> findSerializer(x_2 prov,
            j_2 javaType, c_2 beanDesc);

    /**
     * Element type serializer and element value serializer are separate arguments so the value
     * writer can be combined with either one.
     */
    public n_2<?> buildArraySerializer(x_2 prov, e4.a_2 type,
            c_2 beanDesc, h_2 elementTypeSer, n_2<Object> elementValueSer)
            ;

    public n_2<?> buildCollectionSerializer(x_2 prov, e4.e_2 type,
            c_2 beanDesc, h_2 elementTypeSer,
            n_2<Object> elementValueSer);

    /**
     * The value serializer follows the element pair here; implementations must keep this parameter
     * order when overriding.
     */
    public n_2<?> buildCollectionLikeSerializer(x_2 prov, e4.g_2 type,
            c_2 beanDesc, n_2<Object> elementValueSer,
            h_2 elementTypeSer, n_2<Object> valueSer);

    public n_2<?> buildMapSerializer(x_2 prov, e4.h_2 type,
            c_2 beanDesc, n_2<Object> keySerializer,
            h_2 elementTypeSer, n_2<Object> elementValueSer);

    public n_2<?> buildMapLikeSerializer(x_2 prov, e4.d_2 type,
            c_2 beanDesc, h_2 elementTypeSer,
            n_2<Object> elementValueSer);

    /**
     * Reference types carry a single content value, so only one type serializer and one value
     * serializer are passed.
     */
    public n_2<?> buildReferenceSerializer(x_2 prov, e4.j_2 refType,
            c_2 beanDesc, h_2 contentTypeSer,
            n_2<Object> contentValueSer);

/**
 * Base implementation: reference types fall back to {@link #findSerializer},
 * the other lookups find nothing.
 */
public static class StubSerializerResolver implements SerializerResolver
{
    @Override
	public n_2<?> findSerializer(x_2 prov, j_2 type,
		c_2 beanDesc)
	{
	    // This base lookup never returns normally; subclasses that rely on the reference fallback
	    // must override it.
	    throw null;
	}

    @Override
	public n_2<?> buildArraySerializer(x_2 prov,
		e4.a_2 type, c_2 beanDesc, h_2 contentTypeSerializer,
		n_2<Object> contentValueSerializer) 
	{
    return null;
	}

    @Override
	public n_2<?> buildCollectionSerializer(x_2 prov, e4.e_2 type,
		c_2 beanDesc, h_2 contentTypeSerializer,
		n_2<Object> contentValueSerializer)
	{
        return null;
	}

    @Override
	public n_2<?> buildCollectionLikeSerializer(x_2 prov, e4.g_2 type,
		c_2 beanDesc, n_2<Object> keySerializer,
		h_2 elementTypeSerializer, n_2<Object> elementValueSerializer) 
	{
	    return null;
	}
	
    @Override
	public n_2<?> buildMapSerializer(x_2 prov, e4.h_2 type,
		c_2 beanDesc, n_2<Object> keySerializer,
		h_2 elementTypeSerializer,
		n_2<Object> elementValueSerializer)
	{
	    return null;
	}
	
    @Override
	public n_2<?> buildMapLikeSerializer(x_2 prov,
		e4.d_2 type, c_2 beanDesc,
		h_2 elementTypeSerializer,
		n_2<Object> elementValueSerializer) 
	{
	    return null;
	}
	
    @Override
	public n_2<?> buildReferenceSerializer(x_2 prov,
		e4.j_2 refType, c_2 beanDesc,
		h_2 contentTypeSer, n_2<Object> contentValueSer) 
	{
	    // Reference types delegate to the general lookup with the reference type itself, so they
	    // throw here unless findSerializer is overridden.
	    return findSerializer(prov, refType, beanDesc);
	}
}
}
