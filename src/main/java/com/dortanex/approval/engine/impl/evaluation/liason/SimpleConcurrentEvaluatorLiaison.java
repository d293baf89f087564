/*
 * Runs one liaison per evaluation request between the approval engine and a human evaluator,
 * reached over mailto, sms and a generated http link. handleEvaluationRequest picks the
 * evaluator's usable channels and writes a LiaisonProcess holding the shared state: the event
 * list, the channel URIs in use and the retry count. It also schedules a deadline entry and sends
 * one EvaluateRequest per channel. Each accept handler takes a protocol notification along with
 * the matching LiaisonProcess and appends events to it. It then either returns the process among
 * its outputs to keep the liaison going, or leaves it out and emits a final EvaluationResponse.
 * The notification and deadline handlers emit nothing when no process is found.
 */
package com.dortanex.approval.engine.impl.evaluation.liason;

import com.dortanex.approval.contact.ContactChannel;
import com.dortanex.approval.contact.ContactRole;
import com.dortanex.approval.contact.PersonalInfo;
import com.dortanex.approval.engine.evaluation.EvaluationEventOccurred;
import com.dortanex.approval.engine.evaluation.EvaluationFailed;
import com.dortanex.approval.engine.evaluation.EvaluationProvided;
import com.dortanex.approval.engine.evaluation.EvaluationRefused;
import com.dortanex.approval.engine.evaluation.EvaluatorAcknowledged;
import com.dortanex.approval.engine.evaluation.EvaluatorAssigned;
import com.dortanex.approval.engine.evaluation.EvaluatorUnassigned;
import com.dortanex.approval.engine.evaluation.evaluator.AcknowledgementConfirmation;
import com.dortanex.approval.engine.evaluation.evaluator.EvaluateRequest;
import com.dortanex.approval.engine.evaluation.evaluator.EvaluationConfirmation;
import com.dortanex.approval.engine.evaluation.evaluator.EvaluatorUnassignedNotification;
import com.dortanex.approval.engine.evaluation.liason.EvaluationFailedNotification;
import com.dortanex.approval.engine.evaluation.liason.EvaluationPreCondition;
import com.dortanex.approval.engine.evaluation.liason.EvaluationProvidedNotification;
import com.dortanex.approval.engine.evaluation.liason.EvaluationRefusedNotification;
import com.dortanex.approval.engine.evaluation.liason.EvaluationRequest;
import com.dortanex.approval.engine.evaluation.liason.EvaluationResponse;
import com.dortanex.approval.engine.evaluation.liason.EvaluationResult;
import com.dortanex.approval.engine.evaluation.liason.EvaluationWithdrawn;
import com.dortanex.approval.engine.evaluation.liason.EvaluatorAcceptsEvaluation;
import com.dortanex.approval.engine.evaluation.liason.EvaluatorAcknowledgedNotification;
import com.dortanex.approval.engine.evaluation.liason.EvaluatorHasSupportedCommunicationChannel;
import com.dortanex.approval.engine.evaluation.liason.KnownEvaluationRequest;
import com.dortanex.approval.engine.evaluation.liason.ValidWithdrawEvaluationRequest;
import com.dortanex.approval.engine.evaluation.liason.WithdrawEvaluationPreCondition;
import com.dortanex.approval.engine.evaluation.liason.WithdrawEvaluationRequest;
import com.dortanex.approval.engine.evaluation.liason.WithdrawEvaluationResponse;
import com.dortanex.approval.engine.impl.evaluation.liason.events.EvaluationResponseRequiredByReached;
import com.dortanex.infrastructure.jini.space.component.annotations.Parameter;
import com.dortanex.infrastructure.jini.space.component.annotations.Take;
import com.dortanex.infrastructure.jini.space.scheduling.PublishLaterRequestEntry;
import com.dortanex.util.creation.contextual.Contextually;
import com.dortanex.util.duration.DurationUtility;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.ValidatorFactory;

import net.jini.core.entry.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interacts with human evaluators over multiple comm channels, e.g. email
 */
public class SimpleConcurrentEvaluatorLiaison {

