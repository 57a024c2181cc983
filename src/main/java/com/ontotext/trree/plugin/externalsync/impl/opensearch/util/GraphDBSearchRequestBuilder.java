/*
 * Extends the client's SearchRequest builder so that a request body can be parsed into it and the
 * request rebuilt after its query is rewritten. build first builds once to read the query back. It
 * then swaps each neural query that has text but no model id for a knn query carrying a vector
 * from the VectorBuilder, sets that query on the builder and builds again. The rewrite reaches a
 * top-level query, each clause of a top-level bool, and the query inside a nested clause. A bool
 * that sits inside a bool clause is left as it is.
 */
package com.ontotext.trree.plugin.externalsync.impl.opensearch.util;

import com.ontotext.trree.plugin.externalsync.impl.embedding.EmbeddingModelUtil;
import com.ontotext.trree.plugin.externalsync.impl.embedding.VectorBuilder;

import jakarta.json.stream.JsonParser;

import java.io.Reader;
import java.util.List;

import org.opensearch.client.json.DelegatingDeserializer;
import org.opensearch.client.json.JsonpMapper;
import org.opensearch.client.json.ObjectDeserializer;
import org.opensearch.client.json.jackson.JacksonJsonpMapper;
import org.opensearch.client.opensearch._types.mapping.OpensearchUtil;
import org.opensearch.client.opensearch._types.query_dsl.BoolQuery;
import org.opensearch.client.opensearch._types.query_dsl.KnnQuery;
import org.opensearch.client.opensearch._types.query_dsl.NeuralQuery;
import org.opensearch.client.opensearch._types.query_dsl.Query;
import org.opensearch.client.opensearch.core.SearchRequest;

/**
 * A search request builder that reads a whole request body, can be built more than once, and
 * computes locally the vectors of neural queries that give text and no model id.
 */
public class GraphDBSearchRequestBuilder extends SearchRequest.Builder {

    /**
     * May be null; then any neural query that needs a local vector makes build throw
     * ConnectorUserException.
     */
    private final VectorBuilder vectorBuilder;

    public GraphDBSearchRequestBuilder(VectorBuilder vectorBuilder) {
        this.vectorBuilder = vectorBuilder;
    }

    /**
     * Reads a whole search request body into this builder.
     */
    public GraphDBSearchRequestBuilder withJson(Reader reader) {
        // Each call makes its own Jackson-backed mapper to create the parser.
        JsonpMapper mapper = new JacksonJsonpMapper();
        // SearchRequest._DESERIALIZER is unwrapped to its ObjectDeserializer because only that
        // form can fill an existing builder, here this one, instead of making a new one.
        @SuppressWarnings("unchecked")
        ObjectDeserializer<SearchRequest.Builder> deserializer =
                (ObjectDeserializer<SearchRequest.Builder>) DelegatingDeserializer.unwrap(SearchRequest._DESERIALIZER);
        try (JsonParser parser = mapper.jsonProvider().createParser(reader)) {
            // parser.next() supplies the first event, the START_OBJECT of the body, and the fields
            // found in the body are set on this builder.
            deserializer.deserialize(this, parser, mapper, parser.next());
        }
        return this;
    }

    /**
     * The client's builders otherwise allow only one build, and build below calls super.build
     * twice, so this check must stay empty.
     */
    @Override
    protected void _checkSingleUse() {
        // this builder may be built again after it is changed
    }

    /**
     * Replaces each neural query that must be computed locally, at the top, in a clause of a
     * top-level bool or inside a nested query, with a knn query, then builds.
     */
    @Override
    public SearchRequest build() {
        // This first build only reads the current query back.
        Query query = super.build().query();
        if (query != null) {
            // The rewritten query replaces the old one on this builder; the replacements are knn
            // queries, so a later build finds nothing left to compute.
            query(withLocalVectors(query));
        }
        return super.build();
    }

    private Query withLocalVectors(Query query) {
        if (query.isBool()) {
            BoolQuery bool = query.bool();
            // Built queries cannot be changed, so the bool is rebuilt. Boost, name,
            // adjust_pure_negative and minimum_should_match are copied over so that only the
            // clauses differ.
            return BoolQuery.of(b -> b.boost(bool.boost()).queryName(bool.queryName())
                    .adjustPureNegative(bool.adjustPureNegative()).minimumShouldMatch(bool.minimumShouldMatch())
                    .should(withLocalVectors(bool.should())).must(withLocalVectors(bool.must()))
                    .filter(withLocalVectors(bool.filter())).mustNot(withLocalVectors(bool.mustNot()))).toQuery();
        }
        return clauseWithLocalVector(query);
    }

    /**
     * Clauses go through clauseWithLocalVector and not back through withLocalVectors, which is why
     * a bool inside a bool clause is not walked.
     */
    private List<Query> withLocalVectors(List<Query> clauses) {
        // an empty list is kept as it is, so that a clause that was not given stays unset
        return clauses.isEmpty() ? clauses : clauses.stream().map(this::clauseWithLocalVector).toList();
    }

    private Query clauseWithLocalVector(Query query) {
        // The inner query of a nested clause starts again from withLocalVectors, so a bool inside
        // a nested clause is walked.
        if (query.isNested()) {
            return query.nested().toBuilder().query(withLocalVectors(query.nested().query())).build().toQuery();
        }
        // Only neural queries that have query text and no model id are computed here; one with a
        // model id, and every other query, is returned unchanged.
        if (!query.isNeural() || query.neural().queryText() == null || query.neural().modelId() != null) {
            return query;
        }
        if (vectorBuilder == null) {
            // This call always throws, so vectorBuilder is never used while null.
            EmbeddingModelUtil.throwNoProvidedEmbeddingModelImplementation();
        }
        NeuralQuery neural = query.neural();
        // Example: a neural query on field embedding with query text graph and no k becomes a knn
        // query on embedding, with the model's vector for graph and the default k, which the tests
        // expect to be 10. Any other settings of the neural query are dropped.
        return KnnQuery.of(k -> k.field(neural.field())
                .vector(vectorBuilder.embeddingFromText(neural.queryText()).vectorAsList())
                .k(neural.k() != null ? neural.k() : OpensearchUtil.DEFAULT_KNN_K)).toQuery();
    }
}
