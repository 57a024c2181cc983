/*
 * Checks OpensearchUtil by building real mappings and search requests and comparing their JSON
 * text, so the expected strings also pin down key order and number formats. Search requests go
 * through two helpers: search wraps the arguments in a MasterResultIterator with a minimal
 * connection, and request builds against index idx with FIELDS as the field lookup. MINI_LM is a
 * real local model, so vector tests check the length of its output rather than its values.
 */
package org.opensearch.client.opensearch._types.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ontotext.trree.plugin.externalsync.SearchOptions;
import com.ontotext.trree.plugin.externalsync.api.ConnectorServerException;
import com.ontotext.trree.plugin.externalsync.api.ConnectorUserException;
import com.ontotext.trree.plugin.externalsync.impl.embedding.VectorBuilder;
import com.ontotext.trree.plugin.externalsync.impl.opensearch.util.GraphDBPropertyWrapper;
import com.ontotext.trree.plugin.externalsync.iterators.master.MasterResultIterator;
import com.ontotext.trree.plugin.externalsync.util.StatisticsUtil;
import com.ontotext.trree.sdk.Entities;
import com.ontotext.trree.sdk.PluginConnection;

import dev.langchain4j.model.embedding.onnx.allminilml6v2.AllMiniLmL6V2EmbeddingModel;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.rdf4j.model.util.Values;
import org.junit.jupiter.api.Test;
import org.opensearch.client.json.jackson.JacksonJsonpMapper;
import org.opensearch.client.opensearch._types.ErrorResponse;
import org.opensearch.client.opensearch._types.OpenSearchException;
import org.opensearch.client.opensearch.core.BulkResponse;

class OpensearchUtilTest {

    /**
     * Loaded once for the class; its vectors have 384 values, which similaritySearch and
     * fieldMappings rely on.
     */
    private static final VectorBuilder MINI_LM = new VectorBuilder(new AllMiniLmL6V2EmbeddingModel());

    /**
     * name is plain text, embedding is a knn_vector whose dimension comes from MINI_LM, and
     * summary is semantic with model id m1.
     */
    private static final Map<String, Property> FIELDS = Map.of(
            "name", OpensearchUtil.buildProperty("text", false, true, false, null, null, null, Map.of()),
            "embedding", OpensearchUtil.buildProperty("knn_vector", false, true, false, null, null, MINI_LM, Map.of()),
            "summary", OpensearchUtil.buildProperty("semantic", false, true, false, null, null, null,
                    Map.of("model_id", "m1")));

    /**
     * The repository is the key under which vector queries are counted. Entity id n maps to an IRI
     * ending in n, as the post filter for subject 7 shows.
     */
    private static MasterResultIterator search(String repository, SearchOptions options, String query,
                                               String similarity, boolean snippets, boolean trackTotalHits,
                                               long subject) {
        Entities entities = id -> Values.iri("http://example.com/" + id);
        PluginConnection connection = new PluginConnection() {
            public String getRepository() {
                return repository;
            }

            public Entities getEntities() {
                return entities;
            }
        };
        return new MasterResultIterator(connection, options, query, similarity, snippets, trackTotalHits, subject);
    }

    /**
     * vectorBuilder may be null, which the error cases use; FIELDS keeps the model its properties
     * were built with.
     */
    private static String request(VectorBuilder vectorBuilder, MasterResultIterator search) {
        return OpensearchUtil.toString(OpensearchUtil.searchBuilderWithCustomParameters("idx", vectorBuilder, search,
                FIELDS::get).build());
    }

    /**
     * The short form: repository r, default options, no snippets, no hit tracking and no subject
     * filter.
     */
    private static String request(String query, String similarity) {
        return request(MINI_LM, search("r", new SearchOptions(), query, similarity, false, false, 0));
    }

