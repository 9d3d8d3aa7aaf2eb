package com.xforceplus.ultraman.oqsengine.sdk;

import java.util.List;

/**
 * Stand-in for the store client's changelog counts, one per instance id.
 */
public class ChangelogCountResponse {

    private final List<Count> countList;

    public ChangelogCountResponse(List<Count> countList) {
        this.countList = countList;
    }

    public List<Count> getCountList() {
        return countList;
    }

    public static class Count {

        private final long objId;

        private final long count;

        public Count(long objId, long count) {
            this.objId = objId;
            this.count = count;
        }

        public long getObjId() {
            return objId;
        }

        public long getCount() {
            return count;
        }
    }
}
