// Stand-in for the host triple store's configuration, which loads the connector and is not part of
// this project. Settings are read from Java system properties.
package com.ontotext.graphdb;

public class Config {

    private Config() {
        // statics only
    }

    public static int getPropertyAsInt(String name, int defaultValue) {
        return Integer.getInteger(name, defaultValue);
    }
}
