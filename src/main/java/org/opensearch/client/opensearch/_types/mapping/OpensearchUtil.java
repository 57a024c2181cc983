/*
 * Static helpers that turn connector settings into OpenSearch client objects and back. The main
 * path builds a search request from a master result iterator: it takes plain query text or a JSON
 * body, adds snippet highlighting, and adds an optional kNN or neural query from a field:text
 * similarity string. It then adds a subject id post filter and hit tracking, and records
 * vector-query use in statistics. Mapping helpers build typed field properties from a type name
 * plus a map of native settings. Nested, object and geo-point containers are wrapped together with
 * their child maps, so a mapping tree can later be copied into mutable form. Other helpers convert
 * settings and mappings to and from JSON and turn error responses into connector exceptions.
 */
package org.opensearch.client.opensearch._types.mapping;

import com.ontotext.graphdb.Config;
import com.ontotext.trree.plugin.externalsync.SearchOptions;
import com.ontotext.trree.plugin.externalsync.api.ConnectorServerException;
import com.ontotext.trree.plugin.externalsync.api.ConnectorUserException;
import com.ontotext.trree.plugin.externalsync.impl.embedding.EmbeddingModelUtil;
import com.ontotext.trree.plugin.externalsync.impl.embedding.VectorBuilder;
import com.ontotext.trree.plugin.externalsync.impl.opensearch.mapping.SemanticProperty;
import com.ontotext.trree.plugin.externalsync.impl.opensearch.util.GraphDBPropertyWrapper;
import com.ontotext.trree.plugin.externalsync.impl.opensearch.util.GraphDBSearchRequestBuilder;
import com.ontotext.trree.plugin.externalsync.iterators.master.MasterResultIterator;
import com.ontotext.trree.plugin.externalsync.util.EntitiesUtil;
import com.ontotext.trree.plugin.externalsync.util.StatisticsUtil;
import com.ontotext.trree.sdk.PluginConnection;

import dev.langchain4j.data.embedding.Embedding;

import jakarta.json.Json;
import jakarta.json.stream.JsonGenerator;
import jakarta.json.stream.JsonParser;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nullable;

