// Stand-in for the host triple store's plugin SDK: the connection that the host hands to a plugin.
package com.ontotext.trree.sdk;

public interface PluginConnection {

    /**
     * The id of the repository that the plugin serves.
     */
    String getRepository();

    Entities getEntities();
}
