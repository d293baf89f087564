/*
 * JPA entity that holds the state of one approval process. It keeps the evaluation history, the
 * conclusion and the time it was reached, the organisation, routing and client URI, and the
 * completion type. It also maps the fields inherited from ProcessEntry to columns through property
 * accessors: startedBy as the approval request, plus state, createdAt and id. Callers add
 * evaluation events through addToHistory, which creates the list if needed and drops duplicates.
 */
package com.dortanex.approval.engine.impl.director.state;

import com.dortanex.approval.engine.ApprovalRequest;
import com.dortanex.approval.engine.Evaluation;
import com.dortanex.approval.engine.ProcessCompletionType;
import com.dortanex.approval.engine.evaluation.EvaluationEvent;
import com.dortanex.infrastructure.jini.space.soa.ProcessEntry;
import com.dortanex.infrastructure.jini.space.soa.ProcessState;
import com.dortanex.util.creation.contextual.ContextuallySet;
import com.dortanex.util.creation.contextual.InContextOf;
import com.dortanex.util.creation.contextual.producer.CollectionInitialiser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.NotNull;

@Entity
@InContextOf (ApprovalRequest.class)
public class ApprovalProcessStateEntry extends ProcessEntry<ApprovalRequest>
{

    private static final long serialVersionUID = 1L;


    // This may still be null when the entry was not built through the contextual mechanism, so
    // addToHistory creates the list itself.
    @ContextuallySet (producer = CollectionInitialiser.class)
    public List<EvaluationEvent> evaluationHistory;

    public Evaluation conclusion;

    public Calendar conclusionTime;

    @NotNull
    @ContextuallySet
    public String organisation;


    @NotNull
    @ContextuallySet
    public String routing;

    @ContextuallySet
    public String clientUri;

    public ProcessCompletionType processCompletionType;

    // Creates the history list on first use. An event that equals one already present is skipped,
    // so adding the same event twice leaves one copy. New events are appended in call order, while
    // the persisted order on load comes from occurredAt.
    public void addToHistory(EvaluationEvent event)
    {
        if (evaluationHistory == null)
            evaluationHistory = new ArrayList<>();
        if (!evaluationHistory.contains(event))
            evaluationHistory.add(event);
    }

    // A null list is ignored. Each element goes through the single-event overload, so duplicates
    // within the list, and against the existing history, are dropped.
    public void addToHistory(List<EvaluationEvent> events)
    {
        if (events != null)
            for (EvaluationEvent event : events) addToHistory(event);
    }

    @Override
    public String toString()
    {
        // The inherited text and the id are joined with no separator between them.
        return "ApprovalProcessStateEntry " + super.toString() + this.id + " for organisation " + this.organisation;
    }


    // Cascading ALL with eager fetch means the events are saved, merged and removed together with
    // this entry and loaded with it. On load they are sorted by occurredAt, oldest first.
    @OneToMany (cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @OrderBy ("occurredAt ASC")
    public List<EvaluationEvent> getEvaluationHistory()
    {
        return evaluationHistory;
    }

    public void setEvaluationHistory(List<EvaluationEvent> evaluationHistory)
    {
        this.evaluationHistory = evaluationHistory;
    }


    // Stored as the constant's name, so reordering Evaluation constants does not change stored
    // values.
    @Enumerated (EnumType.STRING)
    public Evaluation getConclusion()
    {
        return conclusion;
    }

    public void setConclusion(Evaluation conclusion)
    {
        this.conclusion = conclusion;
    }

    // TIMESTAMP keeps both date and time of day.
    @Temporal (TemporalType.TIMESTAMP)
    public Calendar getConclusionTime()
    {
        return conclusionTime;
    }

    public void setConclusionTime(Calendar conclusionTime)
    {
        this.conclusionTime = conclusionTime;
    }

    public String getOrganisation()
    {
        return organisation;
    }

    public void setOrganisation(String organisation)
    {
        this.organisation = organisation;
    }

    public String getClientUri()
    {
        return clientUri;
    }

    public void setClientUri(String clientUri)
    {
        this.clientUri = clientUri;
    }

    public String getRouting()
    {
        return routing;
    }

    public void setRouting(String routing)
    {
        this.routing = routing;
    }

    // The request is held in the inherited startedBy field.
    @OneToOne (cascade = CascadeType.ALL, targetEntity = ApprovalRequest.class, fetch = FetchType.EAGER)
    public ApprovalRequest getApprovalRequest()
    {
        // The request is cascaded with every operation and fetched eagerly, so it is stored and
        // loaded together with this entry.
        return startedBy;
    }

    public void setApprovalRequest(ApprovalRequest approvalRequest)
    {
        this.startedBy = approvalRequest;
    }

    @Enumerated (EnumType.STRING)
    public ProcessCompletionType getProcessCompletionType()
    {
        return processCompletionType;
    }

    public void setProcessCompletionType(ProcessCompletionType processCompletionType)
    {
        this.processCompletionType = processCompletionType;
    }

    // Exposes the inherited state field under the property name processState, stored as the
    // constant's name.
    @Enumerated (EnumType.STRING)
    public ProcessState getProcessState()
    {
        return this.state;
    }

    public void setProcessState(ProcessState processState)
    {
        this.state = processState;
    }

    // Maps the inherited createdAt field as a full timestamp.
    @Temporal (TemporalType.TIMESTAMP)
    public Calendar getCreatedAt()
    {
        return createdAt;
    }

    public void setCreatedAt(Calendar createdAt)
    {
        this.createdAt = createdAt;
    }

    // The inherited string id is the primary key of the table.
    @Id
    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }
}
