package app.serialization.bean;

import app.serialization.bean.c_2;

import com.fasterxml.jackson.databind.j_2;
import com.fasterxml.jackson.databind.n_2;
import com.fasterxml.jackson.databind.z_2;

import y3.h_2;

/**
 * Property writer whose value is not read from the bean directly but
 * supplied by {@link #extractValue}.
 */
public abstract class ValueWritingPropertyWriter
    extends c_2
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
    protected static boolean needsInclusionCheck(e3.r_2.b_2 inclusion)
    {
        if (inclusion == null) return false;
        e3.r_2.a_2 valueToSuppress = inclusion.h();

        return (valueToSuppress != e3.r_2.a_2.ALWAYS) && (valueToSuppress != e3.r_2.a_2.USE_DEFAULTS);
    }

    /**
     * Returns Boolean.FALSE for null inclusion, null for ALWAYS, NON_NULL and USE_DEFAULTS, and
     * the shared empty-value marker otherwise.
     */
    protected static Object getSuppressionMarker(e3.r_2.b_2 inclusion)
    {
        if (inclusion == null) {
            return Boolean.FALSE;
        }
        e3.r_2.a_2 valueToSuppress = inclusion.h();
        
        if ((valueToSuppress != e3.r_2.a_2.ALWAYS)
                && (valueToSuppress != e3.r_2.a_2.NON_NULL)
                && (valueToSuppress != e3.r_2.a_2.USE_DEFAULTS)
                ) {
            // any other inclusion suppresses through the empty-value marker
            return c_2.w;
        }
        return null;
    }
    
    /*
    /**********************************************************************
    /* Constructing
    /**********************************************************************
     */

    protected ValueWritingPropertyWriter(t3.s_2 src,
    		f4.b_2 propDef, j_2 declaredType,
    		n_2<?> ser, h_2 typeSer, j_2 serType,
    		e3.r_2.b_2 inclusion,
            Class<?>[] includeInViews)
    {
        // Both inclusion helpers run before the super call because Java allows only static calls
        // in constructor arguments.
        super(src, src.O(), propDef, declaredType,
                ser, typeSer, serType,
        		needsInclusionCheck(inclusion),
        		getSuppressionMarker(inclusion),
                includeInViews);
    }
    
    /**
     * Subclasses return a copy of this writer whose output is unwrapped into the enclosing object
     * by the given unwrapper.
     */
    public abstract ValueWritingPropertyWriter unwrappingWriter(o3.m_2<?> unwrapper, t3.c_2 declType,
            t3.s_2 src, j_2 serType);

    /*
    /**********************************************************************
    /* Serialization methods
    /**********************************************************************
     */

    @Override
    public void A(Object bean, com.fasterxml.jackson.core.f_2 gen, z_2 prov)
        throws Exception
    {
        // The value comes from extractValue, not from a field or getter on the bean.
        final Object value = extractValue(bean, gen, prov);
        if (value == null) { // null is written only through a null serializer
            // With no null serializer the property is left out entirely, field name included.
            if (p != null) {
                gen.s0(f);
                p.i(null, gen, prov);
            }
            return;
        }

        n_2<Object> ser = o;
        if (ser == null) {
            // no fixed serializer: look one up for the runtime class
            final Class<?> cls = value.getClass();
            // Serializers are cached per runtime class; d resolves and records one on a miss.
            c4.k_2 map = r;
            ser = map.j(cls);
            if (ser == null) {
                ser = d(map, cls, prov);
            }
        }

        if (t != null) { // value to suppress set?
            // Identity check against the marker: it means "suppress empty", judged by the
            // serializer, rather than equality with a fixed value.
            if (w == t) {
                if (ser.g(prov, value)) {return  ; } 
            } else if (t.equals(value)) { return;}
        }

        // the value may be the bean itself
        if (value == bean) {
            // A value equal to the bean itself is handed to e, which may end the write here to
            // prevent infinite recursion.
            if (e(bean, gen, prov, ser)) {
                return;
            }
        }
        
        // The field name is written only after every suppression check, so a skipped property
        // leaves no dangling name.
        gen.s0(f);
        h_2 typeSer = q;
        if (typeSer == null) {
            ser.i(value, gen, prov);
        } else {
            // A type serializer adds polymorphic type information around the value.
            ser.j(value, gen, prov, typeSer);
        }
    }
    
    // same as A, but without writing the field name
    @Override
    public void z(Object bean, com.fasterxml.jackson.core.f_2 gen, z_2 prov)
    throws Exception
    {
    final Object value = extractValue(bean, gen, prov);
    // Without a field name, a missing value still needs a placeholder: the null serializer, or a
    // literal null.
    if (value == null) {
        n_2<Object> nullSer = p;
        if (nullSer != null) {
            nullSer.i(null, gen, prov);
        } else {
            gen.u0();
        }
        return;
    }

    n_2<Object> ser = o;
    if (ser == null) {
        // no fixed serializer: look one up for the runtime class
        final Class<?> cls = value.getClass();
        c4.k_2 map = r;
        ser = map.j(cls);
        if (ser == null) {
            ser = d(map, cls, prov);
        }
    }

    if (t != null) { // value to suppress set?
        if (w == t) {
            if (ser.g(prov, value)) {
            	// A suppressed value is still written through C, keeping a slot in positional
            	// output such as arrays.
            	C(bean, gen, prov);
            	return;
            }
        } else if (t.equals(value)) 
        {
        	C(bean, gen, prov);
        	 return;}
    }

    // the value may be the bean itself
    if (value == bean) {
        if (e(bean, gen, prov, ser)) {
            return;
        }
    }

    h_2 typeSer = q;
    if (typeSer == null) {
        ser.i(value, gen, prov);
    } else {
        ser.j(value, gen, prov, typeSer);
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
    		com.fasterxml.jackson.core.f_2 gen, z_2 prov)
        throws Exception;
}
