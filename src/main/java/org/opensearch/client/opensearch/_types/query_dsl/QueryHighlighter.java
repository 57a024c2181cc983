/*
 * Parses a search request body, keeps only its query, and returns a rewritten copy in which each
 * nested query it reaches gets the given highlight in its inner hits. Bools are walked through
 * their should and must clauses, and each clause goes back through highlighted, so bools inside
 * bools are reached. Filter and must_not clauses are copied unchanged. A nested query ends the
 * walk, so queries inside it are not visited.
 */
package org.opensearch.client.opensearch._types.query_dsl;

import jakarta.json.stream.JsonParser;

import java.io.StringReader;
import java.util.List;

import org.opensearch.client.json.JsonpMapper;
import org.opensearch.client.json.jackson.JacksonJsonpMapper;
import org.opensearch.client.opensearch.core.SearchRequest;
import org.opensearch.client.opensearch.core.search.Highlight;
import org.opensearch.client.opensearch.core.search.InnerHits;

/**
 * Reads the query of a search request body and puts a highlight into the inner hits of its nested
 * queries, so that snippets come from nested documents too. Nested queries are looked for at the
 * top and in the should and must clauses of bool queries, down through them.
 */
public class QueryHighlighter {

    private final Highlight highlight;

    public QueryHighlighter(Highlight highlight) {
        this.highlight = highlight;
    }

    public Query withJson(String body) {
        // Everything in the body other than the query, such as size or its own highlight, is
        // parsed and then discarded.
        JsonpMapper mapper = new JacksonJsonpMapper();
        try (JsonParser parser = mapper.jsonProvider().createParser(new StringReader(body))) {
            return highlighted(SearchRequest._DESERIALIZER.deserialize(parser, mapper).query());
        }
    }

    private Query highlighted(Query query) {
        if (query.isNested()) {
            NestedQuery nested = query.nested();
            // Inner hits that already exist keep their other settings but get this highlight in
            // place of any they had.
            InnerHits innerHits = nested.innerHits() == null
                    ? InnerHits.of(i -> i.highlight(highlight))
                    : nested.innerHits().toBuilder().highlight(highlight).build();
            return nested.toBuilder().innerHits(innerHits).build().toQuery();
        }
        if (query.isBool()) {
            BoolQuery bool = query.bool();
            return BoolQuery.of(b -> b.boost(bool.boost()).queryName(bool.queryName())
                    .adjustPureNegative(bool.adjustPureNegative()).minimumShouldMatch(bool.minimumShouldMatch())
                    .should(highlighted(bool.should())).must(highlighted(bool.must()))
                    .filter(bool.filter()).mustNot(bool.mustNot())).toQuery();
        }
        return query;
    }

    private List<Query> highlighted(List<Query> clauses) {
        return clauses.isEmpty() ? clauses : clauses.stream().map(this::highlighted).toList();
    }
}
