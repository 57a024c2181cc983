// Stand-in for the host triple store's plugin SDK: its lookup from entity ids to RDF values.
package com.ontotext.trree.sdk;

import org.eclipse.rdf4j.model.Value;

public interface Entities {

    Value get(long id);
}
