/*
 * Wraps a LangChain4j EmbeddingModel so callers can embed one text at a time and ask for the
 * length of its vectors.
 */
package com.ontotext.trree.plugin.externalsync.impl.embedding;

import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.model.embedding.EmbeddingModel;

/**
 * Turns text into vectors with a local embedding model.
 */
public class VectorBuilder {

    private final EmbeddingModel embeddingModel;

    public VectorBuilder(EmbeddingModel embeddingModel) {
        this.embeddingModel = embeddingModel;
    }

    public Embedding embeddingFromText(String text) {
        // Embeds a single text and unwraps the Embedding from the model's Response.
        return embeddingModel.embed(text).content();
    }

    public int embeddingModelDimension() {
        // The length of every vector this model returns, 384 for the model the tests use.
        return embeddingModel.dimension();
    }
}