    /**
     * Starts a liaison. The binding takes only requests whose routing matches this component's
     * configured routing parameter. Every entry produced is returned in the set and the method
     * writes nothing itself. All later handlers reach the originating request through the
     * process's startedBy field.
     */
    public Set<Entry> handleEvaluationRequest(@Take(bind = "routing=$parameters.routing") EvaluationRequest evaluationRequest) {

        Set<Entry> outputs = new HashSet<Entry>();
        logger.debug("Liaising with evaluator " + (evaluationRequest.evaluator.getPersonalInfo() != null && evaluationRequest.evaluator.getPersonalInfo().getName() != null ? evaluationRequest.evaluator.getPersonalInfo().getName() : "")
                + " for approval with ID " + evaluationRequest.sourceProcess);

        LiaisonProcess liaisonProcess = Contextually.create(LiaisonProcess.class, evaluationRequest);
        
        // expireAt is a Calendar and is moved forward by one hour in place.
        if (liaisonProcess.expireAt != null) {
            liaisonProcess.expireAt.add(Calendar.HOUR, 1);
        }
        // expireAfter is a millisecond count and gains 3,600,000 ms, one hour. Example: 86,400,000
        // (one day) becomes 90,000,000.
        if (liaisonProcess.expireAfter != null) {
            liaisonProcess.expireAfter = liaisonProcess.expireAfter + 60 * 60 * 1000L;
        }
        // With neither expiry form set, the process is still created and returned, and only an
        // error is logged.
        if (liaisonProcess.expireAfter == null && liaisonProcess.expireAt == null) {
            logger.error("This liason process has no expire at " + liaisonProcess.id);
        }
        // approvalRequestId is the key handleWithdrawEvaluationRequest binds on, matched against
        // the withdrawal's approvalId.
        liaisonProcess.approvalRequestId = evaluationRequest.sourceProcess;

        // filter the channel addresses based on supported formats
        Map<String, ContactChannel> contactChannels = getEvaluationContactChannels(evaluationRequest);

        // The map is empty when the request has no evaluator or personal info, or when no contact
        // is both supported and allowed and http is not allowed. The else branch then refuses at
        // once, without returning any process state or scheduling a deadline.
        if (!contactChannels.isEmpty()) {
            // writing the process instance for state
            outputs.add(liaisonProcess);
            // The deadline entry is published at responseRequiredBy.
            // acceptEvaluationResponseRequiredByReached takes it then and fails the evaluation if
            // the process is still present.
            PublishLaterRequestEntry evaluationTimeout = Contextually.create(PublishLaterRequestEntry.class, liaisonProcess);

            EvaluationResponseRequiredByReached evaluationRequestTimeout = Contextually.create(EvaluationResponseRequiredByReached.class, liaisonProcess);
            evaluationRequestTimeout.responseRequiredBy = evaluationRequest.responseRequiredBy;

            evaluationTimeout.entry = evaluationRequestTimeout;
            evaluationTimeout.writeAt = evaluationRequest.responseRequiredBy;

            outputs.add(evaluationTimeout);

            // write the evaluation assigned object to the event log
            EvaluatorAssigned evaluatorAssigned = new EvaluatorAssigned(liaisonProcess.startedBy.evaluator);
            evaluatorAssigned.setApprovalRequest(liaisonProcess.startedBy.sourceProcess);
            evaluatorAssigned.setOccurredAt(new GregorianCalendar());
            evaluatorAssigned.setEvaluationRequiredBy(evaluationRequest.responseRequiredBy);
            evaluatorAssigned.getVia().addAll(contactChannels.values());
            liaisonProcess.evaluationEvents.add(evaluatorAssigned);

            EvaluationEventOccurred evaluatorAssignedEventOccurred = Contextually.create(EvaluationEventOccurred.class, liaisonProcess);
            evaluatorAssignedEventOccurred.evaluationEvent = evaluatorAssigned;
            outputs.add(evaluatorAssignedEventOccurred);

            // Sends one EvaluateRequest per scheme, so at most one each of mailto, sms and http.
            // Example: an evaluator with mailto and sms contacts and http allowed gets three
            // requests, each listing the other two in otherUsedChannels.
            for (Map.Entry<String, ContactChannel> channelEntry : contactChannels.entrySet()) {
                EvaluateRequest evaluateRequest = Contextually.create(EvaluateRequest.class, liaisonProcess);
                // The outgoing request carries the evaluation deadline as its own expiry.
                evaluateRequest.expireAt = evaluationRequest.responseRequiredBy;
                try {
                    evaluateRequest.evaluationRequest = evaluationRequest;
                    evaluateRequest.protocol = channelEntry.getKey();
                    evaluateRequest.contactChannel = channelEntry.getValue();
                    // otherUsedChannels ends up holding every channel except this one: all are
                    // added, then this one is removed.
                    evaluateRequest.otherUsedChannels.addAll(contactChannels.values());
                    evaluateRequest.otherUsedChannels.remove(evaluateRequest.contactChannel);
                    evaluateRequest.isRetry = false;

                    // The request is added before its URL is parsed. A malformed URL therefore
                    // still sends the request, but the channel stays out of communicationChannels
                    // and later gets no EvaluatorUnassignedNotification.
                    outputs.add(evaluateRequest);
                    // add the channel to the list
                    URI uri = new URI(evaluateRequest.contactChannel.getUrl());
                    // communicationChannels is the list the unassignment loops walk. The process
                    // in outputs is this same object, so URIs added here belong to it.
                    liaisonProcess.communicationChannels.add(uri);
                } catch (URISyntaxException e) {
                    logger.error("Tried to create a URL from malformed communication scheme (" + evaluateRequest.contactChannel.getUrl() + ")");
                }
            }
        } else {

            // Without a process in the outputs, no notification or deadline can later find this
            // liaison.
            EvaluationFailed evaluationFailed = Contextually.create(EvaluationFailed.class, liaisonProcess);
            // The message names the built-in supported schemes, not the configured allowed list.
            evaluationFailed.setFailureDescription("Did not provide contact info for any of the supported channels: " + supportedCommunicationChannels);
            evaluationFailed.setEvaluationRequiredBy(liaisonProcess.startedBy.responseRequiredBy);
            evaluationFailed.setApprovalRequest(liaisonProcess.startedBy.sourceProcess);
            evaluationFailed.setEvaluator(liaisonProcess.startedBy.evaluator);
            evaluationFailed.setOccurredAt(new GregorianCalendar());

            liaisonProcess.evaluationEvents.add(evaluationFailed);
            
            EvaluationEventOccurred evaluatorEvaluationFailed = Contextually.create(EvaluationEventOccurred.class, liaisonProcess);
            evaluatorEvaluationFailed.evaluationEvent = evaluationFailed;
            outputs.add(evaluatorEvaluationFailed);

            // report the failed evaluation to the caller of the evaluator liaison
            EvaluationResponse evaluationResponseEntry = Contextually.create(EvaluationResponse.class, evaluationRequest);
            // The refusal cites the missing-channel precondition and passes it the process's event
            // list, which includes the failure just recorded.
            evaluationResponseEntry.refusedWith(new EvaluationPreCondition[] { new EvaluatorHasSupportedCommunicationChannel(liaisonProcess.evaluationEvents) });
            outputs.add(evaluationResponseEntry);
        }

        return outputs;
    }

