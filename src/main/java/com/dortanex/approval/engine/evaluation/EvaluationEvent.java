/*
 * Abstract base for events recording what an evaluator did about an approval request. It is bound
 * to XML through its fields and persisted in one JPA table whose EVENT_TYPE column tells the
 * subclasses apart. The value constructors stamp the event with the current time, while the
 * no-argument one leaves time, evaluator and request unset for the unmarshaller to fill. Equality
 * and hashing rest on the request string, the evaluator and the timestamp; each subclass checks
 * its own fields first and then defers to this class.
 */
package com.dortanex.approval.engine.evaluation;

import com.dortanex.approval.contact.ContactChannel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * An evaluation event. 
 */
@XmlType(name = "EvaluationEvent", namespace = "http://www.tripapprovals.example/approval/evaluation")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso({
                    // JAXB reads this list to learn the concrete subclasses, so a new event type
                    // has to be added here to be handled where the declared type is
                    // EvaluationEvent.
                    EvaluationFailed.class,
                    EvaluationProvided.class,
                    EvaluationRefused.class,
                    EvaluatorAcknowledged.class,
                    EvaluatorAssigned.class,
                    EvaluatorUnassigned.class
            })
@Entity @DiscriminatorColumn(name = "EVENT_TYPE") @Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public abstract class EvaluationEvent implements Serializable {

    private static final long serialVersionUID = 4158495341360422585L;

    // Starts as an empty list so the two-argument constructor can add to it without a null check.
    @SuppressWarnings({"UnusedDeclaration",
                       "ProtectedField"})
    @XmlElement(namespace = "http://www.tripapprovals.example/approval/evaluation")
    private List<ContactChannel> via = new ArrayList<ContactChannel>();

    @SuppressWarnings({"UnusedDeclaration",
                       "ProtectedField"})
    @XmlElement(namespace = "http://www.tripapprovals.example/approval/evaluation")
    private EvaluatorInfo evaluator;

    // The approval request is held only as a String, written as an XML attribute rather than as a
    // nested element.
    @SuppressWarnings({"UnusedDeclaration",
                       "ProtectedField"})
    @XmlAttribute
    private String approvalRequest;

    // Putting Id on the getter makes JPA use property access, so the annotations on getters, not
    // on fields, drive the table mapping.
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Used for unmarshalling
     */
    public EvaluationEvent() {
    }

    /**
     * @param evaluator the evaluator that this event is about
     */
    public EvaluationEvent(EvaluatorInfo evaluator) {
        // occurredAt comes from the clock at construction, so two events built at different
        // moments are unequal even with the same evaluator and request.
        setEvaluator(evaluator);
        setOccurredAt(Calendar.getInstance());
    }
    public EvaluationEvent(EvaluatorInfo evaluator, ContactChannel via) {
        setEvaluator(evaluator);
        // The one channel is appended to the pre-initialised list; a null channel would be stored
        // as a null element.
        getVia().add(via);
        setOccurredAt(Calendar.getInstance());
    }

    @NotNull
    @Temporal(TemporalType.TIMESTAMP)
    public Calendar getOccurredAt() {
        return occurredAt;
    }

    public void setOccurredAt(Calendar occurredAt) {
        this.occurredAt = occurredAt;
    }

    // Channels cascade for every operation and are loaded eagerly together with the event.
    @OneToMany(cascade = CascadeType.ALL, targetEntity = ContactChannel.class, fetch = FetchType.EAGER)
    public List<ContactChannel> getVia() {
        return via;
    }

    public void setVia(List<ContactChannel> via) {
        this.via = via;
    }

    // Persist, merge and refresh cascade to the evaluator but removal does not, so deleting an
    // event leaves its EvaluatorInfo row in place.
    @NotNull
    @OneToOne(cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH}, targetEntity = EvaluatorInfo.class)
    public EvaluatorInfo getEvaluator() {
        return evaluator;
    }

    public void setEvaluator(EvaluatorInfo evaluator) {
        this.evaluator = evaluator;
    }

    @NotNull
    public String getApprovalRequest() {
        return approvalRequest;
    }

    public void setApprovalRequest(String approvalRequest) {
        this.approvalRequest = approvalRequest;
    }

    @XmlAttribute
    private Calendar occurredAt;

    @Override public String toString() {
        // Null request and evaluator are replaced by placeholder text, while a null occurredAt is
        // printed by %tc as 'null'; an empty via list still yields ' actioned via []'.
        return String.format(
                " for approvalRequest '%s' @ %tc, evaluator is %s",
                approvalRequest != null ? approvalRequest : "(unspecified)",
                occurredAt,
                evaluator != null ? evaluator : "(unspecified evaluator)")
                + (via != null ? String.format(" actioned via %s", via) : "");
    }

    @Override public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || !(o instanceof EvaluationEvent)) return false;

        final EvaluationEvent that = (EvaluationEvent) o;

        // via and id take no part in equality, so two events that differ only in channels or
        // database id compare equal.
        if(approvalRequest != null ? !approvalRequest.equals(that.approvalRequest) : that.approvalRequest != null)
            return false;
        if(evaluator != null ? !evaluator.equals(that.evaluator) : that.evaluator != null) return false;
        if(occurredAt != null ? !occurredAt.equals(that.occurredAt) : that.occurredAt != null) return false;

        return true;
    }

    @Override public int hashCode() {
        int result;
        // Uses the same three fields as equals so equal events share a hash; with only
        // approvalRequest set, to a string whose hash is h, the result is 31*(31*0+0)+h = h, and
        // all null gives 0.
        result = occurredAt != null ? occurredAt.hashCode() : 0;
        result = 31 * result + (evaluator != null ? evaluator.hashCode() : 0);
        result = 31 * result + (approvalRequest != null ? approvalRequest.hashCode() : 0);
        return result;
    }

    private Long id;
}