    @Test
    void textSearchRequest() {
        SearchOptions options = new SearchOptions();
        options.snippetSize = 50;
        // snippetSize 50 gives fragment_size 50 with the default em tags, subject 7 gives an ids
        // post filter on its IRI, the query is trimmed to graph, and trackTotalHits gives
        // track_total_hits true; _source is always false.
        assertEquals("{\"_source\":false,\"highlight\":{\"fragment_size\":50,\"post_tags\":[\"</em>\"],"
                        + "\"pre_tags\":[\"<em>\"],\"fields\":{\"*\":{}}},\"post_filter\":{\"ids\":{\"values\":"
                        + "[\"http://example.com/7\"]}},\"query\":{\"query_string\":{\"query\":\"graph\"}},"
                        + "\"track_total_hits\":true}",
                request(null, search("r", options, " graph ", null, true, true, 7)));
        // An empty query with no similarity query matches all documents.
        assertEquals("{\"_source\":false,\"query\":{\"match_all\":{}}}", request("", null));
    }

    @Test
    void rawJsonRequestBody() {
        SearchOptions options = new SearchOptions();
        // A query that starts with a brace is read as a whole request body; with snippets on, the
        // nested query inside bool must gets an inner-hits highlight.
        String json = request(null, search("r", options, "{\"size\": 5, \"from\": 10, \"query\": {\"bool\": {\"must\":"
                + " [{\"nested\": {\"path\": \"p\", \"query\": {\"term\": {\"p.a\": \"x\"}}}}]}}}", null, true, false, 7));
        // size 5 and from 10 move into the options and are left out of the request.
        assertEquals(5, options.limit);
        assertEquals(10, options.offset);
        assertFalse(json.contains("\"size\"") || json.contains("\"from\""), json);
        assertTrue(json.contains("{\"nested\":{\"inner_hits\":{\"highlight\":{\"post_tags\""), json);
        assertTrue(json.contains("\"ids\""), json);

        // the body's own post filter, hit tracking and inner-hits highlight stay as they are
        json = request(null, search("r", new SearchOptions(), "{\"post_filter\": {\"term\": {\"a\": \"b\"}},"
                + " \"track_total_hits\": false, \"query\": {\"nested\": {\"path\": \"p\", \"query\": {\"match_all\":"
                + " {}}, \"inner_hits\": {\"highlight\": {\"fields\": {\"p.a\": {}}}}}}}", null, true, true, 7));
        // The term query comes back in its long form, with b under value.
        assertTrue(json.contains("\"post_filter\":{\"term\":{\"a\":{\"value\":\"b\"}}}"), json);
        // false from the body wins over trackTotalHits true.
        assertTrue(json.contains("\"track_total_hits\":false"), json);
        assertTrue(json.contains("\"inner_hits\":{\"highlight\":{\"fields\":{\"p.a\":{}}}}"), json);
        // Because the body has its own post filter, no ids filter is added for subject 7.
        assertFalse(json.contains("\"ids\""), json);
    }

    @Test
    void similaritySearch() {
        // The part before the colon names the field and the rest is the query text; a semantic
        // field gives a neural query with its model id and k 10.
        assertEquals("{\"_source\":false,\"query\":{\"neural\":{\"summary\":{\"k\":10,\"model_id\":\"m1\","
                + "\"query_text\":\"graph data\"}}}}", request(null, "summary:graph data"));
        String json = request(null, "embedding:graph data");
        // Counts the values inside the first brackets, which hold the vector, since the vector is
        // the first array in this request.
        assertEquals(384, json.substring(json.indexOf('[') + 1, json.indexOf(']')).split(",").length);
        assertTrue(json.matches(".*\"query\":\\{\"knn\":\\{\"embedding\":\\{\"k\":10,\"vector\":\\[.*"), json);
        // A text query and a similarity query together become two should clauses of one bool.
        assertTrue(request("graph", "summary:data").contains("\"query\":{\"bool\":{\"should\":[{\"query_string\":"
                + "{\"query\":\"graph\"}},{\"neural\":"), "text and vector query in one bool should");
        // a neural query of a raw body without a model id is computed locally
        assertTrue(request("{\"query\": {\"neural\": {\"embedding\": {\"query_text\": \"graph\"}}}}", null)
                .contains("\"query\":{\"knn\":{\"embedding\":{\"k\":10,\"vector\":["));
        // a body without a query takes the vector query alone
        assertEquals("{\"_source\":false,\"query\":{\"neural\":{\"summary\":{\"k\":10,\"model_id\":\"m1\","
                + "\"query_text\":\"graph\"}}}}", request("{\"size\": 5}", "summary:graph"));

        // A similarity query without a field prefix fails.
        assertThrows(ConnectorUserException.class, () -> request(null, "graph data"));
        // A plain text field cannot take a similarity query.
        assertThrows(ConnectorUserException.class, () -> request(null, "name:graph data"));
        // embedding was mapped with MINI_LM, yet a request built with no VectorBuilder still
        // fails, so the local vector comes from the request's own builder.
        assertThrows(ConnectorUserException.class,
                () -> request(null, search("r", new SearchOptions(), null, "embedding:graph", false, false, 0)));
    }

