/*
 * A Property subclass that holds its child map by reference, so later puts into that map are seen
 * through properties().
 */
package com.ontotext.trree.plugin.externalsync.impl.opensearch.util;

import java.util.Map;

import org.opensearch.client.opensearch._types.mapping.Property;
import org.opensearch.client.opensearch._types.mapping.PropertyVariant;

/**
 * A container property (nested, object or geo_point) that keeps the mutable map of its children,
 * so that children can be added to it after it is built.
 */
public class GraphDBPropertyWrapper extends Property {

    private final Map<String, Property> properties;

    public GraphDBPropertyWrapper(PropertyVariant value, Map<String, Property> properties) {
        // The variant carries the container type; the map passed here is the very one properties()
        // returns, not a copy.
        super(value);
        this.properties = properties;
    }

    public Map<String, Property> properties() {
        return properties;
    }
}
