package com.dortanex.approval.engine.conclusion;

/**
 * The event that demonstrates that a {@link com.dortanex.approval.engine.conclusion.DetermineConclusionRequest} is possible and so, 
 * no exception needs to be raised.
 */
public class ConclusionIsPossible extends DetermineConclusionPreCondition {
    /**
     * Carries no data; its type alone marks the precondition as met.
     */
    private static final long serialVersionUID = -6788034076256723799L;

    /**
     * Fixed text, because the instance has no state to show.
     */
    @Override public String toString() {
        return "Conclusion is possible";
    }
}