    @Test
    void vectorQueryStatistics() {
        String knn = "{\"knn\": {\"embedding\": {\"vector\": [1, 2], \"k\": 2}}}";
        request(null, search("stats", new SearchOptions(), "{\"query\": {\"bool\": {\"should\": [" + knn
                + "], \"must\": [" + knn + "]}}}", null, false, false, 0));
        // Each knn clause counts once, so should and must give 2, recorded under
        // opensearch-connector for repository stats; the repository name keeps other tests from
        // adding to this count.
        assertEquals(2, StatisticsUtil.vectorQueryCount("stats", "opensearch-connector"));
    }

    private static String mapped(String type, Map<String, ?> settings) {
        // Every mapping built this way comes out with store false and index true, except
        // knn_vector, which writes neither.
        return OpensearchUtil.toString(OpensearchUtil.buildProperty(type, false, true, false, null, null, MINI_LM, settings));
    }

    @Test
    void fieldMappings() {
        // Settings appear in the client's own order, not in the order of the unordered input map.
        assertEquals("{\"type\":\"keyword\",\"ignore_above\":20,\"copy_to\":[\"all\",\"other\"],\"store\":false,"
                + "\"index\":true,\"index_options\":\"docs\"}", mapped("keyword", Map.of("copy_to", List.of("all", "other"),
                "ignore_above", 20, "index_options", "docs")));
        assertEquals("{\"type\":\"text\",\"store\":false,\"index\":true,\"index_options\":\"offsets\","
                + "\"index_prefixes\":{\"max_chars\":4,\"min_chars\":2}}", mapped("text",
                Map.of("index_prefixes", Map.of("min_chars", 2, "max_chars", 4), "index_options", "offsets")));
        // The integer 100 is written as the double 100.0.
        assertEquals("{\"type\":\"scaled_float\",\"store\":false,\"index\":true,\"scaling_factor\":100.0}",
                mapped("scaled_float", Map.of("scaling_factor", 100)));
        // No dimension is given, so it comes from the model: 384.
        assertEquals(384, FIELDS.get("embedding").knnVector().dimension());
        assertEquals("{\"type\":\"knn_vector\",\"dimension\":3,\"method\":{\"name\":\"hnsw\",\"parameters\":"
                + "{\"m\":16}}}", mapped("knn_vector", Map.of("dimension", 3, "method",
                Map.of("name", "hnsw", "parameters", Map.of("m", 16)))));
        // A model id is refused on a knn_vector field.
        assertThrows(IllegalArgumentException.class, () -> OpensearchUtil.buildProperty("knn_vector", false, true,
                false, null, null, MINI_LM, Map.of("model_id", "m1")));
        assertEquals("{\"type\":\"semantic\",\"model_id\":\"m1\"}", OpensearchUtil.toString(FIELDS.get("summary")));
        // A container type built with the short form is a GraphDBPropertyWrapper, even with null
        // for both other arguments.
        assertInstanceOf(GraphDBPropertyWrapper.class, OpensearchUtil.buildProperty("nested", null, null));
    }

