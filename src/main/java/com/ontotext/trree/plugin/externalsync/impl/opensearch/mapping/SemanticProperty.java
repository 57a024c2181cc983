/*
 * Lets the OpenSearch client read and write a mapping field of type semantic by holding that
 * field's settings as a raw JSON object. The deserializer reads the whole object into a new
 * instance. serialize writes the type first, then each setting in the object's iteration order.
 * modelId reads one setting back.
 */
package com.ontotext.trree.plugin.externalsync.impl.opensearch.mapping;

import jakarta.json.JsonObject;
import jakarta.json.stream.JsonGenerator;
import jakarta.json.stream.JsonParser;

import java.util.EnumSet;

import org.opensearch.client.json.JsonpDeserializer;
import org.opensearch.client.json.JsonpMapper;
import org.opensearch.client.opensearch._types.mapping.Property;
import org.opensearch.client.opensearch._types.mapping.PropertyVariant;

/**
 * The "semantic" field type of neural search, which the client has no class for. It keeps the
 * settings it was read from and writes them back with "type": "semantic". As a property it is of
 * the Text kind.
 */
public class SemanticProperty implements PropertyVariant {

    /**
     * Accepts only a JSON object; parser.getObject consumes the whole object, nested values
     * included.
     */
    public static final JsonpDeserializer<SemanticProperty> _DESERIALIZER = JsonpDeserializer.of(
            EnumSet.of(JsonParser.Event.START_OBJECT), (parser, mapper, event) -> new SemanticProperty(parser.getObject()));

    private final JsonObject settings;

    public SemanticProperty(JsonObject settings) {
        this.settings = settings;
    }

    public String modelId() {
        // Gives null when model_id is absent or when its value is not a JSON string.
        return settings.getString("model_id", null);
    }

    @Override
    public Property.Kind _propertyKind() {
        // Code that switches on the kind treats a semantic field as a Text field.
        return Property.Kind.Text;
    }

    @Override
    public void serialize(JsonGenerator generator, JsonpMapper mapper) {
        generator.writeStartObject();
        generator.write("type", "semantic");
        settings.forEach(generator::write);
        generator.writeEnd();
    }
}