import org.opensearch.client.json.JsonpSerializable;
import org.opensearch.client.json.jackson.JacksonJsonProvider;
import org.opensearch.client.json.jackson.JacksonJsonpMapper;
import org.opensearch.client.opensearch._types.ErrorCause;
import org.opensearch.client.opensearch._types.OpenSearchException;
import org.opensearch.client.opensearch._types.query_dsl.BoolQuery;
import org.opensearch.client.opensearch._types.query_dsl.IdsQuery;
import org.opensearch.client.opensearch._types.query_dsl.KnnQuery;
import org.opensearch.client.opensearch._types.query_dsl.NeuralQuery;
import org.opensearch.client.opensearch._types.query_dsl.Query;
import org.opensearch.client.opensearch._types.query_dsl.QueryBuilders;
import org.opensearch.client.opensearch._types.query_dsl.QueryHighlighter;
import org.opensearch.client.opensearch.core.BulkResponse;
import org.opensearch.client.opensearch.core.SearchRequest;
import org.opensearch.client.opensearch.core.bulk.BulkResponseItem;
import org.opensearch.client.opensearch.core.search.Highlight;
import org.opensearch.client.opensearch.core.search.HighlightField;
import org.opensearch.client.opensearch.core.search.InnerHits;
import org.opensearch.client.opensearch.core.search.SourceConfig;
import org.opensearch.client.opensearch.core.search.TrackHits;
import org.opensearch.client.opensearch.indices.IndexSettings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpensearchUtil {


    private static final Logger logger = LoggerFactory.getLogger(OpensearchUtil.class);
    /**
     * Maps each mapping type name, as written in JSON (for example "keyword" or "text"), to its
     * kind. It is filled once in the static block and afterwards only read, by buildProperty.
     * Because "semantic" also points to Text, buildProperty has to look at the original type
     * string to tell those two apart.
     */
    private static final Map<String, Property.Kind> PROPERTY_KIND_MAP = new HashMap<>();
    /**
     * Keys looked up in the native settings map. Each one matches the JSON name of a mapping
     * parameter, and a key missing from the map reads as null.
     */
    private static final String COERCE = "coerce";
    private static final String COPY_TO = "copy_to";
    private static final String DOC_VALUES = "doc_values";
    private static final String EAGER_GLOBAL_ORDINALS = "eager_global_ordinals";
    private static final String ENABLED = "enabled";
    private static final String IGNORE_ABOVE = "ignore_above";
    private static final String IGNORE_MALFORMED = "ignore_malformed";
    private static final String INDEX_OPTIONS = "index_options";
    private static final String INDEX_PHRASES = "index_phrases";
    private static final String INDEX_PREFIXES = "index_prefixes";
    private static final String META = "meta";
    private static final String NORMALIZER = "normalizer";
    private static final String NORMS = "norms";
    private static final String POSITION_INCREMENT_GAP = "position_increment_gap";
    private static final String SEARCH_ANALYZER = "search_analyzer";
    private static final String SIMILARITY = "similarity";
    /**
     * Label handed to the vector query recorder each time a kNN or neural query is counted.
     */
    private static final String OPENSEARCH_CONNECTOR_NAME = "opensearch-connector";
    /**
     * Result count k used for every kNN and neural query built here. It is read once when the
     * class loads, with 10 given as the default to the configuration lookup.
     */
    public static final int DEFAULT_KNN_K = Config.getPropertyAsInt("graphdb.opensearch.connector.knn_k", 10);

    static {
        // Keyed by jsonValue so that type strings coming from connector settings can be looked up
        // directly.
        for (Property.Kind type : Property.Kind.values()) {
            PROPERTY_KIND_MAP.put(type.jsonValue(), type);
        }
        // Semantic type is special. It is stored as Text under the hood.
        PROPERTY_KIND_MAP.put("semantic", Property.Kind.Text);
    }

    private OpensearchUtil() {
        // statics only
    }


    /**
     * Builds the request in a fixed order: highlight, main query, optional vector query,
     * statistics, source, post filter and hit tracking. A JSON body may move its size and from
     * into the iterator's search options. If the body sets its own post_filter or
     * track_total_hits, the iterator's values for those are not applied. The builder is returned
     * unbuilt.
     */
    public static SearchRequest.Builder searchBuilderWithCustomParameters(String indexName,
                                                                          VectorBuilder vectorBuilder,
                                                                          final MasterResultIterator mri,
                                                                          Function<String, Property> propertyResolver) {

        // Constructed with the vector builder, which may be null. This one instance collects every
        // later setting and is the object returned.
        GraphDBSearchRequestBuilder searchBuilder = new GraphDBSearchRequestBuilder(vectorBuilder);

        // always set the index as the given one
        searchBuilder.index(indexName);

        // Stays null unless snippets are requested. It also decides later whether a JSON query is
        // read again through a highlighter.
        Highlight highlight = null;

        // Both flags start true. Only a JSON body that sets post_filter or track_total_hits itself
        // clears them, so the body's own values are kept.
        boolean useSubjectFilter = true;
        boolean useMriTrackHits = true;

        // This search options object belongs to the iterator. Limit and offset taken from a JSON
        // body are written into it below, as strings.
        final SearchOptions searchOptions = mri.getSearchOptions();

        // if snippets are requested lets add a highlight by parsing the attributes
        if (mri.isSnippets()) {
            // Built before the query is parsed, because the JSON branch needs to know whether
            // highlighting is on.
            highlight = buildHighlight(searchOptions);
            searchBuilder.highlight(highlight);
        }

        // first, lets check if we have a query string or a query options
        Query query;
        String queryString = mri.getQueryString();
        // Null and empty strings both lead to match_all. A whitespace-only string is not empty, so
        // it is trimmed to "" and sent as a query_string query with empty text.
        if (queryString != null && !queryString.isEmpty()) {
            // trim white space
            queryString = queryString.trim();
            // A leading brace after trimming marks a full search body in JSON. Anything else is
            // treated as query_string syntax, so "title:apple AND red" is passed through
            // unchanged.
            if (queryString.startsWith("{")) {
                // withJson loads the whole body into the shared builder. The build() here only
                // gives a snapshot, used to read back what the body set.
                SearchRequest parsedRequest = searchBuilder.withJson(new StringReader(queryString)).build();
                // lets check whether the request already defines the subject filter and hit tracking,
                // as otherwise the plugin sets them later
                useSubjectFilter = parsedRequest.postFilter() == null;
                useMriTrackHits = parsedRequest.trackTotalHits() == null;
                // extract the limit and offset from the parsed request, if they are set
                Integer size = parsedRequest.size();
                if (size != null) {
                    searchOptions.setLimit(size.toString());
                }
                Integer offset = parsedRequest.from();
                if (offset != null) {
                    searchOptions.setOffset(offset.toString());
                }
                // Cleared after copying, so the request itself carries no size or from and paging
                // comes from the search options alone.
                searchBuilder.size(null);
                searchBuilder.from(null);

                // With snippets on and no nested inner-hits highlight in the body, the query is
                // parsed again from the full JSON text by a highlighter built from the same
                // highlight settings. hasNestedHighlighter returns true for a null query, so a
                // body with no query skips this branch and query stays null.
                if (highlight != null && !hasNestedHighlighter(parsedRequest.query())) {
                    QueryHighlighter highlighter = new QueryHighlighter(highlight);
                    query = highlighter.withJson(queryString);
                } else {
                    query = parsedRequest.query();
                }
            } else {
                // Plain text is sent as a query_string query, so its field prefixes and boolean
                // operators are interpreted by the server.
                query = QueryBuilders.queryString().query(queryString).build().toQuery();
            }
        } else {
            // match_all keeps every document. It is replaced outright, not combined, if a vector
            // query is added below.
            query = QueryBuilders.matchAll().build().toQuery();
        }

        // Set now and possibly replaced below. The statistics step reads whatever query is in the
        // builder after that.
        searchBuilder.query(query);

        final String similarityQueryString = mri.getSimilarityQueryString();
        if (similarityQueryString != null && !similarityQueryString.isEmpty()) {

            // the similarity query string format is <field>:<text>
            String[] similarityQueryParts = similarityQueryString.trim().split(":", 2);
            // A string with no colon gives one part and the error below. "field:" gives two parts
            // with empty text, which passes this check.
            if (similarityQueryParts.length != 2) {
                // a valid parseable similarity query must be passed
                throw new ConnectorUserException("Invalid similarity query format. Expected format: <field>:<text>");
            }

            // The resolver may return null. An unknown field then skips the type check and goes to
            // the client-side embedding path with the raw field name.
            final Property field = propertyResolver.apply(similarityQueryParts[0]);
            String modelId = null;
            if (field != null) {
                // Only semantic and vector fields can carry a model id. Any other resolved type is
                // rejected before a query is built, while either accepted type may still return a
                // null model id, which leads to client-side embedding.
                if (field._get() instanceof SemanticProperty semanticProperty) {
                    modelId = semanticProperty.modelId();
                } else if (field._get() instanceof KnnVectorProperty knnVectorProperty) {
                    modelId = knnVectorProperty.modelId();
                } else {
                    throw new ConnectorUserException("Field '" + similarityQueryParts[0] +
                            "' must be of type 'vector' or 'semantic' in order to be used for vector search.");
                }
            }

            Query vectorQuery;
            // With a model id, the server embeds the text through a neural query. Without one, the
            // text is embedded here and sent as a raw vector in a kNN query. Both ask for
            // DEFAULT_KNN_K neighbours.
            if (modelId != null) {
                NeuralQuery neuralQuery = new NeuralQuery.Builder()
                        .field(similarityQueryParts[0])
                        .queryText(similarityQueryParts[1])
                        .modelId(modelId)
                        .k(DEFAULT_KNN_K)
                        .build();
                vectorQuery = Query.of(k -> k.neural(neuralQuery));
            } else {
                // Reached only for a field without a model id. The vector builder is checked here,
                // before it is used to embed the text.
                if (vectorBuilder == null) {
                    EmbeddingModelUtil.throwNoProvidedEmbeddingModelImplementation();
                }

                // The embedding is passed to the kNN builder as a list, and its length must match
                // the field's dimension. A vector field built without a dimension setting takes
                // its dimension from a vector builder (see the KnnVector case in buildProperty).
                Embedding embedding = vectorBuilder.embeddingFromText(similarityQueryParts[1]);
                KnnQuery knnQuery = new KnnQuery.Builder()
                        .k(DEFAULT_KNN_K)
                        .field(similarityQueryParts[0])
                        .vector(embedding.vectorAsList())
                        .build();
                vectorQuery = Query.of(k -> k.knn(knnQuery));
            }

            // if the vector query is present, we need to combine it with the actual query; a JSON
            // body without a query leaves it null, and the vector query then stands alone
            if (query == null || query._kind() == Query.Kind.MatchAll) {
                searchBuilder.query(vectorQuery);
            } else {
                // A bool query holding only should clauses needs at least one clause to match.
                // Hits therefore come from either the text query or the vector query, and the
                // scores are added where both match.
                searchBuilder.query(Query.of(q -> q.bool(b -> b.should(query, vectorQuery))));
            }
        }
        // make sure if hybrid search query with knn or neural sub-queries is used, the vector query statistics are updated
        incrementVectorQueryStatistics(searchBuilder.build().query(), mri.getPluginConnection());

        // but ignore all the source
        searchBuilder.source(new SourceConfig.Builder().fetch(false).build());

        // now lets add the subject post filter
        if (useSubjectFilter) {
            // Skipped when the JSON body brought its own post_filter, which this call would
            // otherwise replace.
            setSubjectFilter(searchBuilder, mri);
        }

        // set whether total hits count should be tracked if necessary
        if (mri.isTrackTotalHits() && useMriTrackHits) {
            searchBuilder.trackTotalHits(new TrackHits.Builder().enabled(true).build());
        }

        return searchBuilder;
    }

    /**
     * Records one use of the connector for each match it finds: a kNN or neural query at the top
     * level, and each bool clause list (should, must, filter, must_not) that directly holds one.
     * The same checks run again on a nested query's inner query. A bool with vector queries in
     * both should and must records twice, and a bool inside a bool is not examined.
     */
    private static void incrementVectorQueryStatistics(@Nullable Query query, PluginConnection pluginConnection) {
        // A null recorder means there is nothing to record for this repository, so the query is
        // not inspected at all.
        Consumer<String> vectorQueryRecorder = StatisticsUtil.vectorQueryRecorderFor(pluginConnection.getRepository());
        if (vectorQueryRecorder == null || query == null) {
            // nothing to record
            return;
        }

        if (query.isKnn() || query.isNeural()) {
            vectorQueryRecorder.accept(OPENSEARCH_CONNECTOR_NAME);
        }
        // Check if bool query is a wrapper around knn/neural queries
        if (query.isBool()) {
            BoolQuery boolQuery = query.bool();
            if (boolQuery.should().stream().anyMatch(q ->
                    q.isNeural() || q.isKnn())) {
                vectorQueryRecorder.accept(OPENSEARCH_CONNECTOR_NAME);
            }
            if (boolQuery.must().stream().anyMatch(q ->
                    q.isNeural() || q.isKnn())) {
                vectorQueryRecorder.accept(OPENSEARCH_CONNECTOR_NAME);
            }
            if (boolQuery.filter().stream().anyMatch(q ->
                    q.isNeural() || q.isKnn())) {
                vectorQueryRecorder.accept(OPENSEARCH_CONNECTOR_NAME);
            }
            if (boolQuery.mustNot().stream().anyMatch(q ->
                    q.isNeural() || q.isKnn())) {
                vectorQueryRecorder.accept(OPENSEARCH_CONNECTOR_NAME);
            }
        }
        // Check if nested query is a wrapper around knn/neural queries
        if (query.isNested()) {
            // The recursion follows chains of nested queries. The null check at the top of the
            // method also ends it when a nested query has no inner query.
            incrementVectorQueryStatistics(query.nested().query(), pluginConnection);
        }
    }

    /**
     * Reads the settings through their toString form, so any object whose string form is a JSON
     * index settings body works, for example a plain string. A new mapper is created on each call.
     */
    public static IndexSettings settingsFromJson(final Object settings) {
        JacksonJsonpMapper mapper = new JacksonJsonpMapper();
        return IndexSettings._DESERIALIZER.deserialize(mapper.jsonProvider().createParser(new StringReader(settings.toString())), mapper);
    }

    /**
     * Writes any client object as JSON text through a Jackson-backed generator into an in-memory
     * writer.
     */
    public static String toString(JsonpSerializable mappings) {
        JacksonJsonpMapper mapper = new JacksonJsonpMapper();
        JacksonJsonProvider provider = new JacksonJsonProvider();
        StringWriter string = new StringWriter();
        JsonGenerator generator = provider.createGenerator(string);
        mappings.serialize(generator, mapper);
        // Closing flushes the generator's buffer into the writer. Reading the writer before this
        // could give incomplete JSON.
        generator.close();
        return string.toString();
    }

    /**
     * Parses a JSON mapping body, such as {"properties": {...}}, into a TypeMapping. It is the
     * reverse of toString for mappings.
     */
    public static TypeMapping mappingFromJson(String mapping) {
        JacksonJsonpMapper mapper = new JacksonJsonpMapper();
        return TypeMapping._DESERIALIZER.deserialize(mapper.jsonProvider().createParser(new StringReader(mapping)), mapper);
    }

    /**
     * Never returns normally: every path ends in the throw at the bottom. The type parameter lets
     * a caller write return handleOpenSearchException(...) in a method of any return type.
     */
    public static <T> T handleOpenSearchException(String message, Exception exception) {
        String specificMessage = null;
        // Only server error responses are searched for a root cause list. Any other exception goes
        // straight to its own message.
        if (exception instanceof OpenSearchException) {
            // Over protect - make sure data is present in ES response
            try {
                OpenSearchException openSearchException = (OpenSearchException) exception;
                List<ErrorCause> rootCause = openSearchException.response().error().rootCause();
                if (rootCause != null && !rootCause.isEmpty()) {
                    specificMessage = rootCause.get(0).reason();
                }
            } catch (Exception e) {
                logger.error("Could not parse error response from ES due to: ", e);
            }
        }
        if (specificMessage == null) {
            specificMessage = exception.getMessage();
        }
        // Example: message "Could not create index" with a first root cause reason "bad mapping"
        // gives "Could not create index: bad mapping". Later root causes are not included.
        throw new ConnectorServerException(message + ": " + specificMessage, exception);
    }

    /**
     * Lists only the items that carry an error, each tagged with its position in the bulk request,
     * for example "[2]: index [books], type [<operation>], id [b7], message [...]". When no item
     * failed, the result is just the header line.
     */
    public static String buildFailureMessage(BulkResponse response) {
        List<BulkResponseItem> responses = response.items();
        StringBuilder sb = new StringBuilder();
        sb.append("failure in bulk execution:");
        for (int i = 0; i < responses.size(); i++) {
            BulkResponseItem item = responses.get(i);
            if (item.error() != null) {
                sb.append("\n[").append(i).append("]: index [").append(item.index()).append("], type [")
                        .append(item.operationType()).append("], id [").append(item.id())
                        .append("], message [").append(item.error()).append("]");
            }
        }
        return sb.toString();
    }

    /**
     * Copies a property tree into destination, giving every nested, object and geo-point container
     * a new HashMap of children. The copy can then be extended without touching the source. Leaf
     * properties are copied by reference. The wrapper test sits outside the negated test joined by
     * ||, so any wrapper instance is also copied by reference, even when it is a container.
     */
    public static void addMutableProperties(Map<String, Property> source, Map<String, Property> destination) {
        //recursion
        for (Map.Entry<String, Property> entry : source.entrySet()) {
            Property prop = entry.getValue();
            if (!prop.isNested() && !prop.isObject() && !prop.isGeoPoint() || (prop instanceof GraphDBPropertyWrapper)) {
                destination.put(entry.getKey(), entry.getValue());
            } else {
                // Each rebuilt container keeps only its copied children. Nested and object
                // containers are made with no other settings, and a geo point with stored left
                // null and an empty settings map.
                HashMap<String, Property> newMap = new HashMap<>();
                if (prop.isNested()) {
                    NestedProperty nested = prop.nested();
                    // Recursing here gives every container level its own new map, however deep the
                    // tree goes.
                    addMutableProperties(nested.properties(), newMap);
                    destination.put(entry.getKey(), buildNestedProperty(newMap));
                } else if (prop.isObject()) {
                    ObjectProperty obj = prop.object();
                    addMutableProperties(obj.properties(), newMap);
                    destination.put(entry.getKey(), buildObjectProperty(newMap));
                } else { // prop.isGeoPoint()
                    GeoPointProperty geo = prop.geoPoint();
                    addMutableProperties(geo.properties(), newMap);
                    destination.put(entry.getKey(), buildGeopointProperty(newMap, null, Collections.emptyMap()));
                }
            }
        }
    }

    /**
     * Shortcut for container types that take child properties: no index, store, format or
     * analyzer, fielddata off, and an empty settings map. For a leaf type the children are ignored
     * and all options stay unset.
     */
    public static Property buildProperty(String type, VectorBuilder vectorBuilder, Map<String, Property> properties) {
        return buildProperty(type, false, null, null, null, null, vectorBuilder, properties, Collections.emptyMap());
    }

    /**
     * Shortcut for leaf types. The primitive flags are boxed, so index and stored are always set,
     * and a container type built through here gets an empty child map.
     */
    public static Property buildProperty(String type, boolean fielddata, boolean index, boolean stored, String format,
                                         String analyzer, VectorBuilder vectorBuilder, Map<String, ?> nativeSettings) {
        return buildProperty(type, fielddata, index, stored, format, analyzer, vectorBuilder, null, nativeSettings);
    }

    /**
     * Picks the builder by kind and applies the arguments and native settings that kind supports.
     * Settings are read by key, so a missing key gives null, which is passed on to the nullable
     * builder setters. A value of the wrong class, such as the string "true" for doc_values, fails
     * its cast with ClassCastException.
     */
    private static Property buildProperty(String type, boolean fielddata, Boolean index, Boolean stored, String format, String analyzer, VectorBuilder vectorBuilder, Map<String, Property> properties, Map<String, ?> nativeSettings) {
        // A type string missing from the map, or a known kind that has no case below, gives
        // IllegalArgumentException.
        Property.Kind kind = PROPERTY_KIND_MAP.get(type);
        if (kind == null) {
            throw new IllegalArgumentException("Unknown property type " + type);
        }
        switch (kind) {
            // This kind takes only ignore_above and meta, as do Alias, FlatObject, Join,
            // Percolator, RankFeature and RankFeatures. For all of them the index, stored, format
            // and analyzer arguments are not used.
            case AggregateMetricDouble:
                AggregateMetricDoubleProperty.Builder amb = new AggregateMetricDoubleProperty.Builder();
                addIgnoreAboveAndMetaToProperty(amb, nativeSettings);
                return amb.build().toProperty();
            case Alias:
                FieldAliasProperty.Builder fab = new FieldAliasProperty.Builder();
                addIgnoreAboveAndMetaToProperty(fab, nativeSettings);
                return fab.build().toProperty();
            case Binary:
                BinaryProperty.Builder bpb = new BinaryProperty.Builder();
                addCopyAndSimilarityToProperty(bpb, nativeSettings);
                addIgnoreAboveAndMetaToProperty(bpb, nativeSettings);
                bpb.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return bpb.build().toProperty();
            case Boolean:
                BooleanProperty.Builder bb = new BooleanProperty.Builder().index(index).store(stored);
                addCopyAndSimilarityToProperty(bb, nativeSettings);
                addIgnoreAboveAndMetaToProperty(bb, nativeSettings);
                bb.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return bb.build().toProperty();
            case Byte:
                ByteNumberProperty.Builder bnpb = new ByteNumberProperty.Builder()
                        .index(index)
                        .store(stored)
                        .coerce((Boolean) nativeSettings.get(COERCE))
                        .ignoreMalformed((Boolean) nativeSettings.get(IGNORE_MALFORMED));
                addCopyAndSimilarityToProperty(bnpb, nativeSettings);
                addIgnoreAboveAndMetaToProperty(bnpb, nativeSettings);
                bnpb.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return bnpb.build().toProperty();
            case Completion:
                // Completion takes the analyzer argument, but neither index nor stored.
                CompletionProperty.Builder cpb = new CompletionProperty.Builder()
                        .analyzer(analyzer);
                addCopyAndSimilarityToProperty(cpb, nativeSettings);
                addIgnoreAboveAndMetaToProperty(cpb, nativeSettings);
                cpb.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return cpb.build().toProperty();
            case DateNanos:
                // The format argument is used only by DateNanos, Date and DateRange.
                DateNanosProperty.Builder dnpb = new DateNanosProperty.Builder()
                        .index(index)
                        .store(stored)
                        .format(format)
                        .ignoreMalformed((Boolean) nativeSettings.get(IGNORE_MALFORMED));
                addCopyAndSimilarityToProperty(dnpb, nativeSettings);
                addIgnoreAboveAndMetaToProperty(dnpb, nativeSettings);
                dnpb.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return dnpb.build().toProperty();
            case Date:
                DateProperty.Builder dpb = new DateProperty.Builder().index(index).store(stored).format(format)
                        .ignoreMalformed((Boolean) nativeSettings.get(IGNORE_MALFORMED));
                addCopyAndSimilarityToProperty(dpb, nativeSettings);
                addIgnoreAboveAndMetaToProperty(dpb, nativeSettings);
                dpb.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return dpb.build().toProperty();
            case DateRange:
                DateRangeProperty.Builder drpb = new DateRangeProperty.Builder()
                        .index(index)
                        .store(stored)
                        .coerce((Boolean) nativeSettings.get(COERCE))
                        .format(format);
                addCopyAndSimilarityToProperty(drpb, nativeSettings);
                addIgnoreAboveAndMetaToProperty(drpb, nativeSettings);
                drpb.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return drpb.build().toProperty();
            case Double:
                DoubleNumberProperty.Builder dnpb1 = new DoubleNumberProperty.Builder()
                        .index(index)
                        .store(stored)
                        .ignoreMalformed((Boolean) nativeSettings.get(IGNORE_MALFORMED))
                        .coerce((Boolean) nativeSettings.get(COERCE));
                addIgnoreAboveAndMetaToProperty(dnpb1, nativeSettings);
                addCopyAndSimilarityToProperty(dnpb1, nativeSettings);
                dnpb1.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return dnpb1.build().toProperty();
            case DoubleRange:
                DoubleRangeProperty.Builder drpb1 = new DoubleRangeProperty.Builder().index(index).store(stored)
                        .coerce((Boolean) nativeSettings.get(COERCE));
                addCopyAndSimilarityToProperty(drpb1, nativeSettings);
                addIgnoreAboveAndMetaToProperty(drpb1, nativeSettings);
                drpb1.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return drpb1.build().toProperty();
            case Float:
                FloatNumberProperty.Builder fnpb = new FloatNumberProperty.Builder()
                        .ignoreMalformed((Boolean) nativeSettings.get(IGNORE_MALFORMED))
                        .index(index)
                        .coerce((Boolean) nativeSettings.get(COERCE))
                        .store(stored);
                addCopyAndSimilarityToProperty(fnpb, nativeSettings);
                addIgnoreAboveAndMetaToProperty(fnpb, nativeSettings);
                fnpb.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return fnpb.build().toProperty();
            case FloatRange:
                FloatRangeProperty.Builder frpb = new FloatRangeProperty.Builder().index(index).store(stored)
                        .coerce((Boolean) nativeSettings.get(COERCE));
                addCopyAndSimilarityToProperty(frpb, nativeSettings);
                addIgnoreAboveAndMetaToProperty(frpb, nativeSettings);
                frpb.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return frpb.build().toProperty();
            case FlatObject:
                FlatObjectProperty.Builder fob = new FlatObjectProperty.Builder();
                addIgnoreAboveAndMetaToProperty(fob, nativeSettings);
                return fob.build().toProperty();
            case GeoPoint:
                // A geo point keeps its child map in the wrapper and honours stored, but not
                // index.
                return buildGeopointProperty(properties, stored, nativeSettings);
            case GeoShape:
                GeoShapeProperty.Builder gspb = new GeoShapeProperty.Builder()
                        .ignoreMalformed((Boolean) nativeSettings.get(IGNORE_MALFORMED))
                        .coerce((Boolean) nativeSettings.get(COERCE))
                        .store(stored);
                addCopyAndSimilarityToProperty(gspb, nativeSettings);
                addIgnoreAboveAndMetaToProperty(gspb, nativeSettings);
                gspb.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return gspb.build().toProperty();
            case HalfFloat:
                HalfFloatNumberProperty.Builder hfnpb = new HalfFloatNumberProperty.Builder()
                        .index(index)
                        .store(stored)
                        .ignoreMalformed((Boolean) nativeSettings.get(IGNORE_MALFORMED))
                        .coerce((Boolean) nativeSettings.get(COERCE));
                addCopyAndSimilarityToProperty(hfnpb, nativeSettings);
                addIgnoreAboveAndMetaToProperty(hfnpb, nativeSettings);
                hfnpb.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return hfnpb.build().toProperty();
            case Histogram:
                HistogramProperty.Builder hb = new HistogramProperty.Builder()
                        .ignoreMalformed((Boolean) nativeSettings.get(IGNORE_MALFORMED));
                addIgnoreAboveAndMetaToProperty(hb, nativeSettings);
                return hb.build().toProperty();
            case Integer:
                IntegerNumberProperty.Builder inpb = new IntegerNumberProperty.Builder().index(index).store(stored)
                        .ignoreMalformed((Boolean) nativeSettings.get(IGNORE_MALFORMED))
                        .coerce((Boolean) nativeSettings.get(COERCE));
                addCopyAndSimilarityToProperty(inpb, nativeSettings);
                addIgnoreAboveAndMetaToProperty(inpb, nativeSettings);
                inpb.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return inpb.build().toProperty();
            case IntegerRange:
                IntegerRangeProperty.Builder irpb = new IntegerRangeProperty.Builder().index(index)
                        .coerce((Boolean) nativeSettings.get(COERCE)).store(stored);
                addCopyAndSimilarityToProperty(irpb, nativeSettings);
                addIgnoreAboveAndMetaToProperty(irpb, nativeSettings);
                irpb.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return irpb.build().toProperty();
            case Ip:
                IpProperty.Builder ipb = new IpProperty.Builder()
                        .ignoreMalformed((Boolean) nativeSettings.get(IGNORE_MALFORMED))
                        .index(index)
                        .store(stored);
                addCopyAndSimilarityToProperty(ipb, nativeSettings);
                addIgnoreAboveAndMetaToProperty(ipb, nativeSettings);
                ipb.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return ipb.build().toProperty();
            case IpRange:
                IpRangeProperty.Builder irpb1 = new IpRangeProperty.Builder().index(index)
                        .coerce((Boolean) nativeSettings.get(COERCE)).store(stored);
                addCopyAndSimilarityToProperty(irpb1, nativeSettings);
                addIgnoreAboveAndMetaToProperty(irpb1, nativeSettings);
                irpb1.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return irpb1.build().toProperty();
            case Join:
                JoinProperty.Builder jpb = new JoinProperty.Builder();
                addIgnoreAboveAndMetaToProperty(jpb, nativeSettings);
                return jpb.build().toProperty();
            case KnnVector:
                // Copied so that the caller's settings map is left unchanged when a dimension is
                // filled in.
                Map<String, Object> safeSettings = new HashMap<>(nativeSettings);
                // The dimension comes from the settings when present. Otherwise it comes from the
                // embedding model, but only when no model_id is given. A model_id without a
                // dimension is rejected rather than falling back to the local model's dimension.
                if(!safeSettings.containsKey("dimension")){
                    if(safeSettings.containsKey("model_id")) {
                        throw new IllegalArgumentException("Cannot determine dimension for KNN vector property. " +
                                "The 'dimension' field is missing, and a 'model_id' was provided ("
                                + safeSettings.get("model_id") + "). " +
                                "Please provide a 'dimension' explicitly for the selected model."
                        );
                    } else {
                        if (vectorBuilder == null){
                            EmbeddingModelUtil.throwNoProvidedEmbeddingModelImplementation();
                        }
                        // Example: settings holding only a method map, with a 384-dimension model,
                        // gain "dimension": 384 next to the method entry.
                        safeSettings.put("dimension", vectorBuilder.embeddingModelDimension());
                    }
                }

                // Going through JSON text lets the library deserializer read every vector mapping
                // key it knows, including nested maps. Each try block closes its resource, which
                // also flushes the generator before the text is read back.
                StringWriter jsonWriter = new StringWriter();
                try (JsonGenerator generator = Json.createGenerator(jsonWriter)) {
                    writeJsonFromMap(generator, safeSettings);
                }
                try (JsonParser parser = Json.createParser(new StringReader(jsonWriter.toString()))) {
                    KnnVectorProperty knnProperty =  KnnVectorProperty._DESERIALIZER.deserialize(parser, new JacksonJsonpMapper());
                    return knnProperty.toProperty();
                }
            case Keyword:
                KeywordProperty.Builder kpb = new KeywordProperty.Builder().index(index).store(stored);
                addCopyAndSimilarityToProperty(kpb, nativeSettings);
                addIgnoreAboveAndMetaToProperty(kpb, nativeSettings);
                kpb.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                kpb.eagerGlobalOrdinals((Boolean) nativeSettings.get(EAGER_GLOBAL_ORDINALS));
                if (nativeSettings.get(INDEX_OPTIONS) != null) {
                    // The value is read in its mapping form, such as "docs"; any other throws
                    // NoSuchElementException.
                    kpb.indexOptions(IndexOptions._DESERIALIZER.parse((String) nativeSettings.get(INDEX_OPTIONS)));
                }
                kpb.normalizer((String) nativeSettings.get(NORMALIZER));
                kpb.norms((Boolean) nativeSettings.get(NORMS));
                return kpb.build().toProperty();
            case Long:
                LongNumberProperty.Builder lnpb = new LongNumberProperty.Builder()
                        .index(index)
                        .store(stored)
                        .ignoreMalformed((Boolean) nativeSettings.get(IGNORE_MALFORMED))
                        .coerce((Boolean) nativeSettings.get(COERCE));
                addCopyAndSimilarityToProperty(lnpb, nativeSettings);
                addIgnoreAboveAndMetaToProperty(lnpb, nativeSettings);
                lnpb.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return lnpb.build().toProperty();
            case LongRange:
                LongRangeProperty.Builder lrb = new LongRangeProperty.Builder().index(index)
                        .coerce((Boolean) nativeSettings.get(COERCE)).store(stored);
                addCopyAndSimilarityToProperty(lrb, nativeSettings);
                addIgnoreAboveAndMetaToProperty(lrb, nativeSettings);
                lrb.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return lrb.build().toProperty();
            case Murmur3:
                // Murmur3, Version and Wildcard take stored but not index.
                Murmur3HashProperty.Builder mhpb = new Murmur3HashProperty.Builder().store(stored);
                addCopyAndSimilarityToProperty(mhpb, nativeSettings);
                addIgnoreAboveAndMetaToProperty(mhpb, nativeSettings);
                mhpb.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return mhpb.build().toProperty();
            // Nested and Object ignore every flag argument. Object reads only enabled from the
            // settings, and Nested reads no settings at all.
            case Nested:
                return buildNestedProperty(properties);
            case Object:
                return buildObjectProperty(properties, nativeSettings);
            case Percolator:
                PercolatorProperty.Builder pp = new PercolatorProperty.Builder();
                addIgnoreAboveAndMetaToProperty(pp, nativeSettings);
                return pp.build().toProperty();
            case RankFeature:
                RankFeatureProperty.Builder rfpb = new RankFeatureProperty.Builder();
                addIgnoreAboveAndMetaToProperty(rfpb, nativeSettings);
                return rfpb.build().toProperty();
            case RankFeatures:
                RankFeaturesProperty.Builder rfpb1 = new RankFeaturesProperty.Builder();
                addIgnoreAboveAndMetaToProperty(rfpb1, nativeSettings);
                return rfpb1.build().toProperty();
            case ScaledFloat:
                ScaledFloatNumberProperty.Builder sfnpb = new ScaledFloatNumberProperty.Builder()
                        .index(index)
                        .store(stored)
                        .ignoreMalformed((Boolean) nativeSettings.get(IGNORE_MALFORMED))
                        .coerce((Boolean) nativeSettings.get(COERCE));
                addCopyAndSimilarityToProperty(sfnpb, nativeSettings);
                addIgnoreAboveAndMetaToProperty(sfnpb, nativeSettings);
                sfnpb.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                // scaling_factor is required here: a missing key throws NullPointerException. Its
                // string form is parsed, so Integer 100, Double 100.0 and the string "100" all
                // give 100.0.
                sfnpb.scalingFactor(Double.valueOf(nativeSettings.get("scaling_factor").toString()));
                return sfnpb.build().toProperty();
            case SearchAsYouType:
                // Search-as-you-type sets no doc values.
                SearchAsYouTypeProperty.Builder saytpb = new SearchAsYouTypeProperty.Builder().index(index).store(stored)
                        .analyzer(analyzer);
                addCopyAndSimilarityToProperty(saytpb, nativeSettings);
                addIgnoreAboveAndMetaToProperty(saytpb, nativeSettings);
                return saytpb.build().toProperty();
            case XyShape:
                XyShapeProperty.Builder xspb = new XyShapeProperty.Builder()
                        .ignoreMalformed((Boolean) nativeSettings.get(IGNORE_MALFORMED))
                        .coerce((Boolean) nativeSettings.get(COERCE))
                        .store(stored);
                addCopyAndSimilarityToProperty(xspb, nativeSettings);
                addIgnoreAboveAndMetaToProperty(xspb, nativeSettings);
                xspb.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return xspb.build().toProperty();
            case Short:
                ShortNumberProperty.Builder snpb = new ShortNumberProperty.Builder()
                        .index(index)
                        .store(stored)
                        .ignoreMalformed((Boolean) nativeSettings.get(IGNORE_MALFORMED))
                        .coerce((Boolean) nativeSettings.get(COERCE));
                addCopyAndSimilarityToProperty(snpb, nativeSettings);
                addIgnoreAboveAndMetaToProperty(snpb, nativeSettings);
                snpb.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return snpb.build().toProperty();
            case Text:
                // The whole settings map is read by the semantic property deserializer. The index,
                // stored, analyzer and fielddata arguments are not used for this type.
                if ("semantic".equals(type)) {
                    StringWriter jsonWriterSemantic = new StringWriter();
                    try (JsonGenerator generator = Json.createGenerator(jsonWriterSemantic)) {
                        writeJsonFromMap(generator, nativeSettings);
                    }
                    try (JsonParser parser = Json.createParser(new StringReader(jsonWriterSemantic.toString()))) {
                        SemanticProperty semanticProperty =  SemanticProperty._DESERIALIZER.deserialize(parser, new JacksonJsonpMapper());
                        return semanticProperty.toProperty();
                    }
                } else {
                    TextProperty.Builder textPropertyBuilder = new TextProperty.Builder().index(index).store(stored)
                            .analyzer(analyzer);
                    // fielddata is only ever switched on. A false value leaves the setter
                    // uncalled.
                    if (fielddata) {
                        textPropertyBuilder.fielddata(true);
                    }
                    addCopyAndSimilarityToProperty(textPropertyBuilder, nativeSettings);
                    addIgnoreAboveAndMetaToProperty(textPropertyBuilder, nativeSettings);
                    textPropertyBuilder.indexPhrases((Boolean) nativeSettings.get(INDEX_PHRASES));

                    // index_prefixes is a map of Integer values, for example {"min_chars": 2,
                    // "max_chars": 5}. Either key may be left out, and a value that is not an
                    // Integer fails with ClassCastException.
                    Object prefixes = nativeSettings.get(INDEX_PREFIXES);
                    if (prefixes != null) {
                        TextIndexPrefixes.Builder prefBuilder = new TextIndexPrefixes.Builder();
                        Map<String, Integer> prefMap = (Map<String, Integer>) prefixes;
                        if (prefMap.containsKey("max_chars")) {
                            prefBuilder.maxChars(prefMap.get("max_chars"));
                        }
                        if (prefMap.containsKey("min_chars")) {
                            prefBuilder.minChars(prefMap.get("min_chars"));
                        }

                        textPropertyBuilder.indexPrefixes(prefBuilder.build());
                    }
                    textPropertyBuilder.searchAnalyzer((String) nativeSettings.get(SEARCH_ANALYZER));
                    // The cast needs an Integer, so a Long value here would throw
                    // ClassCastException.
                    textPropertyBuilder.positionIncrementGap((Integer) nativeSettings.get(POSITION_INCREMENT_GAP));
                    textPropertyBuilder.norms((Boolean) nativeSettings.get(NORMS));
                    textPropertyBuilder.eagerGlobalOrdinals((Boolean) nativeSettings.get(EAGER_GLOBAL_ORDINALS));
                    if (nativeSettings.get(INDEX_OPTIONS) != null) {
                        textPropertyBuilder.indexOptions(IndexOptions._DESERIALIZER.parse((String) nativeSettings.get(INDEX_OPTIONS)));
                    }
                    return textPropertyBuilder.build().toProperty();
                }
            case TokenCount:
                TokenCountProperty.Builder tcb = new TokenCountProperty.Builder().index(index).store(stored)
                        .analyzer(analyzer);
                addCopyAndSimilarityToProperty(tcb, nativeSettings);
                addIgnoreAboveAndMetaToProperty(tcb, nativeSettings);
                tcb.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return tcb.build().toProperty();
            case UnsignedLong:
                UnsignedLongNumberProperty.Builder ulnpb = new UnsignedLongNumberProperty.Builder()
                        .index(index)
                        .store(stored)
                        .ignoreMalformed((Boolean) nativeSettings.get(IGNORE_MALFORMED));
                addCopyAndSimilarityToProperty(ulnpb, nativeSettings);
                addIgnoreAboveAndMetaToProperty(ulnpb, nativeSettings);
                ulnpb.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return ulnpb.build().toProperty();
            case Version:
                VersionProperty.Builder vpb = new VersionProperty.Builder().store(stored);
                addCopyAndSimilarityToProperty(vpb, nativeSettings);
                addIgnoreAboveAndMetaToProperty(vpb, nativeSettings);
                vpb.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return vpb.build().toProperty();
            case Wildcard:
                WildcardProperty.Builder wpb = new WildcardProperty.Builder().store(stored);
                addCopyAndSimilarityToProperty(wpb, nativeSettings);
                addIgnoreAboveAndMetaToProperty(wpb, nativeSettings);
                wpb.docValues((Boolean) nativeSettings.get(DOC_VALUES));
                return wpb.build().toProperty();
        }
        throw new IllegalArgumentException("Unknown property type " + type);
    }


    /**
     * An entity subject filter of 0 means no filter. Any other value is looked up in the
     * iterator's entities and turned into the string used as a document id. As a post_filter, it
     * narrows the returned hits to that one id after the query runs.
     */
    private static void setSubjectFilter(SearchRequest.Builder searchRequest, MasterResultIterator mri) {
        if (mri.getEntitySubjectFilter() != 0) {
            // narrow down also the returned search results using the subject filter
            IdsQuery queryBuilder = QueryBuilders
                    .ids()
                    // convert the filter value to the string representation used as document id
                    .values(EntitiesUtil.valueToString(mri.getEntities().get(mri.getEntitySubjectFilter())))
                    .build();
            searchRequest.postFilter(queryBuilder.toQuery());
        }
    }

    /**
     * Highlights every field with default per-field settings, wrapping each match in the snippet
     * pre and post tags.
     */
    private static Highlight buildHighlight(SearchOptions searchOptions) {
        // build an inner highlight request
        Highlight.Builder highlightBuilder = new Highlight.Builder();
        highlightBuilder.fields("*", new HighlightField.Builder().build());
        highlightBuilder.preTags(searchOptions.snippetPre);
        highlightBuilder.postTags(searchOptions.snippetPost);
        // A size of 0 or below leaves the fragment size to the server default.
        if (searchOptions.snippetSize > 0) {
            highlightBuilder.fragmentSize(searchOptions.snippetSize);
        }

        return highlightBuilder.build();
    }


    /**
     * Reports whether the query already asks for highlighting through a nested query's inner hits.
     * It searches should clauses first, and must clauses only if should found none; filter and
     * must_not clauses and other query kinds are not searched. A null query counts as true, so the
     * caller keeps the parsed null query instead of reading it again.
     */
    private static boolean hasNestedHighlighter(Query query) {
        if (query == null) {
            return true;
        }
        boolean result = false;
        if (query.isNested()) {
            InnerHits hits = query.nested().innerHits();
            if (hits != null) {
                // Example: a bool whose should list holds a nested query with an inner_hits
                // highlight returns true, and the parsed query is then used as it stands.
                result = hits.highlight() != null;
            }
        } else if (query.isBool()) {
            // search through boolean primitives if any are present
            for (Query q : query.bool().should()) {
                // |= keeps a true result once one clause has produced it.
                result |= hasNestedHighlighter(q);
            }
            if (!result) {
                for (Query q : query.bool().must()) {
                    result |= hasNestedHighlighter(q);
                }
            }
        }
        return result;
    }


    /**
     * copy_to may be one field name or a list of names, for example "all_text" or ["all_text",
     * "titles"]. List items are taken as strings without any check. similarity is set even when
     * the key is absent, as null.
     */
    private static <U extends CorePropertyBase.AbstractBuilder> void addCopyAndSimilarityToProperty(U builder, Map<String, ?> nativeSettings) {
        Object copyTo = nativeSettings.get(COPY_TO);
        if (copyTo != null) {
            if (copyTo instanceof List) {
                //noinspection unchecked
                builder.copyTo((List<String>) copyTo);
            } else {
                builder.copyTo((String) copyTo);
            }
        }
        builder.similarity((String) nativeSettings.get(SIMILARITY));
    }


    /**
     * ignore_above must be an Integer when present. meta is passed on as a raw map, without
     * checking the types of its entries.
     */
    private static <U extends PropertyBase.AbstractBuilder> void addIgnoreAboveAndMetaToProperty(U builder, Map<String, ?> nativeSettings) {
        builder.ignoreAbove((Integer) nativeSettings.get(IGNORE_ABOVE));
        Object meta = nativeSettings.get(META);
        if (meta != null) {
            //noinspection unchecked
            builder.meta((Map) meta);
        }
    }

    /**
     * A null child map is replaced by an empty HashMap. The wrapper gets the same map reference
     * that the builder received.
     */
    private static Property buildNestedProperty(Map<String, Property> properties) {
        if (properties == null) {
            properties = new HashMap<>();
        }
        NestedProperty.Builder builder = new NestedProperty.Builder().properties(properties);
        return new GraphDBPropertyWrapper(builder.build(), properties);
    }

    /**
     * The child map is stored only in the wrapper; the geo point builder itself is not given any
     * children.
     */
    private static Property buildGeopointProperty(Map<String, Property> properties, Boolean stored, Map<String, ?> nativeSettings) {
        if (properties == null) {
            properties = new HashMap<>();
        }
        GeoPointProperty.Builder gpb = new GeoPointProperty.Builder().ignoreMalformed((Boolean) nativeSettings.get(IGNORE_MALFORMED));
        gpb.store(stored);
        addCopyAndSimilarityToProperty(gpb, nativeSettings);
        addIgnoreAboveAndMetaToProperty(gpb, nativeSettings);
        gpb.docValues((Boolean) nativeSettings.get(DOC_VALUES));
        return new GraphDBPropertyWrapper(gpb.build(), properties);
    }

    private static Property buildObjectProperty(Map<String, Property> properties) {
        return buildObjectProperty(properties, Collections.emptyMap());
    }

    /**
     * enabled is the only setting read here. A missing key leaves it null.
     */
    private static Property buildObjectProperty(Map<String, Property> properties, Map<String, ?> nativeSettings) {
        if (properties == null) {
            properties = new HashMap<>();
        }
        ObjectProperty.Builder builder = new ObjectProperty.Builder().properties(properties)
                .enabled((Boolean) nativeSettings.get(ENABLED));
        return new GraphDBPropertyWrapper(builder.build(), properties);
    }

    /**
     * Writes a settings map as one JSON object, recursing into nested maps and maps inside lists.
     * Numbers are written as given, so an Integer 384 comes out as 384 and not 384.0. List items
     * and values of any other type are skipped without notice, while a null value is written as
     * JSON null.
     */
    private static void writeJsonFromMap(JsonGenerator generator, Map<String, ?> map) {
        // Opens the object whose fields follow. The matching writeEnd at the bottom closes it, so
        // a recursive call for a map value writes a complete inner object.
        generator.writeStartObject();

        for (Map.Entry<String, ?> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            if (value instanceof Map) {
                // The key is written first, because the recursive call writes only the value
                // object.
                generator.writeKey(key);
                //noinspection unchecked
                writeJsonFromMap(generator, (Map<String, ?>) value);
            } else if (value instanceof List) {
                generator.writeKey(key);
                // Array items are written without keys. A map item becomes an object inside the
                // array.
                generator.writeStartArray();
                List<?> list = (List<?>) value;
                for (Object item : list) {
                    if (item instanceof Map) {
                        //noinspection unchecked
                        writeJsonFromMap(generator, (Map<String, ?>) item);
                    } else if (item instanceof String) {
                        generator.write((String) item);
                    } else if (item instanceof Number) {
                        // Going through toString keeps the number's exact text, so Long
                        // 9007199254740993 stays exact, which a double would not.
                        generator.write(new BigDecimal(item.toString()));
                    } else if (item instanceof Boolean) {
                        generator.write((Boolean) item);
                    }
                }
                generator.writeEnd();
            } else if (value instanceof String) {
                generator.write(key, (String) value);
            } else if (value instanceof Number) {
                // A Double that is NaN or infinite has no BigDecimal form, so it throws
                // NumberFormatException here.
                generator.write(key, new BigDecimal(value.toString()));
            } else if (value instanceof Boolean) {
                generator.write(key, (Boolean) value);
            } else if (value == null) {
                generator.writeNull(key);
            }
        }

        generator.writeEnd();
    }

}