    @Test
    void mutableMappingCopy() {
        // Read from JSON, n is an ordinary nested property of the client and not a wrapper.
        TypeMapping mapping = OpensearchUtil.mappingFromJson(
                "{\"properties\":{\"n\":{\"type\":\"nested\",\"properties\":{\"a\":{\"type\":\"keyword\"}}}}}");
        Property wrapper = OpensearchUtil.buildProperty("object", null, new HashMap<>());
        Map<String, Property> source = new HashMap<>(mapping.properties());
        source.put("w", wrapper);
        Map<String, Property> copy = new HashMap<>();
        // The copy turns n into a wrapper holding its child a, and keeps the existing wrapper w as
        // the same object.
        OpensearchUtil.addMutableProperties(source, copy);
        GraphDBPropertyWrapper nested = assertInstanceOf(GraphDBPropertyWrapper.class, copy.get("n"));
        assertTrue(nested.properties().get("a").isKeyword());
        assertSame(wrapper, copy.get("w"));
        // a child added to the copy shows in the nested field
        nested.properties().put("b", OpensearchUtil.buildProperty("long", null, null));
        assertEquals("{\"type\":\"nested\",\"properties\":{\"a\":{\"type\":\"keyword\"},\"b\":{\"type\":\"long\"}}}",
                OpensearchUtil.toString(nested));
    }

    @Test
    void jsonInAndOut() {
        String mapping = "{\"properties\":{\"a\":{\"type\":\"keyword\"},\"b\":{\"type\":\"long\"}}}";
        // A mapping that is read and written again gives the same text.
        assertEquals(mapping, OpensearchUtil.toString(OpensearchUtil.mappingFromJson(mapping)));
        // Settings can be read from any character sequence, here a StringBuilder.
        assertEquals(2, OpensearchUtil.settingsFromJson(new StringBuilder("{\"number_of_shards\": 2}"))
                .numberOfShards());
    }

    @Test
    void errorReports() {
        OpenSearchException withCause = new OpenSearchException(ErrorResponse.of(r -> r.status(400).error(e -> e
                .type("t").reason("top").rootCause(c -> c.type("c").reason("first")).rootCause(c -> c.type("c")
                        .reason("second")))));
        // The message takes the reason of the first root cause, not the top reason, after the
        // given prefix and a colon.
        assertEquals("Indexing failed: first", assertThrows(ConnectorServerException.class,
                () -> OpensearchUtil.handleOpenSearchException("Indexing failed", withCause)).getMessage());
        // Any other exception contributes its own message.
        assertEquals("Indexing failed: down", assertThrows(ConnectorServerException.class,
                () -> OpensearchUtil.handleOpenSearchException("Indexing failed", new IllegalStateException("down")))
                .getMessage());

        JacksonJsonpMapper mapper = new JacksonJsonpMapper();
        BulkResponse bulk = BulkResponse._DESERIALIZER.deserialize(mapper.jsonProvider().createParser(new StringReader(
                "{\"took\":1,\"errors\":true,\"items\":[{\"index\":{\"_index\":\"i\",\"_id\":\"1\",\"status\":201}},"
                        + "{\"index\":{\"_index\":\"i\",\"_id\":\"2\",\"status\":400,\"error\":{\"type\":\"x\","
                        + "\"reason\":\"bad\"}}}]}")), mapper);
        // Item 0 succeeded with status 201 and item 1 failed with status 400.
        String message = OpensearchUtil.buildFailureMessage(bulk);
        // Only failed items are listed, each by its position in the response, so item 0 does not
        // appear.
        assertTrue(message.startsWith("failure in bulk execution:\n[1]: index [i], type [Index], id [2], message ["),
                message);
        assertFalse(message.contains("[0]"), message);
    }
}
