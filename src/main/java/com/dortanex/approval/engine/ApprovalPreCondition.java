package com.dortanex.approval.engine;

/**
 * A set of pre-condition constraints that an {@link ApprovalRequest} will be checked against
 * when seeking approval of the requested business action
 */
public enum ApprovalPreCondition {
	/**
	 * Constants are serialized by name, so renaming one breaks stored or in-flight values.
	 */
	ValidRequest("Request is structurally valid"),
	KnownOrganisation("The indicated organisation must be known and supported"),
	ObtainableConclusionTime("The specified required conclusion time is reasonably obtainable"),
	UniqueRequest("The request is not a duplicate a previously-submitted request"),
	EvaluatorNominationRequired("The request must indicate one or more nominated evaluators"),
	NominatedEvaluatorNotAllowed("The request is not allowed to nominate approvers (they will " +
			"be determined as part of the process)"),
	RequestNotWithdrawn("The request has not been withdrawn before the approval could be concluded");
	
	private final String description;
	private static final long serialVersionUID = 1L;
	
	private ApprovalPreCondition(String description) {
		this.description = description;
	}
	
	/**
	 * Returns the description, not the constant name, so valueOf cannot parse this text. Use
	 * name() for identity.
	 */
	@Override
	public String toString() {
		return description;
	}
	
}
