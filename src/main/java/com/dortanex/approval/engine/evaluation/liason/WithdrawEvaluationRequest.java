package com.dortanex.approval.engine.evaluation.liason;

import com.dortanex.approval.engine.WithdrawApprovalRequest;
import com.dortanex.infrastructure.jini.space.soa.ServiceRequestEntry;
import com.dortanex.util.creation.contextual.ContextuallySet;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/*
 * A request to withdraw evaluation of an Approval Request - i.e. withdraw the assignment of one or more Evaluators to evaluate the outcome of an ApprovalRequest. 
 */
@XmlRootElement(name = "withdrawEvaluationRequest", namespace = "http://www.dortanex.com/approval/evaluation")
// The XmlAccessorType annotation indicates that the object is bound through its fields.
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.dortanex.com/approval/evaluation", propOrder = { "withdrawApprovalRequest" }, name = "WithdrawEvaluationRequest")
public class WithdrawEvaluationRequest extends ServiceRequestEntry {
	
	// Changing this value stops previously serialized instances of this request from being
	// deserialized.
	private static final long serialVersionUID = -7191796199392370138L;

	// The organisation that the request is related to.
	@XmlAttribute
	@NotNull
	@ContextuallySet
	public String organisation;
	
	// An indication of the routing of the request (corresponds with the routing of the approval request).
    @XmlAttribute
    @NotNull
	@ContextuallySet
	public String routing;
	
	// The withdrawal request for the ApprovalRequest.
	@XmlElement(namespace = "http://www.dortanex.com/approval/evaluation")
	@NotNull
	public WithdrawApprovalRequest withdrawApprovalRequest;
	
	@Override
	public String toString() {
		// The base entry's description is appended after this class's fields. Null fields print as
		// "null", so a partly built request can still be logged.
		return String.format(
			"WithdrawEvaluationRequest organisation=%s, routing=%s, withdrawApprovalRequest=%s",
			organisation,
			routing,
			withdrawApprovalRequest
		) + super.toString();
	}
}
