/*
 * Drives each approval through a space-based workflow. Every public handler takes a request,
 * response or timer entry, usually together with the matching ApprovalProcessStateEntry, and
 * returns the set of entries to write back. A submitted request starts a conclusion check and a
 * timer at the required conclusion time. A refusal for insufficient evaluations starts the cycle
 * of next evaluator, required response time, evaluation request and evaluation response, followed
 * by a fresh conclusion check. Handlers that take the state entry must add it to their outputs to
 * keep the process alive, and each first ignores processes whose entry is gone or not Active; an
 * ended process is sent to storage, and state queries fall back to storage once the entry is gone.
 */
package com.dortanex.approval.engine.impl.director;

import com.dortanex.approval.engine.ApprovalConcludedEvent;
import com.dortanex.approval.engine.ApprovalPreCondition;
import com.dortanex.approval.engine.ApprovalRequest;
import com.dortanex.approval.engine.ApprovalResponse;
import com.dortanex.approval.engine.ApprovalResult;
import com.dortanex.approval.engine.ApprovalWithdrawn;
import com.dortanex.approval.engine.Evaluation;
import com.dortanex.approval.engine.GetApprovalStatePreCondition;
import com.dortanex.approval.engine.GetApprovalStateRequest;
import com.dortanex.approval.engine.GetApprovalStateResponse;
import com.dortanex.approval.engine.GetApprovalStateResult;
import com.dortanex.approval.engine.ProcessCompletionType;
import com.dortanex.approval.engine.WithdrawApprovalPreCondition;
import com.dortanex.approval.engine.WithdrawApprovalRequest;
import com.dortanex.approval.engine.WithdrawApprovalResponse;
import com.dortanex.approval.engine.conclusion.ConclusionIsPossible;
import com.dortanex.approval.engine.conclusion.DetermineConclusionRequest;
import com.dortanex.approval.engine.conclusion.DetermineConclusionResponse;
import com.dortanex.approval.engine.conclusion.DetermineConclusionResult;
import com.dortanex.approval.engine.conclusion.SufficientIndividualEvaluations;
import com.dortanex.approval.engine.evaluation.EvaluationEventOccurred;
import com.dortanex.approval.engine.evaluation.EvaluationFailed;
import com.dortanex.approval.engine.evaluation.evaluators.DetermineNextEvaluatorPreCondition;
import com.dortanex.approval.engine.evaluation.evaluators.DetermineNextEvaluatorRequest;
import com.dortanex.approval.engine.evaluation.evaluators.DetermineNextEvaluatorResponse;
import com.dortanex.approval.engine.evaluation.evaluators.DetermineNextEvaluatorResult;
import com.dortanex.approval.engine.evaluation.liason.EvaluationRequest;
import com.dortanex.approval.engine.evaluation.liason.EvaluationResponse;
import com.dortanex.approval.engine.evaluation.liason.WithdrawEvaluationRequest;
import com.dortanex.approval.engine.evaluation.liason.WithdrawEvaluationResponse;
import com.dortanex.approval.engine.impl.director.events.ApprovalRequestConclusionTimeReached;
import com.dortanex.approval.engine.impl.director.state.ApprovalProcessStateEntry;
import com.dortanex.approval.engine.impl.director.state.GetApprovalStateProcessState;
import com.dortanex.approval.engine.impl.storage.RetrieveApprovalRequest;
import com.dortanex.approval.engine.impl.storage.RetrieveApprovalResponse;
import com.dortanex.approval.engine.impl.storage.StoreApprovalRequest;
import com.dortanex.approval.engine.impl.storage.StoreApprovalResponse;
import com.dortanex.approval.engine.impl.util.EvaluationEventByDate;
import com.dortanex.approval.engine.scheduling.DetermineEvaluatorRequiredResponseTimePreCondition;
import com.dortanex.approval.engine.scheduling.DetermineEvaluatorRequiredResponseTimeRequest;
import com.dortanex.approval.engine.scheduling.DetermineEvaluatorRequiredResponseTimeResponse;
import com.dortanex.approval.engine.scheduling.EvaluatorRequiredResponseTime;
import com.dortanex.infrastructure.jini.space.component.annotations.Parameter;
import com.dortanex.infrastructure.jini.space.component.annotations.Read;
import com.dortanex.infrastructure.jini.space.component.annotations.Take;
import com.dortanex.infrastructure.jini.space.scheduling.PublishLaterRequestEntry;
import com.dortanex.infrastructure.jini.space.soa.ProcessState;
import com.dortanex.infrastructure.jini.space.soa.ResponseClassifier;
import com.dortanex.util.creation.contextual.Contextually;
import com.dortanex.util.duration.DurationUtility;

import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.ValidatorFactory;

