/*
 * Service response to a retrieve request, typed to return an ApprovalProcessStateEntry and to
 * report RetrieveApprovalPreCondition values.
 */
package com.dortanex.approval.engine.impl.storage;

import com.dortanex.approval.engine.impl.director.state.ApprovalProcessStateEntry;
import com.dortanex.infrastructure.jini.space.soa.ServiceResponseEntry;

/**
 * Response to retrieve approval request
 */
public class RetrieveApprovalResponse extends ServiceResponseEntry <ApprovalProcessStateEntry,RetrieveApprovalPreCondition>
{
    private static final long serialVersionUID = 1L;

}
