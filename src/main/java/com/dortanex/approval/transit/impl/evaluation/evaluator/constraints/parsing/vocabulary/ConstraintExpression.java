package com.dortanex.approval.transit.impl.evaluation.evaluator.constraints.parsing.vocabulary;

/**
 * One constraint as an evaluator writes it in JSON, read by Gson field by field:
 * { "target": service URI, "type": "MaxCost", "value": amount, "enforce": boolean }.
 * A key missing from the JSON leaves its field null.
 */
public class ConstraintExpression {

    private String target;
    private String type;
    /**
     * Kept as the exact text given (a JSON number such as 1500.00 stays "1500.00").
     */
    private String value;
    private Boolean enforce;

    public ConstraintExpression() {
    }

    public String getTarget() {
        return target;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public Boolean getEnforce() {
        return enforce;
    }
}
