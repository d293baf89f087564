/*
 * Response entry answering a DetermineConclusionRequest, typed through the generic
 * ServiceResponseEntry base by a DetermineConclusionResult and a DetermineConclusionPreCondition;
 * InContextOf ties it to that request type.
 */
package com.dortanex.approval.engine.conclusion;

import com.dortanex.infrastructure.jini.space.soa.ServiceResponseEntry;
import com.dortanex.util.creation.contextual.InContextOf;

/**
 * The response to a {@link DetermineConclusionRequest}. 
 */
@InContextOf(DetermineConclusionRequest.class)
public class DetermineConclusionResponse
        extends
        ServiceResponseEntry<DetermineConclusionResult, DetermineConclusionPreCondition> {

    private static final long serialVersionUID = 8273394287000963018L;

    @Override public String toString() {
        // Prefixes the base entry's text so logs show which response type it is.
        return "DetermineConclusionResponse: " + super.toString();
    }
}
