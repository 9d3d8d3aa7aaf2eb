package com.xforceplus.ultraman.oqsengine.sdk.store.engine;

import java.util.Map;

/**
 * Stand-in for the store client's profile lookup: gives the one profile it is made with.
 */
public class ProfileFetcher {

    private final String profile;

    public ProfileFetcher(String profile) {
        this.profile = profile;
    }

    public String getProfile(Map<String, Object> context) {
        return profile;
    }
}
