package com.dortanex.approval.engine;

import com.dortanex.approval.contact.PersonalInfo;
import com.dortanex.approval.engine.evaluation.EvaluatorNomination;
import com.dortanex.approval.engine.evaluation.strategy.EvaluationStrategy;
import com.dortanex.infrastructure.jini.space.soa.ServiceRequestEntry;
import com.dortanex.util.creation.contextual.ContextuallySet;
import com.dortanex.util.creation.contextual.producer.CollectionInitialiser;

import java.io.IOException;
import java.io.Serializable;
import java.util.Calendar;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.OneToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import net.jini.io.MarshalledInstance;

/**
 * A request for approval of a business process, procedure or operation
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlType(name = "ApprovalRequest", namespace = "http://www.dortanex.com/approval", propOrder = {
		"requiredConclusionTime",
		"messageToEvaluator",
		"businessRequest",
		"supportingInfo",
		"organisation",
		"resubmissionOf",
		"requestedBy",
		"clientUri",
		"nominatedEvaluator",
		"evaluationStrategy"
})
@XmlRootElement( name = "approvalRequest", namespace = "http://www.dortanex.com/approval" )
@Entity
public class ApprovalRequest extends ServiceRequestEntry {
	private static final long serialVersionUID = 1L;

	/**
	 * The time required for the approval evaluation to be arrived at. A zero/null value is interpreted as 
	 * "as soon as possible". If a requested conclusion time has been missed by the processing agent, it 
	 * is expected to resolve this condition automatically (eg, by deemed approval or rejection).
	 */
	@XmlAttribute 
	public Calendar requiredConclusionTime;
	@XmlElement( namespace = "http://www.dortanex.com/approval" ) 
	public String messageToEvaluator;
	// Typed as Object for XML so any Serializable payload can be marshalled. JPA sees it only
	// through the MarshalledInstance accessors below.
	@XmlElement( namespace = "http://www.dortanex.com/approval", type = Object.class)
	@NotNull
	public Serializable businessRequest;
	// Has no getter/setter pair, so under the property access chosen by the getter-level @Id it is
	// not persisted. It travels only in XML and serialized form.
	@XmlElement( namespace = "http://www.dortanex.com/approval", type = Object.class)
	@ContextuallySet(producer = CollectionInitialiser.class)
	public List<Serializable> supportingInfo;
	/** 
	 * The name or identifier of the organisation within which the approval request is to be processed. 
	 * This must be supported by the approval agent. Where an organisation has no agent directly available but 
	 * wishes to expose one, it may register the agent as its own "organisation". In such cases, clients are 
	 * expected to use the registered organisation name if available or indicate that they wish to use the 
	 * "default" organisation. 
	 */
	@XmlAttribute
	public String organisation;
	/** 
	 * If this is a resubmission of a previous request or a further attempt to gain approval for the business
	 * action in question, the resubmissionOf attribute may hold the id of the previous request. The responding
	 * agent may use this to reduce the possibility of duplicate processing or look for a previous risk evaluation,
	 * etc. Note that the previous request is still expected to complete (eg, time out) normally. If it
	 * resulted in a positive approval or a negative denial, the requesting client may inspect the notification
	 * condition/evaluation and act accordingly. The resubmissionOf id should match that from the original
	 * (oldest) request associated with the process attempt.
	 */
	@XmlAttribute
	public String resubmissionOf;
	@XmlElement( namespace = "http://www.dortanex.com/approval" )
	public PersonalInfo requestedBy;
	// Like supportingInfo, this has no accessors and so is not persisted.
	@XmlElement( namespace = "http://www.dortanex.com/approval" )
	@Deprecated
	public EvaluatorNomination nominatedEvaluator;
	/**
	 * Optional description of the desired evaluation procedure that is to be used to evaluate the approval 
	 * request. If this is not supplied, the Organisation will generally use a default strategy of its choice.
	 */
	@XmlElement(namespace = "http://www.dortanex.com/approval")
	public EvaluationStrategy evaluationStrategy;
	@XmlElement( namespace = "http://www.dortanex.com/approval" )
	public String clientUri;

	// Placing @Id on the getter makes JPA use property access for the whole entity. Mapping
	// annotations therefore belong on getters, and only getter/setter pairs are stored. id and
	// createdAt are inherited from ServiceRequestEntry.
	@Id
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Calendar getRequiredConclusionTime() {
		return requiredConclusionTime;
	}

	public void setRequiredConclusionTime(Calendar requiredConclusionTime) {
		this.requiredConclusionTime = requiredConclusionTime;
	}

	// Text longer than 2056 characters does not fit this column.
	@Column(length = 2056)
	public String getMessageToEvaluator() {
		return messageToEvaluator;
	}

	public void setMessageToEvaluator(String messageToEvaluator) {
		this.messageToEvaluator = messageToEvaluator;
	}

	/**
	 * A requested business transaction which requires approval to proceed
	 */
	@Lob
	public MarshalledInstance getBusinessRequest() {
		// Each call serializes the current payload into a fresh MarshalledInstance for the LOB
		// column, so the provider pays that cost on every read. An IOException surfaces wrapped in
		// an unchecked RuntimeException.
		if (businessRequest != null) {
			try {
				return new MarshalledInstance(businessRequest);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		} else {
			return null;
		}
	}

	// The parameter must be a MarshalledInstance to pair with the getter under property access.
	// The stored bytes are unmarshalled straight back into the field.
	public void setBusinessRequest(MarshalledInstance businessRequest) {
		if (businessRequest != null) {
			try {
				// get(false) skips codebase integrity verification. A class-loading or I/O
				// failure, or a payload that is not Serializable, is rethrown wrapped in
				// RuntimeException.
				this.businessRequest = (Serializable) businessRequest.get(false);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		} else {
			// A null column yields a null payload, even though the field is @NotNull for
			// validation.
			this.businessRequest = null;
		}
	}

	public String getOrganisation() {
		return organisation;
	}

	public void setOrganisation(String organisation) {
		this.organisation = organisation;
	}

	public String getResubmissionOf() {
		return resubmissionOf;
	}

	public void setResubmissionOf(String resubmissionOf) {
		this.resubmissionOf = resubmissionOf;
	}

	// Persist, merge and refresh cascade to the requester but removal does not. Deleting a request
	// therefore leaves its PersonalInfo row in place.
	@OneToOne( cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH}, targetEntity =
			PersonalInfo.class, fetch = FetchType.EAGER )
	public PersonalInfo getRequestedBy() {
		return requestedBy;
	}

	public void setRequestedBy(PersonalInfo requestedBy) {
		this.requestedBy = requestedBy;
	}

	// ALL includes REMOVE, so the strategy is deleted together with the request. A strategy must
	// not be shared between requests.
	@OneToOne( cascade = CascadeType.ALL, targetEntity = EvaluationStrategy.class, fetch = FetchType.EAGER )
	public EvaluationStrategy getEvaluationStrategy() {
		return evaluationStrategy;
	}

	public void setEvaluationStrategy(EvaluationStrategy evaluationStrategy) {
		this.evaluationStrategy = evaluationStrategy;
	}

	public String getClientUri() {
		return clientUri;
	}

	public void setClientUri(String clientUri) {
		this.clientUri = clientUri;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Calendar getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Calendar createdAt) {
		this.createdAt = createdAt;
	}

	// Prints only the payload's class name and the supportingInfo item count, never their
	// contents. Either may be null and prints as "null".
	@Override
	public String toString() {
		return String.format("ApprovalRequest requiredConclusionTime=%tc, messageToEvaluator=%s, " +
				"businessRequest=%s, supportingInfo=%s, organisation=%s, resubmissionOf=%s, requestedBy=%s, " +
				"evaluationStrategy=%s, clientUri=%s",
				requiredConclusionTime, messageToEvaluator,
				businessRequest != null ? (businessRequest.getClass().getName() + " (instance)") : "null",
				supportingInfo != null ? supportingInfo.size() + " item(s)" : "null",
				organisation, resubmissionOf, requestedBy,
				evaluationStrategy, clientUri) + super.toString();
	}
}