    /**
     * Takes the notification together with the process whose id equals the notification's
     * destinationProcess, waiting up to 30 seconds (ISO-8601 PT30S) for that process.
     */
    public Set<Entry> acceptEvaluationProvidedNotification(@Take(id = "event", bind = "routing=$parameters.routing") EvaluationProvidedNotification evaluationProvidedNotification,
            @Take(bind = "id = event.destinationProcess", waitUpTo = "PT30S") LiaisonProcess liaisonProcess) {

        Set<Entry> outputs = new HashSet<Entry>();
        logger.debug("Handling evaluator protocol specific response " + evaluationProvidedNotification.id + " " + evaluationProvidedNotification.destinationProcess);
        // With no process there is no state to update, so nothing is emitted.
        if (liaisonProcess == null) {
            logger.warn("An EvaluationProvidedNotification was received but there is no process state for it which means that the notification is no longer relevant ( " + evaluationProvidedNotification
                    + " ).");
            return outputs;
        }
        // A process that never retried may hold null here. Defaulting it to 0 keeps the comparison
        // below from unboxing null, which would throw a NullPointerException.
        if (liaisonProcess.numberOfRetries == null) {
            liaisonProcess.numberOfRetries = 0;
        }

        logger.info("Processing a EvaluationProvidedNotification for approval request with ID " + liaisonProcess.startedBy.sourceProcess);

        // The request's history receives the events recorded before this reply. EvaluationProvided
        // itself goes only into the process's list, which the success response carries in full.
        liaisonProcess.startedBy.evaluationHistory.addAll(liaisonProcess.evaluationEvents);
        EvaluationProvided evaluationProvided = new EvaluationProvided(liaisonProcess.startedBy.evaluator);
        evaluationProvided.setOutcome(evaluationProvidedNotification.outcome);
        evaluationProvided.setMessageToRequestor(evaluationProvidedNotification.messageToRequestor);
        evaluationProvided.setEvaluationRequiredBy(liaisonProcess.startedBy.responseRequiredBy);
        evaluationProvided.setApprovalRequest(liaisonProcess.startedBy.sourceProcess);
        evaluationProvided.setOccurredAt(evaluationProvidedNotification.occurredAt);
        evaluationProvided.getVia().add(evaluationProvidedNotification.contactChannel);
        evaluationProvided.getConstraints().addAll(evaluationProvidedNotification.constraints);
        liaisonProcess.evaluationEvents.add(evaluationProvided);

        // Once the evaluator has replied, further messages go only over the channel the reply
        // arrived on.
        trimCommunicationChannels(liaisonProcess, evaluationProvided.getVia());

        // A non-null outcome completes the liaison. The process is not among these outputs, so
        // this method does not write it back.
        if (evaluationProvidedNotification.outcome != null) {
            EvaluationResponse evaluationResponse = Contextually.create(EvaluationResponse.class, liaisonProcess.startedBy);
            EvaluationResult result = new EvaluationResult();
            result.setEvaluatedAt(evaluationProvided.getOccurredAt());
            result.setProvidedBy(evaluationProvided.getEvaluator());
            result.setEvaluation(evaluationProvided.getOutcome());
            result.getConstraints().addAll(evaluationProvided.getConstraints());
            result.setMessageToRequestor(evaluationProvided.getMessageToRequestor());
            evaluationResponse.evaluationHistory.addAll(liaisonProcess.evaluationEvents);
            evaluationResponse.succeededWith(result);
            outputs.add(evaluationResponse);

            EvaluationConfirmation evaluationConfirmation = Contextually.create(EvaluationConfirmation.class, liaisonProcess);
            evaluationConfirmation.evaluationRequest = liaisonProcess.startedBy;
            evaluationConfirmation.provided = evaluationProvided;
            evaluationConfirmation.contactChannel = evaluationProvidedNotification.contactChannel;
            try {
                // The protocol is the URL's scheme, for example mailto for a mailto: URL.
                evaluationConfirmation.protocol = new URI(evaluationProvidedNotification.contactChannel.getUrl()).getScheme();
            } catch (URISyntaxException e) {
                // the protocol stays unset when the URL is malformed
            }

            outputs.add(evaluationConfirmation);

            EvaluationEventOccurred evaluationProvidedEventOccurred = Contextually.create(EvaluationEventOccurred.class, liaisonProcess);
            evaluationProvidedEventOccurred.evaluationEvent = evaluationProvided;
            outputs.add(evaluationProvidedEventOccurred);
        } else if (liaisonProcess.numberOfRetries < allowedNumberOfRetries) {

            EvaluateRequest evaluateRequest = Contextually.create(EvaluateRequest.class,liaisonProcess );
            
            evaluateRequest.evaluationRequest = liaisonProcess.startedBy;
            // The retry reuses the protocol reported by the notification rather than parsing it
            // from the URL.
            evaluateRequest.protocol = evaluationProvidedNotification.protocol;
            evaluateRequest.contactChannel = evaluationProvidedNotification.contactChannel;
            evaluateRequest.isRetry = true;
            liaisonProcess.numberOfRetries ++;
            outputs.add(evaluateRequest);
            // The process is returned with the raised count, the trimmed channel list and the
            // EvaluationProvided event, so the next reply sees them.
            outputs.add(liaisonProcess);

        } else {
            // fail the evaluation
            EvaluationFailed evaluationFailed = Contextually.create(EvaluationFailed.class, liaisonProcess);
            // Reached only when the reply had no outcome and no retries are left.
            evaluationFailed.setFailureDescription("Evaluator failed to provide a valid response and the number of retries has been exceeded");
            evaluationFailed.setEvaluationRequiredBy(liaisonProcess.startedBy.responseRequiredBy);
            evaluationFailed.setApprovalRequest(liaisonProcess.startedBy.sourceProcess);
            evaluationFailed.setEvaluator(liaisonProcess.startedBy.evaluator);
            evaluationFailed.setOccurredAt(new GregorianCalendar());
            liaisonProcess.evaluationEvents.add(evaluationFailed);
            
            EvaluationEventOccurred evaluationFailedEventOccurred = Contextually.create(EvaluationEventOccurred.class,
                    liaisonProcess);
            evaluationFailedEventOccurred.evaluationEvent = evaluationFailed;
            outputs.add(evaluationFailedEventOccurred);

            // Only the failure is appended to the request's history here. The earlier events were
            // added at the top of the method; the EvaluationProvided reply was not.
            liaisonProcess.startedBy.evaluationHistory.add(evaluationFailed);
            // remove the evaluator assignment because the evaluation did not complete successfully
            EvaluatorUnassigned evaluatorUnassigned = Contextually.create(EvaluatorUnassigned.class, liaisonProcess);
            evaluatorUnassigned.setReason("Evaluator failed to provide a valid response and the number of retries has been exceeded");
            evaluatorUnassigned.setApprovalRequest(liaisonProcess.startedBy.sourceProcess);
            evaluatorUnassigned.setEvaluator(liaisonProcess.startedBy.evaluator);
            evaluatorUnassigned.setOccurredAt(new GregorianCalendar());
           
            liaisonProcess.evaluationEvents.add(evaluatorUnassigned);
            
            EvaluationEventOccurred evaluatorUnassignedEventOccurred = Contextually.create(EvaluationEventOccurred.class,
                    liaisonProcess);
            evaluatorUnassignedEventOccurred.evaluationEvent = evaluatorUnassigned;
            outputs.add(evaluatorUnassignedEventOccurred);

            // notify that these addresses are no longer in use
            for (URI communicationChannel : liaisonProcess.communicationChannels) {
                // After the trim this list normally holds just the channel the reply came over.
                // The role is set to Work because only the URI, not the original contact, is kept.
                EvaluatorUnassignedNotification evaluatorUnassignedNotification = Contextually.create(EvaluatorUnassignedNotification.class,liaisonProcess);
                evaluatorUnassignedNotification.unassignment = evaluatorUnassigned;
                evaluatorUnassignedNotification.evaluationRequest = liaisonProcess.startedBy;
                evaluatorUnassignedNotification.protocol = communicationChannel.getScheme();
                evaluatorUnassignedNotification.contactChannel = new ContactChannel(communicationChannel.toString(), ContactRole.Work);
                outputs.add(evaluatorUnassignedNotification);
            }

            // the complete set of evaluation events is written to the write out path
            EvaluationResponse evaluationResponse = Contextually.create(EvaluationResponse.class, liaisonProcess.startedBy);
            // The response shares the process's own event list object, which now ends with the
            // failure and unassignment. The process itself is not returned.
            evaluationResponse.evaluationHistory = liaisonProcess.evaluationEvents;
            evaluationResponse.failedWith("Number of retries exceeded");
            outputs.add(evaluationResponse);
        }

        return outputs;
    }

