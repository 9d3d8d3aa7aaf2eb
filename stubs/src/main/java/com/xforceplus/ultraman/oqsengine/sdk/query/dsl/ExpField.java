package com.xforceplus.ultraman.oqsengine.sdk.query.dsl;

/**
 * Stand-in for the query DSL's field node.
 */
public class ExpField implements ExpNode {

    private final String name;

    private ExpField(String name) {
        this.name = name;
    }

    public static ExpField field(String name) {
        return new ExpField(name);
    }

    public String getName() {
        return name;
    }
}
