/*
 * ObjectMapper subclass whose copy() returns its own type, so copies can still be used as
 * ConfigurableObjectMapper. The no-argument constructor builds a plain JsonFactory, and the copy
 * constructor hands the source to Jackson's own copying constructor.
 */
package app.json;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.cfg.PackageVersion;

/**
 * Subclass of {@link ObjectMapper} that supports {@link #copy}.
 */
public class ConfigurableObjectMapper extends ObjectMapper {
    public ConfigurableObjectMapper() {
        this(new JsonFactory());
    }

    /**
     * Copy-constructor used by {@link #copy}.
     */
    protected ConfigurableObjectMapper(ConfigurableObjectMapper src) {
        super(src);
    }

    @Override
    public ConfigurableObjectMapper copy() {
        // Jackson's check throws IllegalStateException when the runtime class is not exactly this
        // one, so any further subclass must override copy as well.
        _checkInvalidCopy(ConfigurableObjectMapper.class);
        return new ConfigurableObjectMapper(this);
    }

    /*
    /**********************************************************************
    /* Life cycle
    /**********************************************************************
     */

    public ConfigurableObjectMapper(JsonFactory jf) {
        super(jf);
    }

    /*
    /**********************************************************************
    /* Accessors
    /**********************************************************************
     */

    @Override
    public JsonFactory getFactory() {
        return _jsonFactory;
    }

    @Override
    public Version version() {
        // Reports the Jackson databind package version.
        return PackageVersion.VERSION;
    }
}
