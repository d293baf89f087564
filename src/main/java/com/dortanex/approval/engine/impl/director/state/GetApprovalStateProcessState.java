/*
 * Process entry for a GetApprovalStateRequest that holds an approval id and the request object,
 * alongside the inherited ProcessEntry fields.
 */
package com.dortanex.approval.engine.impl.director.state;

import com.dortanex.approval.engine.GetApprovalStateRequest;
import com.dortanex.infrastructure.jini.space.soa.ProcessEntry;

public class GetApprovalStateProcessState extends ProcessEntry<GetApprovalStateRequest>
{
    private static final long serialVersionUID = -601717195197849602L;

    public String approvalId;

    public GetApprovalStateRequest getApprovalStateRequest;

}
