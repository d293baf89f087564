/*
 * Service request entry that carries the ApprovalProcessStateEntry to be stored.
 */
package com.dortanex.approval.engine.impl.storage;

import com.dortanex.approval.engine.impl.director.state.ApprovalProcessStateEntry;
import com.dortanex.infrastructure.jini.space.soa.ServiceRequestEntry;

/**
 * Request to store an approval
 */
public class StoreApprovalRequest extends ServiceRequestEntry
{
    private static final long serialVersionUID = 243786447099663239L;
    public ApprovalProcessStateEntry approvalProcessStateEntry;
}
