package com.xforceplus.ultraman.oqsengine.sdk.query.dsl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the query DSL's condition: an operator over a field node and a value node, with
 * an optional mark to find it again.
 */
public class ExpCondition {

    private final String mark;

    private final ExpOperator operator;

    private final List<ExpNode> expNodes;

    private ExpCondition(String mark, ExpOperator operator, List<ExpNode> expNodes) {
        this.mark = mark;
        this.operator = operator;
        this.expNodes = expNodes;
    }

    public static ExpCondition call(ExpOperator operator, ExpNode... nodes) {
        return call(null, operator, nodes);
    }

    public static ExpCondition call(String mark, ExpOperator operator, ExpNode... nodes) {
        return new ExpCondition(mark, operator, new ArrayList<>(Arrays.asList(nodes)));
    }

    public String getMark() {
        return mark;
    }

    public ExpOperator getOperator() {
        return operator;
    }

    /**
     * The condition's own node list: changes to it change the condition.
     */
    public List<ExpNode> getExpNodes() {
        return expNodes;
    }
}
