/*
 * Decides the conclusion of an approval request from its evaluation history under a unanimity
 * rule: the first rejected evaluation rejects the request outright, otherwise approved evaluations
 * are counted against requiredApprovalCount. The handler returns the response entry, succeeded
 * with Approved or Rejected, or refused with the number of approvals still missing. The template
 * getter builds a request template routed to the configured organisation, and both settings come
 * from the @Parameter setters.
 */
package com.dortanex.approval.engine.impl.conclusion;

import com.dortanex.approval.engine.Evaluation;
import com.dortanex.approval.engine.conclusion.DetermineConclusionRequest;
import com.dortanex.approval.engine.conclusion.DetermineConclusionResponse;
import com.dortanex.approval.engine.conclusion.DetermineConclusionResult;
import com.dortanex.approval.engine.conclusion.SufficientIndividualEvaluations;
import com.dortanex.approval.engine.evaluation.EvaluationEvent;
import com.dortanex.approval.engine.evaluation.EvaluationProvided;
import com.dortanex.infrastructure.jini.space.component.annotations.Parameter;
import com.dortanex.infrastructure.jini.space.component.annotations.Take;
import com.dortanex.util.creation.contextual.Contextually;

import java.util.ArrayList;
import java.util.Collection;

import net.jini.core.entry.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Determines the conclusion of an approval request based on it having
 * to be approved unanimously, i.e. one rejection results in the approval
 * request being rejected, whereas reaching the required approval count
 * sees the request become approved.
 */
public class UnanimousConclusionDeterminer {

    /**
     * Always returns a collection holding exactly one response. For example, with
     * requiredApprovalCount 3 and a history of Approved, null outcome, Approved, the count reaches
     * 2 and the response is refused with 1 approval outstanding.
     */
    public Collection<Entry> handleDetermineConclusionRequestEntry(
            @Take(bind = "routing=$parameters.organisation") DetermineConclusionRequest determineConclusionRequestEntry) {
        logger.debug("Received a DetermineConclusionRequest for approval request : "
                + determineConclusionRequestEntry.approvalRequest.id);

        Collection<Entry> outputs = new ArrayList<Entry>();

        DetermineConclusionResponse determineConclusionResponseEntry = Contextually
                .create(DetermineConclusionResponse.class, determineConclusionRequestEntry);

        int countOfApprovals = 0;
        EvaluationProvided evaluationProvided;

        // Only EvaluationProvided events matter; a null outcome, or one other than Approved or
        // Rejected, neither counts nor stops the scan, and each repeated Approved event counts
        // again.
        for (EvaluationEvent event : determineConclusionRequestEntry.evaluationHistory) {
            if (event instanceof EvaluationProvided) {
                evaluationProvided = (EvaluationProvided) event;
                if (evaluationProvided.getOutcome() == null) {
                    continue;
                } else if (evaluationProvided.getOutcome().equals(Evaluation.Rejected)) {
                    // A rejection ends the scan at once, so approvals after it are never counted.
                    DetermineConclusionResult result = new DetermineConclusionResult();
                    result.setConclusion(Evaluation.Rejected);
                    determineConclusionResponseEntry.succeededWith(result);
                    outputs.add(determineConclusionResponseEntry);
                    return outputs;
                } else if (evaluationProvided.getOutcome().equals(Evaluation.Approved)) {
                    countOfApprovals++;
                }
            }
        }

        // Using >= means surplus approvals still approve; if the count was configured as zero or
        // less, an empty history is approved.
        if (countOfApprovals >= requiredApprovalCount) {
            DetermineConclusionResult result = new DetermineConclusionResult();
            result.setConclusion(Evaluation.Approved);
            determineConclusionResponseEntry.succeededWith(result);
        } else {
            // Always at least 1 here, since the count fell short of the requirement.
            SufficientIndividualEvaluations sufficientEvaluations = new SufficientIndividualEvaluations(
                    requiredApprovalCount - countOfApprovals);
            determineConclusionResponseEntry.refusedWith(sufficientEvaluations);
        }

        outputs.add(determineConclusionResponseEntry);
        return outputs;
    }

    public DetermineConclusionRequest getHandleDetermineConclusionRequestEntryTemplate() {
        // The field starts non-null, so this only throws after setOrganisation was given null.
        if (this.organisation != null) {
            DetermineConclusionRequest template = new DetermineConclusionRequest();
            template.routing = this.organisation;
            return template;
        } else {
            throw new RuntimeException(
                    "Configuration parameter 'organisation' must be defined for UnanimousConclusionDeterminer service.");
        }
    }

    public int getRequiredApprovalCount() {
        return requiredApprovalCount;
    }

    @Parameter
    public void setRequiredApprovalCount(String requiredApprovalCount) {
        logger.debug("Required approval count set to: " + requiredApprovalCount);

        // Non-numeric text throws NumberFormatException from parseInt; no range check is applied.
        this.requiredApprovalCount = Integer.parseInt(requiredApprovalCount);
    }

    public String getOrganisation() {
        return organisation;
    }

    @Parameter(required = true)
    public void setOrganisation(String organisation) {
        logger.debug("Organisation set to: " + organisation);

        this.organisation = organisation;
    }

    private final static Logger logger = LoggerFactory.getLogger(UnanimousConclusionDeterminer.class);
    private int requiredApprovalCount = 1;
    private String organisation = "http://www.organisation.example";

}
