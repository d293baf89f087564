/*
 * Serializable holder for the outcome of an approval request: the request, when it concluded, the
 * Approved or Rejected evaluation, and the evaluation history. The history has no setter. Its
 * getter returns the list itself, not a copy, so the list is changed in place, and it starts as an
 * empty ArrayList rather than null.
 */
package com.dortanex.approval.engine;

import com.dortanex.approval.engine.evaluation.EvaluationEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The result of a {@link ApprovalRequest}
 */
public class ApprovalResult implements Serializable {
	private ApprovalRequest approvalRequest;
	private Calendar conclusionTime;
	private Evaluation conclusion;
	
	public ApprovalRequest getApprovalRequest() {
		return approvalRequest;
	}
	
	public void setApprovalRequest(ApprovalRequest approvalRequest) {
		this.approvalRequest = approvalRequest;
	}
	
	public Calendar getConclusionTime() {
		return conclusionTime;
	}
	
	public void setConclusionTime(Calendar conclusionTime) {
		this.conclusionTime = conclusionTime;
	}
	
	public Evaluation getConclusion() {
		return conclusion;
	}
	
	public void setConclusion(Evaluation conclusion) {
		this.conclusion = conclusion;
	}
	
	public List<EvaluationEvent> getEvaluationHistory() {
		return evaluationHistory;
	}

	@Override
	public String toString() {
		// Shows only the request id, or null when no request is set.
		return String.format("ApprovalResult conclusion=%s, conclusionTime=%tc, " +
				"approvalRequest.id=%s, evaluationHistory=%s",
				conclusion, conclusionTime,
				approvalRequest != null ? approvalRequest.id : null,
				evaluationHistory);
	}

	private List<EvaluationEvent> evaluationHistory = new ArrayList<EvaluationEvent>();

	private static final long serialVersionUID = 1L;
}