    /**
     * We have alignment on the comm protocol that a channel should be used. Following conversations should only be done in that channel
     */
    public void trimCommunicationChannels(LiaisonProcess liaisonProcess, List<ContactChannel> via) {
        try {
            // Keeps only the first via entry. A null or empty via leaves the list as it was, so a
            // later unassignment still reaches every original channel.
            if (via != null && !via.isEmpty()) {
                liaisonProcess.communicationChannels.clear();
                liaisonProcess.communicationChannels.add(new URI(via.iterator().next().getUrl()));

                logger.debug("Communication channels for liaison process (" + liaisonProcess.id + ") now restricted to: " + liaisonProcess.communicationChannels);
            } else {
                logger.warn("EvaluationProvided did not contain a 'via' URL, no further comms with evaluator will be possible");
            }
        } catch (URISyntaxException e) {
            // A malformed via URL escapes the calling handler as an unchecked exception, and by
            // then the process's channel list has already been cleared.
            throw new RuntimeException(e);
        }
    }

    /**
     * Handles a delivery failure on one channel. It takes the process by destinationProcess,
     * waiting up to 10 seconds.
     */
    public Set<Entry> acceptEvaluationFailedNotification(@Take(id = "event", bind = "routing=$parameters.routing") EvaluationFailedNotification evaluationFailedNotification,
            @Take(bind = "id = event.destinationProcess", waitUpTo = "PT10S") LiaisonProcess liaisonProcess) {

        Set<Entry> outputs = new HashSet<Entry>();
        logger.debug("Handling evaluator protocol specific evaluationFailedNotification response " + evaluationFailedNotification.id + " "
                + evaluationFailedNotification.destinationProcess);

        if (liaisonProcess == null) {
            logger.warn("An EvaluationFailedNotification was received but there is no process state for it which means that the notification is no longer relevant ( "
                    + evaluationFailedNotification + " ).");
            return outputs;
        }
        // The retry is worthwhile only if it would fire strictly before the deadline. This path
        // never consults numberOfRetries, so only the deadline bounds repeated failures.
        GregorianCalendar currentTime = new GregorianCalendar();

        long retryTimeInMillis = currentTime.getTimeInMillis() + retryDelay;

        GregorianCalendar retryTimePoint = new GregorianCalendar();
        retryTimePoint.setTimeInMillis(retryTimeInMillis);

        // compare the retry time with the time when the evaluation needs to be complete
        // if it is still worth retrying then do so
        if (retryTimePoint.getTimeInMillis() < liaisonProcess.startedBy.responseRequiredBy.getTimeInMillis()) {

            EvaluateRequest evaluateRequest = Contextually.create(EvaluateRequest.class,liaisonProcess);

            evaluateRequest.evaluationRequest = liaisonProcess.startedBy;
            evaluateRequest.protocol = evaluationFailedNotification.protocol;
            
            // A null contact channel leaves the retry without one. The role is copied by constant
            // name, so valueOf throws IllegalArgumentException when ContactRole has no constant of
            // that name.
            if(evaluationFailedNotification.contactChannel != null){
                ContactRole contactRole = null;
                if(evaluationFailedNotification.contactChannel.getRole()!=null){
                    contactRole = ContactRole.valueOf(evaluationFailedNotification.contactChannel.getRole().toString());
                }
                
                ContactChannel contactChannel = new ContactChannel(
                        evaluationFailedNotification.contactChannel.getUrl(), 
                        contactRole);
                evaluateRequest.contactChannel = contactChannel;
            }
            evaluateRequest.isRetry = true;

            
            // Unlike the retry for an outcome-less reply, this retry is delayed: the scheduler
            // publishes the EvaluateRequest after retryDelay milliseconds.
            PublishLaterRequestEntry publishLaterRequestEntry = Contextually.create(PublishLaterRequestEntry.class,liaisonProcess);
            publishLaterRequestEntry.entry = evaluateRequest;
            publishLaterRequestEntry.writeAfterMS = retryDelay;
            outputs.add(publishLaterRequestEntry);

            // The process is returned so the retried liaison stays open for the next notification
            // or the deadline.
            outputs.add(liaisonProcess);
        } else {
            // fail the evaluation
            EvaluationFailed evaluationFailed = Contextually.create(EvaluationFailed.class, liaisonProcess);
            // The description records the approval id, the failing protocol and the reason
            // reported by the channel.
            evaluationFailed.setFailureDescription("An evaluation failed notification was received for the approval with ID " + liaisonProcess.startedBy.sourceProcess + " over the "
                    + evaluationFailedNotification.protocol + " communication channel. " + "The failure reason is: " + evaluationFailedNotification.failureDescription);
            evaluationFailed.setEvaluationRequiredBy(liaisonProcess.startedBy.responseRequiredBy);
            evaluationFailed.setApprovalRequest(liaisonProcess.startedBy.sourceProcess);
            evaluationFailed.setEvaluator(liaisonProcess.startedBy.evaluator);
            evaluationFailed.setOccurredAt(new GregorianCalendar());
            liaisonProcess.evaluationEvents.add(evaluationFailed);

            
            EvaluationEventOccurred evaluationFailedEventOccurred = Contextually.create(EvaluationEventOccurred.class,
                    liaisonProcess);
            evaluationFailedEventOccurred.evaluationEvent = evaluationFailed;
            outputs.add(evaluationFailedEventOccurred);
            
            // Here the request's history receives the full event list, failure included.
            liaisonProcess.startedBy.evaluationHistory.addAll(liaisonProcess.evaluationEvents);
            
            // remove the evaluator assignment because the evaluation did not complete successfully
            EvaluatorUnassigned evaluatorUnassigned = Contextually.create(EvaluatorUnassigned.class, liaisonProcess);
            evaluatorUnassigned.setReason("Failed to communicate with evaluator due to: " + evaluationFailedNotification.failureDescription);
            evaluatorUnassigned.setApprovalRequest(liaisonProcess.startedBy.sourceProcess);
            evaluatorUnassigned.setEvaluator(liaisonProcess.startedBy.evaluator);
            evaluatorUnassigned.setOccurredAt(new GregorianCalendar());
            liaisonProcess.evaluationEvents.add(evaluatorUnassigned);

            
            EvaluationEventOccurred evaluatorUnassignedEventOccurred = Contextually.create(EvaluationEventOccurred.class,
                    liaisonProcess);
            evaluatorUnassignedEventOccurred.evaluationEvent = evaluatorUnassigned;
            outputs.add(evaluatorUnassignedEventOccurred);
            
            // notify that these addresses are no longer in use
            for (URI communicationChannel : liaisonProcess.communicationChannels) {
                // Every channel still listed is told it is out of use. Unless an acknowledgement
                // or reply trimmed the list, that means every channel the request went out on.
                EvaluatorUnassignedNotification evaluatorUnassignedNotification = Contextually.create(EvaluatorUnassignedNotification.class,liaisonProcess);
                evaluatorUnassignedNotification.unassignment = evaluatorUnassigned;
                evaluatorUnassignedNotification.evaluationRequest = liaisonProcess.startedBy;
                evaluatorUnassignedNotification.protocol = communicationChannel.getScheme();
                evaluatorUnassignedNotification.contactChannel = new ContactChannel(communicationChannel.toString(), ContactRole.Work);
                outputs.add(evaluatorUnassignedNotification);
            }

            // the complete set of evaluation events is written to the write out path
            EvaluationResponse evaluationResponse = Contextually.create(EvaluationResponse.class, liaisonProcess.startedBy);
            evaluationResponse.evaluationHistory = liaisonProcess.evaluationEvents;
            // The final response fails with the channel's own failure text. The process is not
            // returned, which ends the liaison.
            evaluationResponse.failedWith(evaluationFailedNotification.failureDescription);
            outputs.add(evaluationResponse);
        }
        return outputs;
    }

