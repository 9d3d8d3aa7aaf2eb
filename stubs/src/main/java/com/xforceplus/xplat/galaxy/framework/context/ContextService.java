package com.xforceplus.xplat.galaxy.framework.context;

import java.util.Map;

/**
 * Stand-in for the framework's call context: the map it is made with.
 */
public class ContextService {

    private final Map<String, Object> context;

    public ContextService(Map<String, Object> context) {
        this.context = context;
    }

    public Map<String, Object> getAll() {
        return context;
    }
}
