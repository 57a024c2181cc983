/*
 * Builds three field mappings and prints the mapping JSON. Then it turns the command-line query
 * and similarity query into a search request, prints that request, and prints the paging that
 * request building left in the options. A minimal PluginConnection and Entities supply what the
 * request builder reads from the host: the repository id and the lookup from entity ids to IRIs.
 * The same VectorBuilder goes to the property builder and to the request builder, so vector fields
 * and locally computed query vectors share one model.
 */
import com.ontotext.trree.plugin.externalsync.SearchOptions;
import com.ontotext.trree.plugin.externalsync.api.ConnectorUserException;
import com.ontotext.trree.plugin.externalsync.impl.embedding.VectorBuilder;
import com.ontotext.trree.plugin.externalsync.iterators.master.MasterResultIterator;
import com.ontotext.trree.sdk.Entities;
import com.ontotext.trree.sdk.PluginConnection;

import dev.langchain4j.model.embedding.onnx.allminilml6v2.AllMiniLmL6V2EmbeddingModel;

import java.util.Collections;
import java.util.Map;

import org.eclipse.rdf4j.model.util.Values;
import org.opensearch.client.opensearch._types.mapping.OpensearchUtil;
import org.opensearch.client.opensearch._types.mapping.Property;
import org.opensearch.client.opensearch._types.mapping.TypeMapping;

/**
 * Does the host's part for one search: builds a small mapping and the search request for the
 * query given as the first argument and the similarity query (field:text) given as the second.
 */
public class OpensearchUtilExample {

    public static void main(String[] args) {
        // Each entity id maps to an IRI that ends in that id.
        Entities entities = id -> Values.iri("http://example.com/entity/" + id);
        PluginConnection connection = new PluginConnection() {
            public String getRepository() {
                return "example";
            }

            public Entities getEntities() {
                return entities;
            }
        };
        VectorBuilder vectorBuilder = new VectorBuilder(new AllMiniLmL6V2EmbeddingModel());
        // fields::get below is the request builder's field lookup, so a similarity query can name
        // only these three fields; other names give null.
        Map<String, Property> fields = Map.of(
                "name", OpensearchUtil.buildProperty("text", false, true, false, null, null, vectorBuilder, Collections.emptyMap()),
                "embedding", OpensearchUtil.buildProperty("knn_vector", false, true, false, null, null, vectorBuilder, Collections.emptyMap()),
                "summary", OpensearchUtil.buildProperty("semantic", false, true, false, null, null, vectorBuilder, Map.of("model_id", "demo-model")));
        System.out.println(OpensearchUtil.toString(TypeMapping.of(m -> m.properties(fields))));

        SearchOptions options = new SearchOptions();
        // With no arguments, both the query and the similarity query are null. Snippets and hit
        // tracking are on, and 0 sets no subject filter.
        MasterResultIterator mri = new MasterResultIterator(connection, options, args.length > 0 ? args[0] : null,
                args.length > 1 ? args[1] : null, true, true, 0);
        try {
            System.out.println(OpensearchUtil.toString(
                    OpensearchUtil.searchBuilderWithCustomParameters("example", vectorBuilder, mri, fields::get).build()));
            // This is printed after building, since building may set limit and offset from the
            // size and from of a raw JSON body, as the tests show.
            System.out.println("limit " + options.limit + ", offset " + options.offset);
        } catch (ConnectorUserException e) {
            // Bad user input is reported this way, for example a similarity query without a field
            // prefix.
            System.out.println("Error: " + e.getMessage());
        }
    }
}
