/*
 * Service request entry that asks for one approval, identified by approvalId.
 */
package com.dortanex.approval.engine.impl.storage;

import com.dortanex.infrastructure.jini.space.soa.ServiceRequestEntry;

/**
 * Request to retrieve an approval
 *
 */
public class RetrieveApprovalRequest extends ServiceRequestEntry
{
    private static final long serialVersionUID = -3253507738637026746L;
    public String approvalId;
}
