/*
 * Request entry asking to withdraw an earlier approval request, identified by approvalId. It adds
 * an optional reason, the person withdrawing and a client URI. Fields are public and bound to XML
 * by field in the propOrder sequence within the approval namespace. approvalId and withdrawnBy are
 * @NotNull, while reason and clientUri may be null.
 */
package com.dortanex.approval.engine;

import com.dortanex.approval.contact.PersonalInfo;
import com.dortanex.infrastructure.jini.space.soa.ServiceRequestEntry;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A request which withdraws a previous approval request while it is still in progress. On success the
 * response carries an {@link ApprovalWithdrawn} object.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WithdrawApprovalRequest", namespace = "http://www.dortanex.com/approval", propOrder = {
		"approvalId",
		"reason",
		"withdrawnBy",
		"clientUri"
})
@XmlRootElement(name = "withdrawApprovalRequest", namespace = "http://www.dortanex.com/approval")
public class WithdrawApprovalRequest extends ServiceRequestEntry {

	private static final long serialVersionUID = 1L;
		
	@NotNull @XmlElement( namespace = "http://www.dortanex.com/approval") public String approvalId;
	/**
	 * Optional reason text for the withdrawal
	 */
	@XmlElement( namespace = "http://www.dortanex.com/approval") public String reason;
	@NotNull @XmlElement( namespace = "http://www.dortanex.com/approval") public PersonalInfo withdrawnBy;
	@XmlElement( namespace = "http://www.dortanex.com/approval") public String clientUri;
	
	@Override
	public String toString() {
		// Null fields print as "null" through string concatenation, and the superclass text
		// follows clientUri with no separator.
		return "WithdrawApprovalRequest approvalId=" + approvalId + ", reason=" + reason + 
				", withdrawnBy=" + withdrawnBy + ", clientUri=" + clientUri + super.toString();
	}
}
