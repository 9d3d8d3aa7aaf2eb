/*
 * Mutable record of one change entry. changelogList builds one for each changelog response and
 * copies all six fields across through the setters. Nothing validates or derives any value.
 */
package com.ixdadex.ultraman.oqsengine.sdk.business.meta;

/**
 * 变更版本：一次变更的记录
 */
public class ChangeVersion {

    private long id;

    private long version;

    /**
     * Copied from the changelog response as it is, with no conversion, so its unit is whatever
     * that response reports.
     */
    private long timestamp;

    private String username;

    private String source;

    private String comment;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
