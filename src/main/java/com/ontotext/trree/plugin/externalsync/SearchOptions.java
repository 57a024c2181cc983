/*
 * Holds the options of one search as public mutable fields; the setters parse decimal strings and
 * throw NumberFormatException on anything else, null included.
 */
package com.ontotext.trree.plugin.externalsync;

/**
 * The options of one search: snippet tags and size, and paging.
 */
public class SearchOptions {

    public String snippetPre = "<em>";

    public String snippetPost = "</em>";

    /**
     * The snippet fragment size. 0 leaves the server's default.
     */
    public int snippetSize;

    public int limit;

    public int offset;

    public void setLimit(String limit) {
        this.limit = Integer.parseInt(limit);
    }

    public void setOffset(String offset) {
        this.offset = Integer.parseInt(offset);
    }
}
