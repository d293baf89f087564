/*
 * Serializable holder for the single Evaluation concluded for a DetermineConclusionRequest.
 */
package com.dortanex.approval.engine.conclusion;

import com.dortanex.approval.engine.Evaluation;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

/**
 * The result of the {@link com.dortanex.approval.engine.conclusion.DetermineConclusionRequest}. 
 */
public class DetermineConclusionResult implements Serializable {

    private static final long serialVersionUID = -5017023976655950067L;
    private Evaluation conclusion;

    /**
     * NotNull is only a validation constraint; the setter accepts null and nothing here rejects it
     * until a validator checks the bean.
     */
    @NotNull
    public Evaluation getConclusion() {
        return conclusion;
    }

    public void setConclusion(Evaluation conclusion) {
        this.conclusion = conclusion;
    }

    @Override
    public String toString() {
        // Goes through the getter, so a missing conclusion prints as 'null' instead of failing.
        return "DetermineConclusionResult of " + getConclusion();
    }
}
