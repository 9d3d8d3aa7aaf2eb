package com.xforceplus.ultraman.oqsengine.sdk;

/**
 * Stand-in for the store client's changelog entry of one instance.
 */
public class ChangelogResponse {

    private final long id;

    private final long version;

    private final long timestamp;

    private final String username;

    private final String source;

    private final String comment;

    public ChangelogResponse(long id, long version, long timestamp, String username, String source, String comment) {
        this.id = id;
        this.version = version;
        this.timestamp = timestamp;
        this.username = username;
        this.source = source;
        this.comment = comment;
    }

    public long getId() {
        return id;
    }

    public long getVersion() {
        return version;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getUsername() {
        return username;
    }

    public String getSource() {
        return source;
    }

    public String getComment() {
        return comment;
    }
}
