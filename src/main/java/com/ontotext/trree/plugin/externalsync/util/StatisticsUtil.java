/*
 * Keeps vector query counts for the whole process in a static concurrent map keyed by the pair of
 * repository and connector name. Recorders add to these counts and vectorQueryCount reads them.
 * Nothing in this class removes or resets a count.
 */
package com.ontotext.trree.plugin.externalsync.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * Counts vector queries per repository and connector.
 */
public class StatisticsUtil {

    private static final Map<List<String>, AtomicLong> VECTOR_QUERIES = new ConcurrentHashMap<>();

    private StatisticsUtil() {
        // statics only
    }

    /**
     * Returns a recorder that counts one vector query for the connector name it is given, or null
     * when there is no repository.
     */
    public static Consumer<String> vectorQueryRecorderFor(String repository) {
        if (repository == null) {
            return null;
        }
        // computeIfAbsent creates the counter for each key at most once, so concurrent first calls
        // share one counter; a null connector makes List.of throw NullPointerException.
        return connector -> VECTOR_QUERIES.computeIfAbsent(List.of(repository, connector), k -> new AtomicLong())
                .incrementAndGet();
    }

    public static long vectorQueryCount(String repository, String connector) {
        // A pair never recorded reads as 0; null arguments make List.of throw
        // NullPointerException.
        AtomicLong count = VECTOR_QUERIES.get(List.of(repository, connector));
        return count == null ? 0 : count.get();
    }
}
