/*
 * Service response to a StoreApprovalRequest, created in that request's context, typed to return a
 * StoreApprovalConfirmation and report StoreApprovalPreCondition values.
 */
package com.dortanex.approval.engine.impl.storage;

import com.dortanex.infrastructure.jini.space.soa.ServiceResponseEntry;
import com.dortanex.util.creation.contextual.InContextOf;

/**
 * The response from persisting approval state
 */
@InContextOf (StoreApprovalRequest.class)
public class StoreApprovalResponse extends ServiceResponseEntry<StoreApprovalConfirmation,StoreApprovalPreCondition>
{
    private static final long serialVersionUID = 4589940786040456534L;
}
