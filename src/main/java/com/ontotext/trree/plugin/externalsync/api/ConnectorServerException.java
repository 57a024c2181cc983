/*
 * An unchecked exception for failures reported by the external server, keeping the underlying
 * cause.
 */
package com.ontotext.trree.plugin.externalsync.api;

/**
 * A connector error reported by the external server.
 */
public class ConnectorServerException extends RuntimeException {

    public ConnectorServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
