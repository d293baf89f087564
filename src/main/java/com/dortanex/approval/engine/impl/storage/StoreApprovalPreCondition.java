package com.dortanex.approval.engine.impl.storage;

/**
 * Store approval the precondition for storing approval process state.
 *
 */
public enum StoreApprovalPreCondition
{
    /**
     * This is the sole constant, so every store precondition failure is reported as ValidRequest.
     */
    ValidRequest
}
