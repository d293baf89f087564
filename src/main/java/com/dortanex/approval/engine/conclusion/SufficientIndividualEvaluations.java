package com.dortanex.approval.engine.conclusion;

/**
 * The event that demonstrates that {@link com.dortanex.approval.engine.conclusion.DetermineConclusionRequest} can be carried out as
 * some but not all direct evaluators have evaluated. Stores count of remaining expected evaluations.
 */
public class SufficientIndividualEvaluations extends DetermineConclusionPreCondition {
    private static final long serialVersionUID = -1882180256794793509L;

    /**
     * Accepts null, since the count is a boxed Integer with no check.
     */
    public SufficientIndividualEvaluations(Integer outstandingEvaluationsCount) {
        this.outstandingEvaluationsCount = outstandingEvaluationsCount;
    }

    /**
     * The outstanding count is not included in this text.
     */
    @Override public String toString() {
        return "Sufficient evaluations have been gathered";
    }

    public Integer outstandingEvaluationsCount;
}
