/*
 * An unchecked exception for requests the user got wrong; it carries only a message.
 */
package com.ontotext.trree.plugin.externalsync.api;

/**
 * A connector error caused by what the user asked for.
 */
public class ConnectorUserException extends RuntimeException {

    public ConnectorUserException(String message) {
        super(message);
    }
}
