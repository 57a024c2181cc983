/*
 * A static helper for turning RDF values into strings.
 */
package com.ontotext.trree.plugin.externalsync.util;

import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.Value;

public class EntitiesUtil {

    private EntitiesUtil() {
        // statics only
    }

    /**
     * The string used as a document id: an IRI as its string, a blank node as "_:" and its id.
     */
    public static String valueToString(Value value) {
        // A literal gives only its label. A null value throws NullPointerException, since null is
        // no BNode and falls through to stringValue.
        return value instanceof BNode bNode ? "_:" + bNode.getID() : value.stringValue();
    }
}