import net.jini.core.entry.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApprovalDirector {

    /**
     * Starts a process from a taken ApprovalRequest. Nothing is bound from the space here, so the
     * state entry is built from the request by Contextually.create and written as one of the
     * outputs. Violated preconditions end the process at once as Refused. A valid request instead
     * yields the first conclusion check, the conclusion-time timer and the new state entry.
     */
    public Set<Entry> submitApproval(@Take ApprovalRequest approvalRequest) {
        logger.debug("The Approval Director has received an approval request with ID : " + approvalRequest.id);
        Set<Entry> outputs = new HashSet<Entry>();
        Set<ApprovalPreCondition> violatedPreconditions = validateApprovalRequest(approvalRequest);

        ApprovalProcessStateEntry processState = Contextually.create(ApprovalProcessStateEntry.class, 
                approvalRequest);
        
        // Routing is derived before branching, so a refused process is stored with its routing
        // too. An organisation listed in no routing collection keeps its own value as its routing.
        processState.routing = mapField(processState.organisation, organisationRoutingMap);
        logger.debug("Determined routing: " + processState.routing);
        
        
        // An empty violation set is the only way a request reaches the evaluation workflow.
        if (violatedPreconditions.isEmpty()) {
            // The first conclusion check is sent straight away. If the conclusion service refuses
            // it for insufficient evaluations, handleDetermineConclusionResponse starts asking
            // evaluators.
            DetermineConclusionRequest determineConclusionRequest = Contextually.create(DetermineConclusionRequest.class, processState);
            determineConclusionRequest.approvalRequest = approvalRequest;
            determineConclusionRequest.requiredConclusionTime = approvalRequest.requiredConclusionTime;
            outputs.add(determineConclusionRequest);
            
            // The timer entry is handed to the publish-later mechanism with writeAt set to the
            // required conclusion time. handleApprovalRequestConclusionTimeReached then ends the
            // process if it is still Active, and consumes the timer without output if the process
            // is already gone.
            PublishLaterRequestEntry approvalTimeout = Contextually.create(PublishLaterRequestEntry.class, 
                    processState);
            ApprovalRequestConclusionTimeReached approvalRequestTimeout = Contextually.create(ApprovalRequestConclusionTimeReached.class, 
                    processState);
            approvalRequestTimeout.requiredConclusionTime = approvalRequest.requiredConclusionTime;
            approvalTimeout.entry = approvalRequestTimeout;
            approvalTimeout.writeAt = approvalRequest.requiredConclusionTime;
            outputs.add(approvalTimeout);
            
            // Every later handler binds to this entry by id. Without it in the outputs, all
            // responses for the process would find nothing and be dropped.
            outputs.add(processState);
        } else {
            // The refusal lists every violated precondition. A request that is both invalid and
            // too close to its deadline reports both ValidRequest and ObtainableConclusionTime.
            ApprovalResponse refusal = Contextually.create(ApprovalResponse.class, approvalRequest);
            refusal.refusedWith(violatedPreconditions);
            outputs.add(refusal);
            
            // A refused process still goes through storage. The entry is written as Completed so
            // that handleStoreApprovalResponse, whose template matches on the stored state, can
            // take it when storage answers.
            processState.state = ProcessState.Completed;
            processState.processCompletionType = ProcessCompletionType.Refused;
            outputs.add(processState);
            
            outputs.add(createStoreApprovalRequest(processState));
        }
        
        return outputs;
    }

    
    /**
     * Returns the key of the first collection that contains value, in the map's iteration order.
     * When no collection contains it, or the map is null or empty, value itself is returned.
     * Example: with {"r1" -> ["orgA", "orgB"]}, orgB maps to r1 and orgC stays orgC. With a
     * HashMap, a value listed under two keys may map to either key.
     */
    public static <T> T mapField(T value, Map<T, Collection<T>> valueMap) {
        if (valueMap == null || valueMap.isEmpty()) return value;
        
        for (Map.Entry<T, Collection<T>> entry : valueMap.entrySet()) {
            if (entry.getValue().contains(value)) {
                return entry.getKey();
            }
        }
                
        return value;
    }

    
    /**
     * Reacts to a conclusion check. Success ends the process with the conclusion, and a refusal
     * for insufficient evaluations asks for the next evaluator. Any other refusal, or a failure,
     * ends the process as Failed. The state entry is taken with a wait of up to ten seconds, so a
     * process whose entry has already been stored and removed gives null here.
     */
    public Set<Entry> handleDetermineConclusionResponse(@Take(id = "response") DetermineConclusionResponse determineConclusionResponse, 
            @Take(bind = "id = response.destinationProcess", waitUpTo = "PT10S") ApprovalProcessStateEntry approvalProcessStateEntry) {
        Set<Entry> outputs = new HashSet<Entry>();
        // A missing entry means the process has left the space, so the response is consumed
        // without output.
        if (approvalProcessStateEntry == null) {
            logger.info("A DetermineConclusionResponse was received for approval request with ID " + determineConclusionResponse.destinationProcess + 
                ". The process has already completed and no further action is required.");
            return outputs;
        } else if (approvalProcessStateEntry.state != null && !approvalProcessStateEntry.state.equals(ProcessState.Active)) {
            logger.info("A DetermineConclusionResponse was received for approval request with ID " + determineConclusionResponse.destinationProcess + 
                ". The process is not in an active state.  Current state is " + approvalProcessStateEntry.state);
            outputs.add(approvalProcessStateEntry);
            return outputs;
        } else if (determineConclusionResponse.classifier.equals(ResponseClassifier.Success)) {
            logger.info("Processing a successful determineConclusionResponseEntry for approval request with ID " + approvalProcessStateEntry.id);
            // The reply to the requester carries the current time as its conclusion time. The
            // state entry below records the response's createdAt instead.
            ApprovalResponse approvalResponseEntry = createApprovalResponse(approvalProcessStateEntry, determineConclusionResponse.result.getConclusion());
            outputs.add(approvalResponseEntry);
            
            approvalProcessStateEntry.conclusion = determineConclusionResponse.result.getConclusion();
            approvalProcessStateEntry.conclusionTime = determineConclusionResponse.createdAt;
            approvalProcessStateEntry.state = ProcessState.Completed;
            approvalProcessStateEntry.processCompletionType = ProcessCompletionType.Successful;
            outputs.add(approvalProcessStateEntry);
            
            // send the approval conclusion to the event publishers
            ApprovalConcludedEvent approvalConcludedEvent = Contextually.create(ApprovalConcludedEvent.class,
            		approvalProcessStateEntry);
        		approvalConcludedEvent.approvalRequest = approvalProcessStateEntry.getApprovalRequest();
        		approvalConcludedEvent.expireAfter = 3600000L;
        		outputs.add(approvalConcludedEvent);
            
            // The completed entry stays in the space until handleStoreApprovalResponse takes it
            // after storage confirms. The earlier timer then finds no entry and does nothing.
            outputs.add(createStoreApprovalRequest(approvalProcessStateEntry));
        } else if (determineConclusionResponse.classifier.equals(ResponseClassifier.Refused)) {
            logger.debug("Processing a service refusal for determineConclusionResponseEntry for approval request with ID " + approvalProcessStateEntry.id);
            // Insufficient evaluations keep the process going rather than ending it. The
            // next-evaluator request carries the state entry's evaluation history, the original
            // request and its required conclusion time.
            if (determineConclusionResponse.isRefusedWith(SufficientIndividualEvaluations.class)) {
            	   logger.debug("Insufficient approvals for approval reqeust with ID " + approvalProcessStateEntry.id);
                DetermineNextEvaluatorRequest determineNextEvaluatorRequestEntry = Contextually.create(DetermineNextEvaluatorRequest.class, 
                        approvalProcessStateEntry);
                determineNextEvaluatorRequestEntry.evaluationHistory = approvalProcessStateEntry.evaluationHistory;
                determineNextEvaluatorRequestEntry.approvalRequest = approvalProcessStateEntry.startedBy;
                determineNextEvaluatorRequestEntry.requiredConclusionTime = approvalProcessStateEntry.startedBy.requiredConclusionTime;
                
                // the next evaluator must be determined within 90% of the time remaining until the required conclusion time
                Calendar requiredConclusionTime = determineNextEvaluatorRequestEntry.requiredConclusionTime;
                Calendar currentTime = Calendar.getInstance();
                // Example: with the conclusion time 1,000 s away, diff is 1,000,000 ms and 90% of
                // it is 900,000 ms, so relevantUntil is 900 s from now. A conclusion time already
                // past gives a negative diff, and therefore a relevantUntil before now.
                long diff = requiredConclusionTime.getTimeInMillis() - currentTime.getTimeInMillis();
                // The cast truncates toward zero, so fractions of a millisecond are dropped.
                long fractionalTimeDifference = (long) (diff * 0.9);
                long timeToEvaluate = currentTime.getTimeInMillis() + fractionalTimeDifference;
                Calendar evaluatorMustRespondBy = Calendar.getInstance();
                evaluatorMustRespondBy.setTimeInMillis(timeToEvaluate);
                
                determineNextEvaluatorRequestEntry.relevantUntil = evaluatorMustRespondBy;
                logger.debug("######Routing in approval system: " + determineNextEvaluatorRequestEntry.routing);
                outputs.add(determineNextEvaluatorRequestEntry);
                // The entry goes back still Active so the DetermineNextEvaluatorResponse can take
                // it.
                outputs.add(approvalProcessStateEntry);
            } else if (determineConclusionResponse.isRefusedWith(ConclusionIsPossible.class)) {
                logger.debug("Conclusion not possible for approval request with ID " + approvalProcessStateEntry.id);
                ApprovalResponse approvalResponseEntry = Contextually.create(ApprovalResponse.class, approvalProcessStateEntry.startedBy);
                approvalResponseEntry.failedWith("Conclusion not possible");
                outputs.add(approvalResponseEntry);
                approvalProcessStateEntry.state = ProcessState.Completed;
                approvalProcessStateEntry.processCompletionType = ProcessCompletionType.Failed;
                outputs.add(approvalProcessStateEntry);                
                outputs.add(createStoreApprovalRequest(approvalProcessStateEntry));
            } else {
                ApprovalResponse approvalResponseEntry = Contextually.create(ApprovalResponse.class, approvalProcessStateEntry.startedBy);
                approvalResponseEntry.failedWith("Unknown precondition not met");
                outputs.add(approvalResponseEntry);
                approvalProcessStateEntry.state = ProcessState.Completed;
                outputs.add(approvalProcessStateEntry);
                approvalProcessStateEntry.processCompletionType = ProcessCompletionType.Failed;
                outputs.add(createStoreApprovalRequest(approvalProcessStateEntry));                
            }
        } else {
            // A failure of the conclusion service ends the process as Failed and passes the
            // service's failure reason to the requester.
            ApprovalResponse approvalResponseEntry = Contextually.create(ApprovalResponse.class, approvalProcessStateEntry.startedBy);
            approvalResponseEntry.failedWith(determineConclusionResponse.failureReason);
            outputs.add(approvalResponseEntry);
            approvalProcessStateEntry.state = ProcessState.Completed;
            outputs.add(approvalProcessStateEntry);
            approvalProcessStateEntry.processCompletionType = ProcessCompletionType.Failed;
            outputs.add(createStoreApprovalRequest(approvalProcessStateEntry));            
        }
        
        return outputs;
    }

    
    /**
     * Turns the evaluator's required response time into an EvaluationRequest on success. Any
     * refusal or failure ends the process as Failed. A refusal is explained by
     * ConclusionTimeIsInTheFuture when that reason is listed, and by a generic message otherwise.
     */
    public Set<Entry> handleDetermineEvaluatorRequiredResponseTimeResponse(@Take(id = "response") DetermineEvaluatorRequiredResponseTimeResponse determineEvaluatorRequiredResponseTimeResponse, 
            @Take(bind = "id=response.destinationProcess", waitUpTo = "PT10S") ApprovalProcessStateEntry approvalProcessStateEntry) {
        Set<Entry> outputs = new HashSet<Entry>();
        if (approvalProcessStateEntry == null) {
            logger.info("A DetermineEvaluatorRequiredResponseTimeResponse was received for approval with ID " + determineEvaluatorRequiredResponseTimeResponse.destinationProcess +
                ". The process has already completed and no further action is required.");
            return outputs;	
        } else if (approvalProcessStateEntry.state != null && !approvalProcessStateEntry.state.equals(ProcessState.Active)) {
            logger.info("A determineEvaluatorRequiredResponseTimeResponse was received for approval request with ID " + determineEvaluatorRequiredResponseTimeResponse.destinationProcess +
                ". The process is not in an active state.  Current state is " + approvalProcessStateEntry.state);
            outputs.add(approvalProcessStateEntry);
            return outputs;
        } else if (determineEvaluatorRequiredResponseTimeResponse.classifier.equals(ResponseClassifier.Success)) {
            logger.debug("Processing a successful determineEvaluatorRequiredResponseTimeResponseEntry for approval request with ID " + approvalProcessStateEntry.id);
            // The evaluation request is written, and the entry goes back Active so that later
            // evaluation events and the evaluation response can take it.
            outputs.add(createEvaluationRequest(determineEvaluatorRequiredResponseTimeResponse, approvalProcessStateEntry));
            outputs.add(approvalProcessStateEntry);
        } else {
            // The reply is created up front because all three non-success outcomes send a failure
            // to the original requester and differ only in the message.
            ApprovalResponse approvalResponseEntry = Contextually.create(ApprovalResponse.class, approvalProcessStateEntry.startedBy);
            if (determineEvaluatorRequiredResponseTimeResponse.classifier .equals(ResponseClassifier.Refused)) {
                if (determineEvaluatorRequiredResponseTimeResponse.refusalReasons.contains(DetermineEvaluatorRequiredResponseTimePreCondition.ConclusionTimeIsInTheFuture)) {
                    logger.debug("Processing a service refusal for determineEvaluatorRequiredResponseTimeResponseEntry for approval request with ID " + approvalProcessStateEntry.id);                    
                    approvalResponseEntry.failedWith(DetermineEvaluatorRequiredResponseTimePreCondition.ConclusionTimeIsInTheFuture.toString());
                } else {
                    // this should never occur, but if it does the state should be failed
                    logger.debug("Processing a service failure for determineEvaluatorRequiredResponseTimeResponseEntry for approval request with ID " + approvalProcessStateEntry.id);
                    approvalResponseEntry.failedWith("Unknown DetermineEvaluatorRequiredResponseTime precondition not met so we could not continue the process and must write a failed approval response to space");
                }
            } else {
                approvalResponseEntry.failedWith(determineEvaluatorRequiredResponseTimeResponse.failureReason);
            }
            outputs.add(approvalResponseEntry);
            
            // Every non-success outcome ends as Completed/Failed and requests storage, like the
            // other handlers' failure paths.
            approvalProcessStateEntry.state = ProcessState.Completed;
            outputs.add(approvalProcessStateEntry);
            approvalProcessStateEntry.processCompletionType = ProcessCompletionType.Failed;
            outputs.add(createStoreApprovalRequest(approvalProcessStateEntry));
        }
        
        return outputs;
    }


    /**
     * Acts on the choice of the next evaluator. A named evaluator leads to a
     * required-response-time request. A missing evaluator, any refusal or a failure ends the
     * process as Failed.
     */
    public Set<Entry> handleDetermineNextEvaluatorResponse(@Take(id = "response") DetermineNextEvaluatorResponse determineNextEvaluatorResponse,
        @Take(bind = "id = response.destinationProcess", waitUpTo = "PT10S") ApprovalProcessStateEntry approvalProcessStateEntry) {
        Set<Entry> outputs = new HashSet<Entry>();
        if (approvalProcessStateEntry == null) {
            logger.info("A DetermineNextEvaluatorResponse was received for approval request with ID " + determineNextEvaluatorResponse.destinationProcess +
                ". The process has already completed and no further action is required.");
            return outputs;
        } else if (approvalProcessStateEntry.state != null && !approvalProcessStateEntry.state.equals(ProcessState.Active)) {
            logger.info("A determineNextEvaluatorResponse was received for approval request with ID " + determineNextEvaluatorResponse.destinationProcess +
                ". The process is not in an active state.  Current state is " + approvalProcessStateEntry.state);
            outputs.add(approvalProcessStateEntry);
            return outputs;
        }
        
        // Failed-evaluation events reported by the service are appended before the classifier is
        // checked. They are therefore kept in the stored history whatever the outcome, and an
        // empty collection adds nothing.
        for (EvaluationFailed evaluationFailed : determineNextEvaluatorResponse.evaluationFailedEvents) {
            approvalProcessStateEntry.addToHistory(evaluationFailed);
        }
        
        if (determineNextEvaluatorResponse.classifier.equals(ResponseClassifier.Success)) {
            logger.debug("Processing a successful determineNextEvaluatorResponse for approval request with ID "+approvalProcessStateEntry.id);
            // A successful answer without an evaluator means no candidate is left. The process
            // cannot gather more evaluations, so it ends as Failed.
            if (determineNextEvaluatorResponse.result.getNextEvaluator() == null) {
                ApprovalResponse approvalResponseEntry = Contextually.create(ApprovalResponse.class, 
                    approvalProcessStateEntry.startedBy);
                approvalResponseEntry.failedWith("No more evaluators available to approve this request");
                outputs.add(approvalResponseEntry);                
                approvalProcessStateEntry.state = ProcessState.Completed;
                approvalProcessStateEntry.processCompletionType = ProcessCompletionType.Failed;
                outputs.add(approvalProcessStateEntry);
                outputs.add(createStoreApprovalRequest(approvalProcessStateEntry));
            } else {
                // The entry goes back Active while the scheduling service computes the evaluator's
                // deadline.
                outputs.add(createDetermineEvaluatorRequiredResponseTimeRequest(determineNextEvaluatorResponse, approvalProcessStateEntry));
                outputs.add(approvalProcessStateEntry);
            }
        } else {
            ApprovalResponse approvalResponseEntry = Contextually.create(ApprovalResponse.class, 
                approvalProcessStateEntry.startedBy);
            if (determineNextEvaluatorResponse.classifier.equals(ResponseClassifier.Refused)) {
                // ValidRequest is checked before RequestContainsSufficientInformation, so when
                // both are listed the message starts with "Invalid request". Example:
                // refusalMessage "no organisation" gives "Invalid request: no organisation", and a
                // null message gives "Invalid request (no further details available)".
                if (determineNextEvaluatorResponse.refusalReasons.contains(DetermineNextEvaluatorPreCondition.ValidRequest)) {
                    logger.debug("Processing a service refusal for determineNextEvaluatorResponse for approval request with ID " + approvalProcessStateEntry.id);
                    approvalResponseEntry.failedWith("Invalid request" + (determineNextEvaluatorResponse.refusalMessage != null ? ": " + determineNextEvaluatorResponse.refusalMessage : " (no further details available)"));
                } else if (determineNextEvaluatorResponse.refusalReasons.contains(DetermineNextEvaluatorPreCondition.RequestContainsSufficientInformation)) {
                    logger.debug("Processing a service refusal for determineNextEvaluatorResponse for approval request with ID " + approvalProcessStateEntry.id);
                    approvalResponseEntry.failedWith("Missing required information" + (determineNextEvaluatorResponse.refusalMessage != null ? ": " + determineNextEvaluatorResponse.refusalMessage : " (no further details available)"));
                } else {
                    // this should never occur, but if it does the state should be failed
                    logger.debug("Processing a service failure for determineNextEvaluatorResponse for approval request with ID " + approvalProcessStateEntry.id);
                    // Other reasons are reported in full: the refusal message and ": " when a
                    // message is present, then the reason collection's toString.
                    approvalResponseEntry.failedWith("Unexpected DetermineNextEvaluator precondition was not met: " + (determineNextEvaluatorResponse.refusalMessage != null ? determineNextEvaluatorResponse.refusalMessage + ": " : "") + determineNextEvaluatorResponse.refusalReasons.toString());
                }
            } else {
                // A failure that is not a refusal passes the service's failure reason through
                // unchanged.
                approvalResponseEntry.failedWith(determineNextEvaluatorResponse.failureReason);
            }
            outputs.add(approvalResponseEntry);
            approvalProcessStateEntry.state = ProcessState.Completed;
            approvalProcessStateEntry.processCompletionType = ProcessCompletionType.Failed;
            outputs.add(approvalProcessStateEntry);
            outputs.add(createStoreApprovalRequest(approvalProcessStateEntry));
        }
        
        return outputs;
    }

    
    /**
     * Every evaluation response triggers a fresh conclusion check on the merged history. The
     * liaison writes its events with the response, so the state entry may be held by
     * handleEvaluationEvent for a moment: like the other handlers, this one waits for it.
     */
    public Set<Entry> handleEvaluationResponse(@Take(id = "response") EvaluationResponse evaluationResponse, 
            @Take(bind = "id = response.destinationProcess", waitUpTo = "PT10S") ApprovalProcessStateEntry approvalProcessStateEntry) {
        Set<Entry> outputs = new HashSet<Entry>();
        
        // A missing or inactive entry is handled as in the other handlers, so a response that
        // arrives after completion or withdrawal changes nothing.
        if (approvalProcessStateEntry == null) {
            logger.info("A EvaluationResponse was received for approval request with ID " + evaluationResponse.destinationProcess + ". The process has already completed and no further action is required.");
            return outputs;        		
        } else if (approvalProcessStateEntry.state != null && !approvalProcessStateEntry.state.equals(ProcessState.Active)) {
            logger.info("A evaluationResponse was received for approval request with ID " + evaluationResponse.destinationProcess + ". The process is not in an active state.  Current state is " + approvalProcessStateEntry.state);
            outputs.add(approvalProcessStateEntry);
            return outputs;
        }
        
        // Order matters here. createDetermineConclusionRequest reads the state entry's history, so
        // merging first is what puts this response's events into the check.
        approvalProcessStateEntry.addToHistory(evaluationResponse.evaluationHistory);
        outputs.add(createDetermineConclusionRequest(approvalProcessStateEntry));
        outputs.add(approvalProcessStateEntry);
        
        return outputs;
    }

    
    /**
     * Handles the timer scheduled by submitApproval. It waits only up to one second for the state
     * entry. A process that is still Active is ended here: successfully when a conclusion is
     * recorded, and as expired otherwise.
     */
    public Set<Entry> handleApprovalRequestConclusionTimeReached(@Take(id = "timeout") ApprovalRequestConclusionTimeReached approvalRequestConclusionTimeReached, 
            @Take(bind = "id = timeout.inContextOf", waitUpTo = "PT1S") ApprovalProcessStateEntry approvalProcessStateEntry) {
        Set<Entry> outputs = new HashSet<Entry>();
        // Once a completed process has been stored, its entry is gone and the timer is consumed
        // here without output.
        if (approvalProcessStateEntry == null) {
            logger.info("Received an ApprovalRequestConclusionTimeReached for approval request with ID " + approvalRequestConclusionTimeReached.inContextOf + ". The process has already completed and no further action is required.");
            return outputs;
        } else if (approvalProcessStateEntry.state != null && !approvalProcessStateEntry.state.equals(ProcessState.Active)) {
            logger.info("A approvalRequestConclusionTimeReached was received for approval request with ID " + approvalRequestConclusionTimeReached.inContextOf + ". The process is not in an active state.  Current state is " + approvalProcessStateEntry.state);
            outputs.add(approvalProcessStateEntry);            
            return outputs;
        }
        
        ApprovalResponse approvalResponse = Contextually.create(ApprovalResponse.class, approvalProcessStateEntry.startedBy);
        
        // A recorded conclusion is reported as success with the stored conclusion time, the
        // original request and the full history, added to the result's own list.
        if (approvalProcessStateEntry.conclusion != null) {
	        ApprovalResult approvalResult = new ApprovalResult();
	        approvalResult.setConclusion(approvalProcessStateEntry.conclusion);
	        approvalResult.setConclusionTime(approvalProcessStateEntry.conclusionTime);
	        approvalResult.setApprovalRequest(approvalProcessStateEntry.startedBy);
	        approvalResult.getEvaluationHistory().addAll(approvalProcessStateEntry.evaluationHistory);
	        approvalResponse.succeededWith(approvalResult);
	        approvalProcessStateEntry.processCompletionType = ProcessCompletionType.Successful;
        } else {
            logger.warn("The approval request with ID (" + approvalProcessStateEntry.startedBy.id + ") " +
                "was not concluded within the allocated time period and has expired");
            approvalResponse.failedWith("The approval request with ID (" + approvalProcessStateEntry.startedBy.id + ") " +
                "was not concluded within the allocated time period and has expired");
            approvalProcessStateEntry.processCompletionType = ProcessCompletionType.Failed;
        }
        outputs.add(approvalResponse);
        
        // Both outcomes end the process as Completed and request storage.
        approvalProcessStateEntry.state = ProcessState.Completed;
        outputs.add(approvalProcessStateEntry);
        outputs.add(createStoreApprovalRequest(approvalProcessStateEntry));
        
        return outputs;
    }

    
    /**
     * Withdraws an Active process. It marks the state entry Cancelled, asks the evaluation side to
     * withdraw through a WithdrawEvaluationRequest, and answers the withdrawer with
     * ApprovalWithdrawn straight away. The entry is bound by the request's approvalId; an unknown
     * id leaves it null, which validation reports as KnownRequest.
     */
    public Set<Entry> withdrawApproval(@Take(id = "request") WithdrawApprovalRequest withdrawApprovalRequest, 
            @Take(bind = "id = request.approvalId", waitUpTo = "PT10S") ApprovalProcessStateEntry approvalProcessStateEntry) {
        Set<Entry> outputs = new HashSet<Entry>();
        // The withdraw response is created early because both the refusal path and the success
        // path reply with it.
        WithdrawApprovalResponse withdrawApprovalResponse = Contextually.create(WithdrawApprovalResponse.class, withdrawApprovalRequest);
        
        /* If the process state for the approval request is in a state other than active we should ignore it*/
        if (approvalProcessStateEntry != null && 
            approvalProcessStateEntry.state != null && 
            !approvalProcessStateEntry.state.equals(ProcessState.Active)) 
        {
            // An entry that has already ended is only put back; the withdrawer gets no
            // WithdrawApprovalResponse on this path.
            logger.info("A WithdrawApprovalRequest was received for approval request with ID " + withdrawApprovalRequest.sourceProcess + ". The process is not in an active state.  Current state is " + approvalProcessStateEntry.state);            
            outputs.add(approvalProcessStateEntry);
            return outputs;
        }
        
        /* If the request to withdraw is invalid or its approval is unknown, we should respond with a refusal response */
        Set<WithdrawApprovalPreCondition> violatedPreconditions = validateWithdrawApprovalRequest(withdrawApprovalRequest, 
            approvalProcessStateEntry);        
        // On refusal, a found entry is put back unchanged, since taking it removed it from the
        // space.
        if (!violatedPreconditions.isEmpty()) {
            withdrawApprovalResponse.refusedWith(violatedPreconditions);
            outputs.add(withdrawApprovalResponse);            
            if (approvalProcessStateEntry != null) outputs.add(approvalProcessStateEntry);
            return outputs;
        }
        
        WithdrawEvaluationRequest withdrawEvaluationRequest = Contextually.create(
            WithdrawEvaluationRequest.class,
            approvalProcessStateEntry);
        withdrawEvaluationRequest.withdrawApprovalRequest = withdrawApprovalRequest;
        withdrawEvaluationRequest.organisation = approvalProcessStateEntry.startedBy.organisation;
        outputs.add(withdrawEvaluationRequest);
        
        // Cancelled makes every later handler skip the process as not Active, and it is the state
        // that handleStoreApprovalResponse later matches. Storage is not requested here; that
        // happens when the WithdrawEvaluationResponse arrives.
        approvalProcessStateEntry.state = ProcessState.Cancelled;
        outputs.add(approvalProcessStateEntry);
        
        // The withdrawer is answered before the evaluation side confirms the withdrawal.
        withdrawApprovalResponse.succeededWith(new ApprovalWithdrawn());
        outputs.add(withdrawApprovalResponse);        
        
        return outputs;
    }

    
    /**
     * Finishes a withdrawal once the evaluation side answers, whatever its classifier. The state
     * entry is only read, so the copy in the space stays Cancelled. handleStoreApprovalResponse
     * later takes it by matching the Cancelled state carried in the store request.
     */
    public Set<Entry> handleWithdrawEvaluationResponse(@Take(id = "response") WithdrawEvaluationResponse withdrawEvaluationResponse, 
            @Read(bind = "id = response.destinationProcess", waitUpTo = "PT10S") ApprovalProcessStateEntry approvalProcessStateEntry) {
        Set<Entry> outputs = new HashSet<Entry>();
        
        // An entry that is already gone means storage has finished, so the response is consumed
        // without output.
        if (approvalProcessStateEntry == null) {
            logger.info("Received an WithdrawEvaluationResponse for approval request with ID " + withdrawEvaluationResponse.id + ". The process has already completed and no further action is required.");
            return outputs;
        }
        
        // The original requester receives a refusal with RequestNotWithdrawn. The Failed
        // completion type is set only on this read instance, which reaches storage inside the
        // store request.
        ApprovalResponse approvalResponse = Contextually.create(ApprovalResponse.class, approvalProcessStateEntry.startedBy);
        approvalResponse.refusedWith(ApprovalPreCondition.RequestNotWithdrawn);
        approvalProcessStateEntry.state = ProcessState.Cancelled;
        approvalProcessStateEntry.processCompletionType = ProcessCompletionType.Failed;
        outputs.add(approvalResponse);
        outputs.add(createStoreApprovalRequest(approvalProcessStateEntry));
        
        return outputs;
    }
    
    
    /**
     * Answers a state query. The state entry is read, not taken, so a query does not remove it
     * from the space. A live entry is answered at once. A missing one is looked up in storage, and
     * handleRetrieveApprovalResponse finishes the query.
     */
    public Set<Entry> getApprovalState(@Take(id = "request") GetApprovalStateRequest getApprovalStateRequest, 
        @Read(bind = "id = request.approvalId", waitUpTo = "PT10S") ApprovalProcessStateEntry approvalProcessStateEntry)     
    {
        Set<Entry> outputs = new HashSet<Entry>();
        GetApprovalStateResponse response = Contextually.create(GetApprovalStateResponse.class, getApprovalStateRequest);
        if (approvalProcessStateEntry == null) {
            // No response is written on this path. GetApprovalStateProcessState keeps the query
            // until storage answers and is matched by approvalId, which is why both entries get
            // the query's approvalId.
            RetrieveApprovalRequest retrieveApprovalRequest = Contextually.create(RetrieveApprovalRequest.class);
            retrieveApprovalRequest.approvalId = getApprovalStateRequest.approvalId;
            GetApprovalStateProcessState getApprovalStateProcessState = Contextually.create(GetApprovalStateProcessState.class, getApprovalStateRequest);
            getApprovalStateProcessState.getApprovalStateRequest = getApprovalStateRequest;
            getApprovalStateProcessState.approvalId = getApprovalStateRequest.approvalId;
            outputs.add(retrieveApprovalRequest);
            outputs.add(getApprovalStateProcessState);
        } else {
            GetApprovalStateResult result = new GetApprovalStateResult();
            result.setApprovalRequest(approvalProcessStateEntry.startedBy);
            result.getEvaluationHistory().addAll(approvalProcessStateEntry.evaluationHistory);
            // The history is sorted with EvaluationEventByDate on the result's own list, leaving
            // the state entry's history order unchanged.
            Collections.sort(result.getEvaluationHistory(), new EvaluationEventByDate());
            // The space's ProcessState is converted to the engine's ProcessState by constant name,
            // so the two enums must share names or valueOf throws IllegalArgumentException. A null
            // state leaves the result's state unset.
            if (approvalProcessStateEntry.state != null) result.setProcessState(com.dortanex.approval.engine.ProcessState.valueOf(approvalProcessStateEntry.state.name()));
            result.setConclusion(approvalProcessStateEntry.conclusion);
            result.setConclusionTime(approvalProcessStateEntry.getConclusionTime());
            result.setProcessCompletionType(approvalProcessStateEntry.getProcessCompletionType());
            response.succeededWith(result);
            outputs.add(response);
        }
        
        return outputs;
    }
 
    
    /**
     * Completes a state query that had to go to storage. The storage response is paired with the
     * kept query through the requested approvalId. A GetApprovalStateResponse is written unless no
     * kept query turns up within ten seconds; in that case only an error is logged and the storage
     * response is consumed.
     */
    public Set<Entry> handleRetrieveApprovalResponse(@Take(id = "response") RetrieveApprovalResponse retrieveApprovalResponse, 
        @Take(bind = "approvalId = response.responseTo.approvalId", waitUpTo = "PT10S") GetApprovalStateProcessState getApprovalStateProcessState)     
    {
        Set<Entry> outputs = new HashSet<Entry>();
        if (getApprovalStateProcessState == null) {
            logger.error("An RetrieveApprovalResponse was received without a corresponding getApprovalStateProcessState");
        } else {
            GetApprovalStateResponse response = Contextually.create(GetApprovalStateResponse.class, 
                getApprovalStateProcessState.getApprovalStateRequest);
            response.approvalId = getApprovalStateProcessState.getApprovalStateRequest.approvalId;
            // Success builds the same result shape as getApprovalState from the stored record. A
            // refusal from storage is reported as ApprovalRequestIsKnown not being met.
            if (retrieveApprovalResponse.classifier.equals(ResponseClassifier.Success)) {
                GetApprovalStateResult result = new GetApprovalStateResult();
                result.setApprovalRequest(retrieveApprovalResponse.result.getApprovalRequest());
                result.getEvaluationHistory().addAll(retrieveApprovalResponse.result.evaluationHistory);
                Collections.sort(result.getEvaluationHistory(), new EvaluationEventByDate());
                result.setProcessState(com.dortanex.approval.engine.ProcessState.valueOf(retrieveApprovalResponse.result.state.name()));
                result.setConclusion(retrieveApprovalResponse.result.conclusion);
                result.setConclusionTime(retrieveApprovalResponse.result.getConclusionTime());
                result.setProcessCompletionType(retrieveApprovalResponse.result.getProcessCompletionType());                
                response.succeededWith(result);
            } else if (retrieveApprovalResponse.classifier.equals(ResponseClassifier.Refused)) {
                response.refusedWith(GetApprovalStatePreCondition.ApprovalRequestIsKnown);
            } else {
                response.failedWith(retrieveApprovalResponse.failureReason);
            }
            outputs.add(response);
        }
        
        return outputs;
    }

    
    /**
     * Records a single evaluation event in its process's history, finding the process through the
     * approval request id inside the event. It only updates state and leaves the conclusion check
     * to handleEvaluationResponse. Because the entry is taken and put back, events for one process
     * are applied one after another.
     */
    public Set<Entry> handleEvaluationEvent(@Take(id = "event") EvaluationEventOccurred evaluationEvent, 
        @Take(bind = "id = event.evaluationEvent.approvalRequest", waitUpTo = "PT10S") ApprovalProcessStateEntry approvalProcessStateEntry) 
    {
        Set<Entry> outputs = new HashSet<Entry>();        
		// An event for a process that has left the space is dropped.
		if (approvalProcessStateEntry == null) {
		    logger.info("Received an EvaluationEventOccurred for approval request. The process has already completed and no further action is required.");
		    return outputs;
		} else if (approvalProcessStateEntry.state != null && !approvalProcessStateEntry.state.equals(ProcessState.Active)) {
            logger.info("An EvaluationEventOccurred was received for approval request with ID " + evaluationEvent.inContextOf  + ". The approval process is not in an active state.  Current state is " + approvalProcessStateEntry.state);
		    outputs.add(approvalProcessStateEntry);
		    return outputs;
		}
		
	    // The entry must go back to the space after this change, or every later handler for the
	    // process would find nothing.
	    approvalProcessStateEntry.addToHistory(evaluationEvent.evaluationEvent);
	    logger.debug("Handle an event for approval with ID: " + approvalProcessStateEntry.id + " : " + approvalProcessStateEntry.evaluationHistory 
            + ", evaluation approval ID: " + evaluationEvent.evaluationEvent.getApprovalRequest());
        outputs.add(approvalProcessStateEntry);
        return outputs;
    }

    
    /**
     * Only a state entry in the state it was stored in (Completed, or Cancelled after a withdrawal)
     * matches, so an active process is never taken here. On success the state entry is not written
     * back, so an ended process stays in the space only until storage confirms it.
     */
    public Set<Entry> handleStoreApprovalResponse(@Take(id = "response") StoreApprovalResponse storeApprovalResponse, 
        @Take(template = "handleStoreApprovalResponseTemplate", bind = "id = response.destinationProcess, state = response.responseTo.approvalProcessStateEntry.state", waitUpTo = "PT10S") ApprovalProcessStateEntry approvalProcessStateEntry) 
    {
        Set<Entry> outputs = new HashSet<Entry>();
		if (approvalProcessStateEntry == null) {
		    logger.info("Received an StoreApprovalResponse for approval request. The process has already completed and no further action is required.");
		    return outputs;
		} else if (storeApprovalResponse.classifier.equals(ResponseClassifier.Success)) {
		    logger.debug("ApprovalProcessState " + storeApprovalResponse.responseTo.sourceProcess + " was stored successfully.");
		} else if (storeApprovalResponse.classifier.equals(ResponseClassifier.Failed)) {
		    // A failed store is retried. The original StoreApprovalRequest is published again
		    // after PT10M, ten minutes, and the entry is put back so the next
		    // StoreApprovalResponse can still match it.
		    PublishLaterRequestEntry storageFailure = Contextually.create(PublishLaterRequestEntry.class, 
		        approvalProcessStateEntry);
		    storageFailure.entry = storeApprovalResponse.responseTo;
		    storageFailure.writeAfterMS = DurationUtility.asMilliseconds("PT10M"); // retry the store request later
		    outputs.add(storageFailure);
            outputs.add(approvalProcessStateEntry);
		} else {
		    // Any other classifier puts the entry back without a retry, so it stays in the space.
		    logger.error("We could not store the ApprovalProcessStateEntry " + approvalProcessStateEntry.id + " because of a precondition that failed.");
		    outputs.add(approvalProcessStateEntry); // write the process state entry with a template of completed state
		}
        
        return outputs;
    }
    
    /**
     * Template for handleStoreApprovalResponse. Fields left null match anything; its bind replaces
     * state = Completed with the state of the entry that was stored.
     */
    public ApprovalProcessStateEntry getHandleStoreApprovalResponseTemplate() {
        ApprovalProcessStateEntry template = new ApprovalProcessStateEntry();
        template.state = ProcessState.Completed;
        return template;
    }
    
    /**
     * Wraps the state entry in a storage request built in its context. Callers set the final state
     * before calling, because handleStoreApprovalResponse binds on
     * responseTo.approvalProcessStateEntry.state to find the entry in the space.
     */
    public StoreApprovalRequest createStoreApprovalRequest(ApprovalProcessStateEntry approvalProcessStateEntry) {
        StoreApprovalRequest storeApprovalRequest = Contextually.create(StoreApprovalRequest.class, 
            approvalProcessStateEntry);
        storeApprovalRequest.approvalProcessStateEntry = approvalProcessStateEntry;
        return storeApprovalRequest;
    }

    /**
     * Seconds of lead time, added to the current time by validateApprovalRequest; defaults to 30.
     */
    public Integer getReasonableConclusionTimeOffset() {
        return reasonableConclusionTimeOffset;
    }

    @Parameter
    public void setReasonableConclusionTimeOffset(String reasonableConclusionTimeOffset) {
        // Parsed as a whole number of seconds. A non-numeric value throws NumberFormatException
        // before the assignment, leaving the old offset in place.
        this.reasonableConclusionTimeOffset = Integer.parseInt(reasonableConclusionTimeOffset);
        logger.debug("Reasonable conclusion offset set to " + this.reasonableConclusionTimeOffset + " seconds");
    }
    
    @Parameter(name="organisation.to.routing")
    public void setOrganisationRoutingMap(Map<String, Collection<String>> organisationRoutingMap) {
        // Clearing first drops any earlier configuration, and the entries are then copied. Adding
        // or removing keys in the argument later does not change routing, though the collections
        // themselves are shared. The argument must not be null.
        this.organisationRoutingMap.clear();
        this.organisationRoutingMap.putAll(organisationRoutingMap);
        logger.debug("Organisation routing set to: "+this.organisationRoutingMap);
    }

    /**
     * Collects violated preconditions. Any bean-validation violation becomes ValidRequest, and a
     * conclusion time earlier than now plus the offset becomes ObtainableConclusionTime. Example:
     * with the default 30 s, a conclusion time 20 s away is refused and one 60 s away passes. A
     * null conclusion time skips the time check.
     */
    private Set<ApprovalPreCondition> validateApprovalRequest(ApprovalRequest approvalRequest) {
        Set<ApprovalPreCondition> violations = new HashSet<ApprovalPreCondition>();
        Set<ConstraintViolation<ApprovalRequest>> constraintViolations = validatorFactory.getValidator().validate(approvalRequest);
        if (!constraintViolations.isEmpty()) {
            violations.add(ApprovalPreCondition.ValidRequest);
        }
        if (approvalRequest.requiredConclusionTime != null) {
            Calendar offsetCurrentTime = Calendar.getInstance();
            offsetCurrentTime.add(Calendar.SECOND, reasonableConclusionTimeOffset);
            // compareTo returns 0 on equality, so a conclusion time exactly at now plus the offset
            // is accepted.
            if (offsetCurrentTime.compareTo(approvalRequest.requiredConclusionTime) > 0) {
                violations.add(ApprovalPreCondition.ObtainableConclusionTime);
            }
        }
        return violations;
    }  


    /**
     * Adds ValidRequest for bean-validation violations and KnownRequest when no state entry was
     * found; both may be present together.
     */
    private Set<WithdrawApprovalPreCondition> validateWithdrawApprovalRequest(WithdrawApprovalRequest withdrawApprovalRequest, ApprovalProcessStateEntry approvalProcessStateEntry) {
        Set<WithdrawApprovalPreCondition> violations = new HashSet<WithdrawApprovalPreCondition>();
        Set<ConstraintViolation<WithdrawApprovalRequest>> constraintViolations = validatorFactory.getValidator().validate(withdrawApprovalRequest);
        if (!constraintViolations.isEmpty()) {
            violations.add(WithdrawApprovalPreCondition.ValidRequest);
        }
        if (approvalProcessStateEntry == null) {
            violations.add(WithdrawApprovalPreCondition.KnownRequest);
        }
        return violations;
    }
    
    
    /**
     * Builds the success reply to the original requester with the given conclusion. A null history
     * is skipped, leaving the result's list empty.
     */
    private ApprovalResponse createApprovalResponse(ApprovalProcessStateEntry approvalProcessStateEntry, 
            Evaluation evaluation) {
        ApprovalResponse approvalResponse = Contextually.create(ApprovalResponse.class, 
                approvalProcessStateEntry.startedBy);
        ApprovalResult approvalResult = new ApprovalResult();
        approvalResult.setApprovalRequest(approvalProcessStateEntry.startedBy);
        approvalResult.setConclusion(evaluation);
        approvalResult.setConclusionTime(Calendar.getInstance());
        if (approvalProcessStateEntry.evaluationHistory != null) approvalResult.getEvaluationHistory().addAll(approvalProcessStateEntry.evaluationHistory);
        approvalResponse.succeededWith(approvalResult);
        return approvalResponse;
    }


    /**
     * Builds the request to the chosen evaluator. It takes the evaluator and its deadline from the
     * scheduling result, uses that deadline as expireAt as well, and takes history and the
     * original request from the state entry.
     */
    private EvaluationRequest createEvaluationRequest(
            DetermineEvaluatorRequiredResponseTimeResponse determineEvaluatorRequiredResponseTimeResponse,
            ApprovalProcessStateEntry approvalProcessStateEntry) {
        EvaluationRequest evaluationRequest = Contextually.create(EvaluationRequest.class,
                approvalProcessStateEntry);
        evaluationRequest.evaluationHistory = approvalProcessStateEntry.evaluationHistory;
        evaluationRequest.evaluator = determineEvaluatorRequiredResponseTimeResponse.result.getEvaluator();
        evaluationRequest.responseRequiredBy = determineEvaluatorRequiredResponseTimeResponse.result.getEvaluatorMustRespondBy();
        evaluationRequest.expireAt = evaluationRequest.responseRequiredBy;
        evaluationRequest.approvalRequest = approvalProcessStateEntry.startedBy;
        return evaluationRequest;
    }


    /**
     * Takes the evaluator from the next-evaluator result and the conclusion time from the original
     * request, together with the current history.
     */
    private DetermineEvaluatorRequiredResponseTimeRequest createDetermineEvaluatorRequiredResponseTimeRequest(
            DetermineNextEvaluatorResponse determineNextEvaluatorResponse,
            ApprovalProcessStateEntry approvalProcessStateEntry) {
        DetermineEvaluatorRequiredResponseTimeRequest determineEvaluatorRequiredResponseTimeRequest = Contextually.create(
                DetermineEvaluatorRequiredResponseTimeRequest.class,
                approvalProcessStateEntry);
        determineEvaluatorRequiredResponseTimeRequest.evaluationHistory = approvalProcessStateEntry.evaluationHistory;
        determineEvaluatorRequiredResponseTimeRequest.evaluator = determineNextEvaluatorResponse.result.getNextEvaluator();
        determineEvaluatorRequiredResponseTimeRequest.requiredConclusionTime = approvalProcessStateEntry.startedBy.requiredConclusionTime;
        return determineEvaluatorRequiredResponseTimeRequest;
    }


    /**
     * Used after each evaluation response. Unlike the first check built in submitApproval, it sets
     * the state entry's current evaluation history explicitly.
     */
    private DetermineConclusionRequest createDetermineConclusionRequest(
            ApprovalProcessStateEntry approvalProcessStateEntry) {
        DetermineConclusionRequest determineConclusionRequest = Contextually.create(DetermineConclusionRequest.class,
                approvalProcessStateEntry);
        determineConclusionRequest.evaluationHistory = approvalProcessStateEntry.evaluationHistory;
        determineConclusionRequest.approvalRequest = approvalProcessStateEntry.startedBy;
        determineConclusionRequest.requiredConclusionTime = approvalProcessStateEntry.startedBy.requiredConclusionTime;
        return determineConclusionRequest;
    }

    private static final Logger logger = LoggerFactory.getLogger(ApprovalDirector.class);
    
    /**
     * Seconds that a new request's conclusion time must lie beyond now; replaced by
     * setReasonableConclusionTimeOffset.
     */
    private Integer reasonableConclusionTimeOffset = 30;    
    /**
     * Built once per director; validateApprovalRequest and validateWithdrawApprovalRequest get a
     * validator from it on each call.
     */
    private ValidatorFactory validatorFactory = Validation.buildDefaultValidatorFactory();
    /**
     * Keys are routing values and values are the organisations routed to them; mapField reads it
     * in submitApproval.
     */
    private Map<String, Collection<String>> organisationRoutingMap = 
        new HashMap<String, Collection<String>>();
}
