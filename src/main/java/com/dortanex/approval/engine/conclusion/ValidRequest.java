package com.dortanex.approval.engine.conclusion;

/**
 * The event that demonstrates that {@link com.dortanex.approval.engine.conclusion.DetermineConclusionRequest} was invalid and so, 
 * an exception needs to be raised.
 */
public class ValidRequest extends DetermineConclusionPreCondition {

    private static final long serialVersionUID = 3830295003645095683L;
}
