/*
 * Serializable result of a state query for one approval request. It holds the request, the
 * conclusion time and evaluation, the process state and completion type, and the evaluation
 * history. The request and history getters carry @NotNull. The history starts as an empty
 * ArrayList, has no setter and is returned directly, so it is filled in place.
 */
package com.dortanex.approval.engine;

import com.dortanex.approval.engine.evaluation.EvaluationEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.validation.constraints.NotNull;

public class GetApprovalStateResult implements Serializable {

	private static final long serialVersionUID = 8403544323521939552L;
	
	private Calendar conclusionTime;
	private Evaluation conclusion;
	@NotNull
	public ApprovalRequest getApprovalRequest() {
		return approvalRequest;
	}

	public void setApprovalRequest(ApprovalRequest approvalRequest) {
		this.approvalRequest = approvalRequest;
	}

	@NotNull
	public List<EvaluationEvent> getEvaluationHistory() {
		return evaluationHistory;
	}

	private ApprovalRequest approvalRequest;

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
	
	public ProcessState getProcessState() {
		return processState;
	}
	
	public void setProcessState(ProcessState processState) {
		this.processState = processState;
	}
	
	/**
	 * Completion type, conclusion and conclusion time stay null until set, and nothing here ties
	 * them to processState.
	 */
	public ProcessCompletionType getProcessCompletionType() {
		return processCompletionType;
	}
	
	public void setProcessCompletionType(ProcessCompletionType processCompletionType) {
		this.processCompletionType = processCompletionType;
	}

	private List<EvaluationEvent> evaluationHistory = new ArrayList<EvaluationEvent>();
	
	private ProcessState processState;
	private ProcessCompletionType processCompletionType;
	
}
