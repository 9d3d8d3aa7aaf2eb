package com.xforceplus.ultraman.oqsengine.pojo.utils;

/**
 * Stand-in for the store's property name helper.
 */
public final class PropertyHelper {

    private PropertyHelper() {
    }

    /**
     * The name of a related field, "relation.field", as the store holds it.
     */
    public static String generateRelatedFieldName(String relationName, String fieldName) {
        return relationName + "." + fieldName;
    }
}
