package com.dortanex.approval.engine.conclusion;

import java.io.Serializable;

/**
 * The base type for conditions that need to be resolved in order for a {@link DetermineConclusionRequest} to be processed. 
 */
public abstract class DetermineConclusionPreCondition implements Serializable {

    /**
     * Subtypes travel as Serializable payloads, so changing a serialVersionUID stops previously
     * serialized instances from being read back.
     */
    private static final long serialVersionUID = 1604467873428834945L;
}