    /**
     * Records that the evaluator has seen the request. It takes the process by destinationProcess,
     * waiting up to 10 seconds.
     */
    public Set<Entry> acceptEvaluatorAcknowledgedNotification(@Take(id = "event", bind = "routing=$parameters.routing") EvaluatorAcknowledgedNotification evaluatorAcknowledgedNotification,
            @Take(bind = "id = event.destinationProcess", waitUpTo = "PT10S") LiaisonProcess liaisonProcess) {

        Set<Entry> outputs = new HashSet<Entry>();
        logger.debug("Handling evaluator protocol specific EvaluatorAcknowledgedNotification: " + evaluatorAcknowledgedNotification.id);

        if (liaisonProcess == null) {
            logger.warn("An EvaluationProvidedNotification was received but there is no process state for it which means that the notification is no longer relevant ( " + evaluatorAcknowledgedNotification
                    + " ).");
            return outputs;
        }

        logger.info("Processing a EvaluatorAcknowledgedNotification for approval request with ID " + liaisonProcess.startedBy.sourceProcess);

        // The history receives the events recorded so far. The acknowledgement is added
        // afterwards, only to the process's list.
        liaisonProcess.startedBy.evaluationHistory.addAll(liaisonProcess.evaluationEvents);
        EvaluatorAcknowledged evaluatorAcknowledged = new EvaluatorAcknowledged(liaisonProcess.startedBy.evaluator);
        evaluatorAcknowledged.setEvaluationRequiredBy(liaisonProcess.startedBy.responseRequiredBy);
        evaluatorAcknowledged.setApprovalRequest(liaisonProcess.startedBy.sourceProcess);
        evaluatorAcknowledged.setOccurredAt(evaluatorAcknowledgedNotification.occurredAt);
        evaluatorAcknowledged.getVia().add(evaluatorAcknowledgedNotification.contactChannel);
        liaisonProcess.evaluationEvents.add(evaluatorAcknowledged);

        // The process goes into the outputs before the trim below; as the same object, it carries
        // the trimmed channel list.
        outputs.add(liaisonProcess);

        EvaluationEventOccurred evaluatorAcknowledgedEventOccurred = Contextually.create(EvaluationEventOccurred.class, liaisonProcess);
        evaluatorAcknowledgedEventOccurred.evaluationEvent = evaluatorAcknowledged;
        outputs.add(evaluatorAcknowledgedEventOccurred);
       
        trimCommunicationChannels(liaisonProcess, evaluatorAcknowledged.getVia());

        AcknowledgementConfirmation acknowledgementConfirmation = Contextually.create(AcknowledgementConfirmation.class, liaisonProcess);
        acknowledgementConfirmation.acknowledgement = evaluatorAcknowledged;
        acknowledgementConfirmation.evaluationRequest = liaisonProcess.startedBy;
        // get(0) relies on the trim having left exactly one URI: the via list always contains the
        // notification's channel at this point.
        acknowledgementConfirmation.protocol = liaisonProcess.communicationChannels.get(0).getScheme();
        acknowledgementConfirmation.contactChannel = evaluatorAcknowledgedNotification.contactChannel;
        outputs.add(acknowledgementConfirmation);
        return outputs;
    }

