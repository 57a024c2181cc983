/*
 * A static helper that reports a missing embedding model by throwing a ConnectorUserException.
 */
package com.ontotext.trree.plugin.externalsync.impl.embedding;

import com.ontotext.trree.plugin.externalsync.api.ConnectorUserException;

public class EmbeddingModelUtil {

    private EmbeddingModelUtil() {
        // statics only
    }

    /**
     * Always throws; the compiler does not know this, so code after a call still counts as
     * reachable.
     */
    public static void throwNoProvidedEmbeddingModelImplementation() {
        throw new ConnectorUserException("No embedding model is set up, so text cannot be turned into a vector locally.");
    }
}
