/*
 * Holds the parameters of one connector search, all set at construction, for the request builder
 * to read through getters. The SearchOptions object is shared, not copied. Code that reads it can
 * therefore write limit and offset back for the caller to see, as the example does after a raw
 * body that has size and from.
 */
package com.ontotext.trree.plugin.externalsync.iterators.master;

import com.ontotext.trree.plugin.externalsync.SearchOptions;
import com.ontotext.trree.sdk.Entities;
import com.ontotext.trree.sdk.PluginConnection;

/**
 * What one connector search asks for.
 */
public class MasterResultIterator {

    private final PluginConnection pluginConnection;
    private final SearchOptions searchOptions;
    private final String queryString;
    private final String similarityQueryString;
    private final boolean snippets;
    private final boolean trackTotalHits;
    private final long entitySubjectFilter;

    /**
     * @param similarityQueryString {@code <field>:<text>}, or null for none
     * @param entitySubjectFilter   the entity id of the only subject to return, or 0 for any
     */
    public MasterResultIterator(PluginConnection pluginConnection, SearchOptions searchOptions, String queryString,
                                String similarityQueryString, boolean snippets, boolean trackTotalHits,
                                long entitySubjectFilter) {
        this.pluginConnection = pluginConnection;
        this.searchOptions = searchOptions;
        this.queryString = queryString;
        this.similarityQueryString = similarityQueryString;
        // Whether snippets are asked for; the tests show this adding a highlight to the request.
        this.snippets = snippets;
        this.trackTotalHits = trackTotalHits;
        this.entitySubjectFilter = entitySubjectFilter;
    }

    public PluginConnection getPluginConnection() {
        return pluginConnection;
    }

    /**
     * Asks the connection on every call, so it throws NullPointerException when the connection is
     * null.
     */
    public Entities getEntities() {
        return pluginConnection.getEntities();
    }

    public SearchOptions getSearchOptions() {
        return searchOptions;
    }

    public String getQueryString() {
        // Returned exactly as given, without trimming or parsing.
        return queryString;
    }

    public String getSimilarityQueryString() {
        return similarityQueryString;
    }

    public boolean isSnippets() {
        return snippets;
    }

    public boolean isTrackTotalHits() {
        return trackTotalHits;
    }

    public long getEntitySubjectFilter() {
        return entitySubjectFilter;
    }
}