    /**
     * A refusal ends the liaison: the process is recorded with the refusal and unassignment but is
     * not returned.
     */
    public Set<Entry> acceptEvaluationRefusedNotification(@Take(id = "event", bind = "routing=$parameters.routing") EvaluationRefusedNotification evaluationRefusedNotification,
            @Take(bind = "id = event.destinationProcess", waitUpTo = "PT10S") LiaisonProcess liaisonProcess) {

        Set<Entry> outputs = new HashSet<Entry>();
        logger.debug("Handling evaluator protocol specific EvaluationRefusedNotification: " + evaluationRefusedNotification.id);
        if (liaisonProcess == null) {
            logger.warn("An EvaluationProvidedNotification was received but there is no process state for it which means that the notification is no longer relevant ( " + evaluationRefusedNotification
                    + " ).");
            return outputs;
        }
        logger.info("Processing a EvaluatorAcknowledgedNotification for approval request with ID " + liaisonProcess.startedBy.sourceProcess);

        // The refusal event carries the evaluator's stated reason and no evaluationRequiredBy.
        EvaluationRefused evaluationRefused = new EvaluationRefused(liaisonProcess.startedBy.evaluator, evaluationRefusedNotification.refusalReason);
        evaluationRefused.setApprovalRequest(liaisonProcess.startedBy.sourceProcess);
        evaluationRefused.setOccurredAt(evaluationRefusedNotification.occurredAt);
        evaluationRefused.getVia().add(evaluationRefusedNotification.contactChannel);
        liaisonProcess.evaluationEvents.add(evaluationRefused);

        
        // The request's history includes the refusal itself, because the event was appended first.
        liaisonProcess.startedBy.evaluationHistory.addAll(liaisonProcess.evaluationEvents);
        
        EvaluationEventOccurred evaluationRefusedEventOccurred = Contextually.create(EvaluationEventOccurred.class,
                liaisonProcess);
        evaluationRefusedEventOccurred.evaluationEvent = evaluationRefused;
        outputs.add(evaluationRefusedEventOccurred);

        // remove the evaluator assignment
        EvaluatorUnassigned evaluatorUnassigned = Contextually.create(EvaluatorUnassigned.class, liaisonProcess);
        evaluatorUnassigned.setReason("Evaluator refused to evaluate");
        evaluatorUnassigned.setApprovalRequest(liaisonProcess.startedBy.sourceProcess);
        evaluatorUnassigned.setEvaluator(liaisonProcess.startedBy.evaluator);
        evaluatorUnassigned.setOccurredAt(new GregorianCalendar());
        liaisonProcess.evaluationEvents.add(evaluatorUnassigned);
 
        EvaluationEventOccurred evaluatorUnassignedEventOccurred = Contextually.create(EvaluationEventOccurred.class,
                liaisonProcess);
        evaluatorUnassignedEventOccurred.evaluationEvent = evaluatorUnassigned;
        outputs.add(evaluatorUnassignedEventOccurred);

        // notify that this address is no longer in use
        EvaluatorUnassignedNotification evaluatorUnassignedNotification = Contextually.create(EvaluatorUnassignedNotification.class,liaisonProcess);
        evaluatorUnassignedNotification.unassignment = evaluatorUnassigned;
        evaluatorUnassignedNotification.evaluationRequest = liaisonProcess.startedBy;
        evaluatorUnassignedNotification.protocol = evaluationRefusedNotification.protocol;
        evaluatorUnassignedNotification.contactChannel = evaluationRefusedNotification.contactChannel;
        outputs.add(evaluatorUnassignedNotification);

        EvaluationResponse evaluationResponse = Contextually.create(EvaluationResponse.class, liaisonProcess.startedBy);
        EvaluatorAcceptsEvaluation evaluatorAcceptsEvaluation = new EvaluatorAcceptsEvaluation(liaisonProcess.evaluationEvents);

        // The caller receives a refusal against the EvaluatorAcceptsEvaluation precondition,
        // carrying the event list, rather than a failure.
        evaluationResponse.refusedWith(new EvaluationPreCondition[] { evaluatorAcceptsEvaluation });
        outputs.add(evaluationResponse);
        return outputs;
    }

    /**
     * Fired by the deadline entry scheduled in handleEvaluationRequest. The process is matched by
     * the event's inContextOf, not by destinationProcess.
     */
    public Set<Entry> acceptEvaluationResponseRequiredByReached(@Take(id = "event", bind = "routing=$parameters.routing") EvaluationResponseRequiredByReached evaluationRequestResponseRequiredByReached,
            @Take(bind = "id = event.inContextOf", waitUpTo = "PT10S") LiaisonProcess liaisonProcess) {

        Set<Entry> outputs = new HashSet<Entry>();
        logger.debug("Handling evaluator protocol specific EvaluationResponseRequiredByReached: " + evaluationRequestResponseRequiredByReached.id);

        // With no process present at the deadline, nothing is emitted. The paths that end a
        // liaison do not return the process.
        if (liaisonProcess == null) {
            logger.info("EvaluationResponseRequiredByReached received " + evaluationRequestResponseRequiredByReached.inContextOf + ". No action is needed");
            return outputs;
        }

        logger.info("Processing an EvaluationResponseRequiredByReached timeout for approval request with ID " + liaisonProcess.startedBy.sourceProcess);

        // Timing is not checked again here: a present process always fails.
        EvaluationFailed evaluationFailed = Contextually.create(EvaluationFailed.class, liaisonProcess);
        evaluationFailed.setFailureDescription("Failed to respond in time");
        evaluationFailed.setEvaluationRequiredBy(liaisonProcess.startedBy.responseRequiredBy);
        evaluationFailed.setApprovalRequest(liaisonProcess.startedBy.sourceProcess);
        evaluationFailed.setEvaluator(liaisonProcess.startedBy.evaluator);
        evaluationFailed.setOccurredAt(new GregorianCalendar());
        liaisonProcess.evaluationEvents.add(evaluationFailed);
        
        liaisonProcess.startedBy.evaluationHistory.addAll(liaisonProcess.evaluationEvents);
        
        EvaluationEventOccurred evaluationFailedEventOccurred = Contextually.create(EvaluationEventOccurred.class,
                liaisonProcess);
        evaluationFailedEventOccurred.evaluationEvent = evaluationFailed;
        outputs.add(evaluationFailedEventOccurred);

        // remove the evaluator assignment because the evaluation did not complete successfully
        EvaluatorUnassigned evaluatorUnassigned = Contextually.create(EvaluatorUnassigned.class, liaisonProcess);
        evaluatorUnassigned.setReason("An evaluation was not provided in the allocated time");
        evaluatorUnassigned.setApprovalRequest(liaisonProcess.startedBy.sourceProcess);
        evaluatorUnassigned.setEvaluator(liaisonProcess.startedBy.evaluator);
        evaluatorUnassigned.setOccurredAt(new GregorianCalendar());
        liaisonProcess.evaluationEvents.add(evaluatorUnassigned);
        
        EvaluationEventOccurred evaluatorUnassignedEventOccurred = Contextually.create(EvaluationEventOccurred.class,
                liaisonProcess);
        evaluatorUnassignedEventOccurred.evaluationEvent = evaluatorUnassigned;
        outputs.add(evaluatorUnassignedEventOccurred);

        // notify that these addresses are no longer in use
        for (URI communicationChannel : liaisonProcess.communicationChannels) {
            EvaluatorUnassignedNotification evaluatorUnassignedNotification = Contextually.create(EvaluatorUnassignedNotification.class,liaisonProcess);
            evaluatorUnassignedNotification.unassignment = evaluatorUnassigned;
            evaluatorUnassignedNotification.evaluationRequest = liaisonProcess.startedBy;
            evaluatorUnassignedNotification.protocol = communicationChannel.getScheme();
            evaluatorUnassignedNotification.contactChannel = new ContactChannel(communicationChannel.toString(), ContactRole.Work);
            outputs.add(evaluatorUnassignedNotification);
        }

        // the complete set of evaluation events is written to the write out path
        EvaluationResponse evaluationResponse = Contextually.create(EvaluationResponse.class, liaisonProcess.startedBy);
        evaluationResponse.evaluationHistory = liaisonProcess.evaluationEvents;
        // The response fails with the unassignment reason, that an evaluation was not provided in
        // time.
        evaluationResponse.failedWith(evaluatorUnassigned.getReason());
        
        outputs.add(evaluationResponse);
        return outputs;
    }

    /**
     * Withdraws the evaluator. The process is found by approvalRequestId, which
     * handleEvaluationRequest set from sourceProcess, waiting up to 10 seconds.
     */
    public Set<Entry> handleWithdrawEvaluationRequest(@Take(id = "request", bind = "routing=$parameters.routing") WithdrawEvaluationRequest withdrawEvaluationRequest,
            @Take(bind = "approvalRequestId = request.withdrawApprovalRequest.approvalId", waitUpTo = "PT10S") LiaisonProcess liaisonProcess) {

        Set<Entry> outputs = new HashSet<Entry>();

        // An empty set of violations means the withdrawal proceeds.
        Set<WithdrawEvaluationPreCondition> violatedPreconditions = validateWithdrawEvaluationRequest(withdrawEvaluationRequest, liaisonProcess);

        // failed on validation
        if (!violatedPreconditions.isEmpty()) {
            WithdrawEvaluationResponse withdrawEvaluationResponse = Contextually.create(WithdrawEvaluationResponse.class, withdrawEvaluationRequest);
            withdrawEvaluationResponse.refusedWith(violatedPreconditions);
            outputs.add(withdrawEvaluationResponse);
            // On refusal an existing process is returned unchanged, so the liaison continues.
            if (liaisonProcess != null) {
                outputs.add(liaisonProcess);
            }
            return outputs;
        }

        // The unassignment is published but not added to the process's event list. The process is
        // not returned either, so the liaison ends, and a later deadline finds nothing.
        EvaluatorUnassigned evaluatorUnassigned = Contextually.create(EvaluatorUnassigned.class,liaisonProcess);
        evaluatorUnassigned.setReason(withdrawEvaluationRequest.withdrawApprovalRequest.reason);
        evaluatorUnassigned.setApprovalRequest(liaisonProcess.startedBy.sourceProcess);
        evaluatorUnassigned.setEvaluator(liaisonProcess.startedBy.evaluator);
        evaluatorUnassigned.setOccurredAt(new GregorianCalendar());
        
        EvaluationEventOccurred evaluatorUnassignedEventOccurred = Contextually.create(EvaluationEventOccurred.class,
                liaisonProcess);
        evaluatorUnassignedEventOccurred.evaluationEvent = evaluatorUnassigned;
        outputs.add(evaluatorUnassignedEventOccurred);

        // notify that these addresses are no longer in use
        for (URI communicationChannel : liaisonProcess.communicationChannels) {
            EvaluatorUnassignedNotification evaluatorUnassignedNotification = Contextually.create(EvaluatorUnassignedNotification.class,liaisonProcess);
            evaluatorUnassignedNotification.unassignment = evaluatorUnassigned;
            evaluatorUnassignedNotification.evaluationRequest = liaisonProcess.startedBy;
            evaluatorUnassignedNotification.protocol = communicationChannel.getScheme();
            evaluatorUnassignedNotification.contactChannel = new ContactChannel(communicationChannel.toString(), ContactRole.Work);
            outputs.add(evaluatorUnassignedNotification);
        }

        // respond that the withdrawal succeeded
        WithdrawEvaluationResponse withdrawEvaluationResponse = Contextually.create(WithdrawEvaluationResponse.class, withdrawEvaluationRequest);
        // Success carries the unassignment event so the caller can see who was released and why.
        withdrawEvaluationResponse.succeededWith(new EvaluationWithdrawn());
        withdrawEvaluationResponse.evaluatorUnassigned = evaluatorUnassigned;
        outputs.add(withdrawEvaluationResponse);

        return outputs;
    }

    public List<String> getAllowedCommunicationChannels() {
        return allowedCommunicationChannels;
    }

    /**
     * Required at configuration. Without allowed channels every request is refused for lack of a
     * channel.
     */
    @Parameter(required = true)
    public void setAllowedCommunicationChannels(String allowedCommunicationChannels) {
        // Splits on commas, then trims, lowercases and drops empty names. Example: " MailTo,
        // sms,," adds mailto and sms. Names are appended to the current list, so repeated calls
        // accumulate.
        String[] channels = allowedCommunicationChannels.split(",");
        for (String channel : channels) {
            String trimmed = channel.trim().toLowerCase();
            if (trimmed.length() > 0) {
                this.allowedCommunicationChannels.add(trimmed);
            }
        }
    }

    /**
     * The template may contain {evaluationRequestId}, which getEvaluationContactChannels replaces
     * per request.
     */
    @Parameter
    public void setHttpChannelUrl(String httpChannelUrl) {
        this.httpChannelUrl = httpChannelUrl;
    }

    public String getRouting() {
        return routing;
    }

    /**
     * Required. Every Take binding in this class compares an entry's routing against this value.
     */
    @Parameter(required = true)
    public void setRouting(String routing) {
        this.routing = routing;
    }

    public Integer getAllowedNumberOfRetries() {
        return allowedNumberOfRetries;
    }

    @Parameter
    public void setAllowedNumberOfRetries(String allowedNumberOfRetries) {
        // Integer.parseInt throws NumberFormatException for text that is not a whole number. The
        // result caps numberOfRetries for replies without an outcome.
        this.allowedNumberOfRetries = Integer.parseInt(allowedNumberOfRetries);
    }

    public Long getRetryDelay() {
        return retryDelay;
    }

    @Parameter
    public void setRetryDelay(String retryDelay) {
        // The text is converted to milliseconds here; the log shows the original text, not the
        // converted count.
        this.retryDelay = DurationUtility.asMilliseconds(retryDelay);
        logger.debug("Evaluation retry delay set to: " + retryDelay);
    }

    /**
     * Builds the scheme-to-channel map that handleEvaluationRequest sends requests over. An empty
     * result means the request is refused.
     */
    protected Map<String, ContactChannel> getEvaluationContactChannels(EvaluationRequest request) {

        if (request != null && request.evaluator != null && request.evaluator.getPersonalInfo() != null) {
            Map<String, ContactChannel> channels = getPushableContactChannels(request.evaluator.getPersonalInfo());
            // remove any channels that are not supported or not allowed
            Map<String, ContactChannel> filteredChannels = new HashMap<String, ContactChannel>();
            for (Map.Entry<String, ContactChannel> channel : channels.entrySet()) {
                // Both checks match exactly and are case-sensitive, and both lists hold lowercase
                // names. A contact written as "MAILTO:..." therefore parses to the scheme MAILTO
                // and is dropped.
                if (supportedCommunicationChannels.contains(channel.getKey()) && allowedCommunicationChannels.contains(channel.getKey())) {
                    filteredChannels.put(channel.getKey(), channel.getValue());
                }
            }
            // add the web channel, pointing at the configured URL for this request, when http is allowed
            if (supportedCommunicationChannels.contains("http") && allowedCommunicationChannels.contains("http")) {
                // The link is the template with each {evaluationRequestId} replaced by the
                // request's id.
                filteredChannels.put("http", new ContactChannel(httpChannelUrl.replaceAll("\\{evaluationRequestId\\}", request.id)));
            }
            return filteredChannels;
        } else {
            return new HashMap<String, ContactChannel>();
        }

    }

    /**
     * Returns the communication channels, keyed by scheme, that can be used to push a message to the evaluator
     */
    protected Map<String, ContactChannel> getPushableContactChannels(PersonalInfo personalInfo) {
        // Returns at most one contact per scheme, keyed by the scheme exactly as parsed.
        Map<String, ContactChannel> channels = new HashMap<String, ContactChannel>();
        for (ContactChannel contactChannel : personalInfo.getContact()) {
            // http contact URLs are skipped; the web channel is added separately
            String communicationChannelScheme = parseCommunicationScheme(contactChannel.getUrl());
            // Any case of http is skipped. https does not equal http, so it is kept here and later
            // dropped as unsupported.
            if (communicationChannelScheme != null && !communicationChannelScheme.equalsIgnoreCase("http")) {

                // Spaces inside the scheme are removed. Example: "sms :123" gives the key sms, and
                // the step below then turns the URL into "sms:123".
                if (communicationChannelScheme.contains(" ")) {
                    logger.warn("Detected and removed space character from communication channel scheme.");
                    communicationChannelScheme = communicationChannelScheme.replace(" ", "");
                }

                if (contactChannel.getUrl() != null && contactChannel.getUrl().contains(" ")) {

                    // mailto and sms addresses lose spaces entirely, so "sms:12 34" becomes
                    // "sms:1234". Other schemes get %20, for example "xmpp:a b" becomes
                    // "xmpp:a%20b".
                    if (communicationChannelScheme.equalsIgnoreCase("mailto") || communicationChannelScheme.equalsIgnoreCase("sms")) {
                        logger.warn("Detected and removed space character from communication channel URL '" + contactChannel.getUrl() + "'.");
                        // The URL is rewritten on the contact object itself, and that object is
                        // stored in the map, so the cleaned URL is what EvaluateRequest carries.
                        contactChannel.setUrl(contactChannel.getUrl().replace(" ", ""));
                    } else {
                        logger.warn("Detected and replaced space character (with '%20') from communication channel URL '" + contactChannel.getUrl() + "'.");
                        contactChannel.setUrl(contactChannel.getUrl().replace(" ", "%20"));
                    }

                }

                // A later contact with the same scheme replaces an earlier one.
                channels.put(communicationChannelScheme, contactChannel);

            }
        }
        return channels;
    }

    /**
     * The scheme is everything before the first colon. An unset URL, a URL with no colon, or one
     * starting with one, yields null and is skipped.
     */
    private String parseCommunicationScheme(String url) {
        if (url == null) return null;
        // matches() must cover the whole string, and '.' does not match line terminators by
        // default. A URL with a newline after the colon therefore yields null.
        Matcher matcher = pattern.matcher(url);
        if (matcher.matches()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * Any bean-validation violation collapses into a single ValidWithdrawEvaluationRequest. A
     * missing process adds KnownEvaluationRequest, so both can be reported together.
     */
    private Set<WithdrawEvaluationPreCondition> validateWithdrawEvaluationRequest(WithdrawEvaluationRequest withdrawEvaluationRequest, LiaisonProcess liaisonProcess) {
        Set<WithdrawEvaluationPreCondition> violations = new HashSet<WithdrawEvaluationPreCondition>();
        Set<ConstraintViolation<WithdrawEvaluationRequest>> constraintViolations = validatorFactory.getValidator().validate(withdrawEvaluationRequest);
        if (!constraintViolations.isEmpty()) {
            violations.add(new ValidWithdrawEvaluationRequest());
        }
        if (liaisonProcess == null) {
            violations.add(new KnownEvaluationRequest());
        }
        return violations;
    }

    /**
     * The fixed, lowercase set of schemes this liaison can handle. It is an anonymous HashSet
     * subclass filled by an initializer block, which is why it declares a serialVersionUID.
     */
    private static final Set<String> supportedCommunicationChannels = new HashSet<String>() {
        private static final long serialVersionUID = 1881886515248887162L;

        {
            add("mailto");
            add("sms");
            add("http");
        }
    };

    private static final Logger logger = LoggerFactory.getLogger(SimpleConcurrentEvaluatorLiaison.class);

    /**
     * Group 1 captures one or more characters up to the first colon. The colon is required, and
     * the rest may be anything on the same line.
     */
    private static final Pattern pattern = Pattern.compile("([^:]+):.*");

    /**
     * Built once per instance. A new validator is obtained from it on each withdrawal check.
     */
    private ValidatorFactory validatorFactory = Validation.buildDefaultValidatorFactory();

    /**
     * Lowercase names filled only by setAllowedCommunicationChannels. A channel must appear both
     * here and in the supported set.
     */
    private List<String> allowedCommunicationChannels = new ArrayList<String>();

    /**
     * Set by configuration and read by the $parameters.routing bindings.
     */
    private String routing;

    /**
     * A reply without an outcome is retried while numberOfRetries is below this value; the
     * comparison is strict.
     */
    private Integer allowedNumberOfRetries = 1;

    /**
     * 1,200,000 ms is 20 minutes. It is both the wait before a failed delivery is retried and the
     * margin checked against the deadline.
     */
    private Long retryDelay = 1200000L;

    /**
     * The default template contains the {evaluationRequestId} placeholder, which
     * getEvaluationContactChannels fills with the request id.
     */
    private String httpChannelUrl = "http://localhost:8097/approvalevaluation/resources/evaluation/{evaluationRequestId}";
}
