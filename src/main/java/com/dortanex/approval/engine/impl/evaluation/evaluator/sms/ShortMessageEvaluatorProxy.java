/*
 * Drives SMS-based approval evaluation as a set of entry handlers: each handler takes one incoming
 * entry and returns the entries to write back, and a ShortMessageEvaluation entry carries process
 * state between steps. evaluate stores that state and sends an SMS that expects a reply.
 * handleSendMessageResponse records the message exchange id, which the reply and delivery-failure
 * handlers then match on. A received reply leads to a GetReplyMessageRequest, whose response is
 * parsed into an approved, rejected or indecipherable outcome. Confirmation, unassignment and
 * reminder handlers send one-way messages valid for six hours, all worded by one configured XSL
 * stylesheet.
 */
package com.dortanex.approval.engine.impl.evaluation.evaluator.sms;

import com.dortanex.approval.contact.ContactChannel;
import com.dortanex.approval.engine.Evaluation;
import com.dortanex.approval.engine.evaluation.EvaluatorInfo;
import com.dortanex.approval.engine.evaluation.evaluator.AcknowledgementConfirmation;
import com.dortanex.approval.engine.evaluation.evaluator.EvaluateRequest;
import com.dortanex.approval.engine.evaluation.evaluator.EvaluationConfirmation;
import com.dortanex.approval.engine.evaluation.evaluator.EvaluatorUnassignedNotification;
import com.dortanex.approval.engine.evaluation.evaluator.OutstandingEvaluationsReminder;
import com.dortanex.approval.engine.evaluation.liason.EvaluationFailedNotification;
import com.dortanex.approval.engine.evaluation.liason.EvaluationProvidedNotification;
import com.dortanex.approval.engine.evaluation.liason.EvaluationRequest;
import com.dortanex.approval.engine.impl.evaluation.evaluator.sms.parser.ApprovedReply;
import com.dortanex.approval.engine.impl.evaluation.evaluator.sms.parser.IndecipherableReply;
import com.dortanex.approval.engine.impl.evaluation.evaluator.sms.parser.ParseReplyRequest;
import com.dortanex.approval.engine.impl.evaluation.evaluator.sms.parser.ParseReplyResponse;
import com.dortanex.approval.engine.impl.evaluation.evaluator.sms.parser.RejectedReply;
import com.dortanex.approval.engine.impl.evaluation.evaluator.sms.parser.ShortMessageReplyParser;
import com.dortanex.approval.engine.impl.util.ApprovalJAXBContextFactory;
import com.dortanex.communication.gsm.sms.MobileUser;
import com.dortanex.communication.gsm.sms.event.MessageDeliveryFailedEvent;
import com.dortanex.communication.gsm.sms.event.MessageReplyReceivedEvent;
import com.dortanex.communication.gsm.sms.getreplymessage.GetReplyMessageRequest;
import com.dortanex.communication.gsm.sms.getreplymessage.GetReplyMessageResponse;
import com.dortanex.communication.gsm.sms.sendmessage.SendMessageRequest;
import com.dortanex.communication.gsm.sms.sendmessage.SendMessageResponse;
import com.dortanex.infrastructure.jini.space.component.annotations.Parameter;
import com.dortanex.infrastructure.jini.space.component.annotations.Take;
import com.dortanex.infrastructure.jini.space.soa.ResponseClassifier;
import com.dortanex.util.creation.contextual.Contextually;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.jini.core.entry.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShortMessageEvaluatorProxy {

    /* Methods */

    public Set<Entry> evaluate(@Take(template = "evaluateTemplate") EvaluateRequest evaluateRequest) {
        if (!isValid(evaluateRequest)) {
            logger.debug("Refusing processing of: " + evaluateRequest + " (invalid evaluate request)");
            return createReturnEntries(this.createEvaluationFailedNotification(evaluateRequest, "Invalid evaluate request."));
        }

        ShortMessageEvaluation shortMessageEvaluation = Contextually.create(ShortMessageEvaluation.class, evaluateRequest);
        shortMessageEvaluation.ownerComponent = this.componentName;
        // evaluationRequestId is the key evaluatorUnassignedNotification binds on to find this
        // state again.
        shortMessageEvaluation.evaluationRequestId = evaluateRequest.evaluationRequest.id;

        SendMessageRequest sendMessageRequest = Contextually.create(SendMessageRequest.class, shortMessageEvaluation);

        MobileUser fromMobileUser = new MobileUser();
        fromMobileUser.setName(this.fromMobileUserName);
        fromMobileUser.setMobileNumber(this.fromMobileUserMobileNumber);
        sendMessageRequest.fromMobileUser = fromMobileUser;

        MobileUser toMobileUser = new MobileUser();
        // Name and number come from the evaluator's personal info. The number is null when the
        // evaluator has no sms: contact channel or its URL does not parse, and the request is
        // still returned with that null number.
        toMobileUser.setName(this.retrieveShortMessageRecipientsName(evaluateRequest.evaluationRequest));
        toMobileUser.setMobileNumber(this.retrieveShortMessageRecipientsMobileNumber(evaluateRequest.evaluationRequest));
        sendMessageRequest.toMobileUser = toMobileUser;

        sendMessageRequest.message = this.createEvaluateRequestMessage(evaluateRequest);

        // Only this message sets replyExpected to true, and only its exchange id is stored on a
        // state, so it is the only exchange whose replies the reply handlers can match.
        sendMessageRequest.replyExpected = true;

        // Relevance ends at the evaluation's responseRequiredBy deadline, unlike the fixed six
        // hours of the one-way messages below.
        sendMessageRequest.relevantUntil = evaluateRequest.evaluationRequest.responseRequiredBy;

        // createReturnEntries keeps this order, state first, and drops nulls.
        return createReturnEntries(shortMessageEvaluation, sendMessageRequest);
    }

    /**
     * In JavaSpaces template matching null fields match anything, so only protocol "sms" narrows
     * this template.
     */
    public EvaluateRequest getEvaluateTemplate() {
        EvaluateRequest evaluateRequestTemplate = new EvaluateRequest();
        evaluateRequestTemplate.protocol = "sms";
        return evaluateRequestTemplate;
    }


    /**
     * Takes a send response addressed to this component together with the state whose id equals
     * the response's destinationProcess; PT10S is the ISO-8601 duration of ten seconds allowed for
     * that state to appear.
     */
    public Set<Entry> handleSendMessageResponse(@Take(id = "sendMessageResponse", template = "handleSendMessageResponseTemplate") SendMessageResponse sendMessageResponse,
                                            @Take(bind = "id = sendMessageResponse.destinationProcess", waitUpTo = "PT10S") ShortMessageEvaluation shortMessageEvaluation) {
        // A null state means no matching state was found within the wait; the response is dropped
        // and null is returned rather than an empty set.
        if (shortMessageEvaluation == null) {
            logger.debug("Refusing processing of: No process state - no longer relevant.");
            return null;
        }

        // On success the exchange id is stored and the state written back; the assert expects an
        // exchange id to be set only once. Without this id the reply and delivery-failure
        // handlers, which bind on messageExchangeId, cannot find the state.
        if (ResponseClassifier.Success.equals(sendMessageResponse.classifier)) {
            assert (shortMessageEvaluation.messageExchangeId == null);
            shortMessageEvaluation.messageExchangeId = sendMessageResponse.result.getMessageExchangeId();
            return createReturnEntries(shortMessageEvaluation);

        } else if (ResponseClassifier.Refused.equals(sendMessageResponse.classifier)) {
            // Every non-success branch returns only the failure notification and not the state,
            // ending the evaluation. With reasons R and message "too long" the text is "The
            // following did not hold: R: too long"; with a null message the colon and message are
            // left out.
            return createReturnEntries(createEvaluationFailedNotification((EvaluateRequest) shortMessageEvaluation.startedBy,
                    "The following did not hold: " + sendMessageResponse.refusalReasons +
                            (sendMessageResponse.refusalMessage != null ? ": " + sendMessageResponse.refusalMessage : "")));

        } else if (ResponseClassifier.Failed.equals(sendMessageResponse.classifier)) {
            return createReturnEntries(createEvaluationFailedNotification((EvaluateRequest) shortMessageEvaluation.startedBy,
                    sendMessageResponse.failureReason));

        } else {
            return createReturnEntries(createEvaluationFailedNotification((EvaluateRequest) shortMessageEvaluation.startedBy,
                    "Invalid send message response received."));
        }
    }

    /**
     * Matches only responses whose destinationComponent equals componentName as it stands when
     * this template is built.
     */
    public SendMessageResponse getHandleSendMessageResponseTemplate() {
        SendMessageResponse sendMessageResponseTemplate = new SendMessageResponse();
        sendMessageResponseTemplate.destinationComponent = this.componentName;
        return sendMessageResponseTemplate;
    }

    /**
     * Reply events are matched to the state by messageExchangeId, the value
     * handleSendMessageResponse stored.
     */
    public Set<Entry> handleMessageReplyReceivedEvent(@Take(id = "messageReplyReceivedEvent") MessageReplyReceivedEvent messageReplyReceivedEvent,
                                                      @Take(bind = "messageExchangeId = messageReplyReceivedEvent.messageExchangeId", waitUpTo = "PT10S") ShortMessageEvaluation shortMessageEvaluation) {
        if (shortMessageEvaluation == null) {
            logger.debug("Refusing processing of: No process state - no longer relevant.");
            return null;
        }

        // The event does not carry the reply text, so a GetReplyMessageRequest for the same
        // exchange is issued; the state is returned with it so handleGetReplyMessageResponse can
        // take it again.
        GetReplyMessageRequest getReplyMessageRequest = Contextually.create(GetReplyMessageRequest.class, shortMessageEvaluation);
        getReplyMessageRequest.messageExchangeId = messageReplyReceivedEvent.messageExchangeId;

        return createReturnEntries(getReplyMessageRequest, shortMessageEvaluation);
    }


    /**
     * The state is bound by id against destinationProcess, the same way as for the send response.
     */
    public Set<Entry> handleGetReplyMessageResponse(@Take(id = "getReplyMessageResponse", template = "handleGetReplyMessageResponseTemplate") GetReplyMessageResponse getReplyMessageResponse,
                                                     @Take(bind = "id = getReplyMessageResponse.destinationProcess", waitUpTo = "PT10S") ShortMessageEvaluation shortMessageEvaluation) {
        if (shortMessageEvaluation == null) {
            logger.warn("Refusing processing of: No process state - no longer relevant.");
            return null;
        }

        // A new parser per call turns the reply text into one ParseReplyResponse subtype. Any
        // exception while building the request or parsing ends the evaluation as failed, with the
        // exception message appended to the description.
        if (ResponseClassifier.Success.equals(getReplyMessageResponse.classifier)) {
            ParseReplyResponse parseReplyResponse;
            try {
                ShortMessageReplyParser shortMessageReplyParser = new ShortMessageReplyParser();

                ParseReplyRequest parseReplyRequest = new ParseReplyRequest();
                parseReplyRequest.setReply(getReplyMessageResponse.result.getReply());
                parseReplyResponse = shortMessageReplyParser.parseReply(parseReplyRequest);
            } catch (Exception e) {
                logger.debug("Refusing processing of: " + getReplyMessageResponse +
                                " (exception thrown while " +
                                "parsing reply)",
                        e);
                return createReturnEntries(createEvaluationFailedNotification((EvaluateRequest) shortMessageEvaluation.startedBy,
                        "Exception thrown while parsing reply. " + e.getMessage()));
            }

            // Approved and rejected replies carry an outcome plus the evaluator's message to the
            // requestor; the state is not returned, which ends the exchange.
            if (parseReplyResponse instanceof ApprovedReply) {
                EvaluationProvidedNotification evaluationProvidedNotification = createEvaluationProvidedNotification(
                        (EvaluateRequest) shortMessageEvaluation.startedBy,
                        Evaluation.Approved,
                        ((ApprovedReply)parseReplyResponse).getMessageToRequestor());
                return this.createReturnEntries(evaluationProvidedNotification);
            } else if (parseReplyResponse instanceof RejectedReply) {
                EvaluationProvidedNotification evaluationProvidedNotification = createEvaluationProvidedNotification(
                        (EvaluateRequest) shortMessageEvaluation.startedBy,
                        Evaluation.Rejected,
                        ((RejectedReply)parseReplyResponse).getMessageToRequestor());
                return this.createReturnEntries(evaluationProvidedNotification);
            } else if (parseReplyResponse instanceof IndecipherableReply) {
                EvaluationProvidedNotification evaluationProvidedNotification = createEvaluationProvidedNotification(
                        (EvaluateRequest) shortMessageEvaluation.startedBy,
                        null,
                        null);
                return this.createReturnEntries(evaluationProvidedNotification, shortMessageEvaluation);
            } else {
                logger.debug("Refusing processing of: " + getReplyMessageResponse + " (invalid parse reply response)");
                return createReturnEntries(createEvaluationFailedNotification((EvaluateRequest) shortMessageEvaluation.startedBy,
                        "Invalid parse reply response."));
            }

        } else if (ResponseClassifier.Refused.equals(getReplyMessageResponse.classifier)) {
            // A refused get-reply response reports failureReason, the same field used for a failed
            // one.
            return createReturnEntries(createEvaluationFailedNotification((EvaluateRequest) shortMessageEvaluation.startedBy,
                    getReplyMessageResponse.failureReason));

        } else if (ResponseClassifier.Failed.equals(getReplyMessageResponse.classifier)) {
            return createReturnEntries(createEvaluationFailedNotification((EvaluateRequest) shortMessageEvaluation.startedBy,
                    getReplyMessageResponse.failureReason));

        } else {
            return createReturnEntries(createEvaluationFailedNotification((EvaluateRequest) shortMessageEvaluation.startedBy,
                    "Invalid get reply message response received."));
        }
    }

    public GetReplyMessageResponse getHandleGetReplyMessageResponseTemplate() {
        GetReplyMessageResponse getReplyMessageResponseTemplate = new GetReplyMessageResponse();
        getReplyMessageResponseTemplate.destinationComponent = this.componentName;
        return getReplyMessageResponseTemplate;
    }

    /**
     * Delivery failure ends the evaluation: only the failure notification is returned. The event's
     * reason is appended directly after "Failure reason:" with no space.
     */
    public Set<Entry> handleMessageDeliveryFailedEvent(@Take(id = "messageDeliveryFailedEvent") MessageDeliveryFailedEvent messageDeliveryFailedEvent,
                                                        @Take(bind = "messageExchangeId = messageDeliveryFailedEvent.messageExchangeId", waitUpTo = "PT10S") ShortMessageEvaluation shortMessageEvaluation) {
        if (shortMessageEvaluation == null) {
            logger.debug("Refusing processing of: No process state - no longer relevant.");
            return null;
        }

        return createReturnEntries(createEvaluationFailedNotification((EvaluateRequest) shortMessageEvaluation.startedBy,
                "Message delivery failed. Failure reason:" + messageDeliveryFailedEvent.failureReason));
    }

    /**
     * Confirmations need no state and expect no reply; the recipient comes from the evaluation
     * request held in the confirmation itself.
     */
    public Set<Entry> evaluationConfirmation(@Take(id = "evaluationConfirmation", template = "evaluationConfirmationTemplate") EvaluationConfirmation evaluationConfirmation) {
        SendMessageRequest sendMessageRequest = Contextually.create(SendMessageRequest.class);

        MobileUser fromMobileUser = new MobileUser();
        fromMobileUser.setName(this.fromMobileUserName);
        fromMobileUser.setMobileNumber(this.fromMobileUserMobileNumber);
        sendMessageRequest.fromMobileUser = fromMobileUser;

        MobileUser toMobileUser = new MobileUser();
        toMobileUser.setName(this.retrieveShortMessageRecipientsName(evaluationConfirmation.evaluationRequest));
        toMobileUser.setMobileNumber(this.retrieveShortMessageRecipientsMobileNumber(evaluationConfirmation.evaluationRequest));
        sendMessageRequest.toMobileUser = toMobileUser;

        sendMessageRequest.message = this.createEvaluationConfirmationMessage(evaluationConfirmation);

        sendMessageRequest.replyExpected = false;

        // relevantUntil is six hours after now. expireAfter holds the same instant as epoch
        // milliseconds, so a message built at 10:00 is relevant until, and expires at, 16:00.
        Calendar relevantUntil = new GregorianCalendar();
        relevantUntil.setTime(new Date());
        relevantUntil.add(Calendar.HOUR, 6);

        sendMessageRequest.relevantUntil = relevantUntil;
        sendMessageRequest.expireAfter = relevantUntil.getTime().getTime();

        return createReturnEntries(sendMessageRequest);
    }

    public EvaluationConfirmation getEvaluationConfirmationTemplate() {
        EvaluationConfirmation evaluationConfirmationTemplate = new EvaluationConfirmation();
        evaluationConfirmationTemplate.protocol = "sms";
        return evaluationConfirmationTemplate;
    }

    /**
     * Acknowledgements are taken and discarded; the empty set means nothing is written back,
     * unlike the null returned elsewhere when state is missing.
     */
    public Set<Entry> acknowledgementConfirmation(@Take(template = "acknowledgementConfirmationTemplate") AcknowledgementConfirmation acknowledgementConfirmation) {

        // Nothing to do here. Ignore!

        return createReturnEntries();
    }

    public AcknowledgementConfirmation getAcknowledgementConfirmationTemplate() {
        AcknowledgementConfirmation acknowledgementConfirmationTemplate = new AcknowledgementConfirmation();
        acknowledgementConfirmationTemplate.protocol = "sms";
        return acknowledgementConfirmationTemplate;
    }

    /**
     * Needs the state found by evaluationRequestId, which evaluate set. The state is taken but not
     * returned, so once the unassignment message is built, later replies on the old exchange find
     * no state.
     */
    public Set<Entry> evaluatorUnassignedNotification(@Take(id = "evaluatorUnassignedNotification", template = "evaluatorUnassignedNotificationTemplate") EvaluatorUnassignedNotification evaluatorUnassignedNotification,
                                                       @Take(bind = "evaluationRequestId = evaluatorUnassignedNotification.evaluationRequest.id", waitUpTo = "PT10S") ShortMessageEvaluation shortMessageEvaluation) {
        if (shortMessageEvaluation != null) {
            SendMessageRequest sendMessageRequest = Contextually.create(SendMessageRequest.class);

            MobileUser fromMobileUser = new MobileUser();
            fromMobileUser.setName(this.fromMobileUserName);
            fromMobileUser.setMobileNumber(this.fromMobileUserMobileNumber);
            sendMessageRequest.fromMobileUser = fromMobileUser;

            MobileUser toMobileUser = new MobileUser();
            toMobileUser.setName(this.retrieveShortMessageRecipientsName(evaluatorUnassignedNotification.evaluationRequest));
            toMobileUser.setMobileNumber(this.retrieveShortMessageRecipientsMobileNumber(evaluatorUnassignedNotification.evaluationRequest));
            sendMessageRequest.toMobileUser = toMobileUser;

            sendMessageRequest.message = this.createEvaluatorUnassignedNotificationMessage(evaluatorUnassignedNotification);

            sendMessageRequest.replyExpected = false;

            Calendar relevantUntil = new GregorianCalendar();
            relevantUntil.setTime(new Date());
            relevantUntil.add(Calendar.HOUR, 6);

            sendMessageRequest.relevantUntil = relevantUntil;
            sendMessageRequest.expireAfter = relevantUntil.getTime().getTime();

            return createReturnEntries(sendMessageRequest);

        } else { // no related ShortMessageEvaluation exists
            // The warning names the approval request id only when both evaluationRequest and its
            // approvalRequest are non-null, otherwise "(unspecified)". Null is returned and no
            // message is sent.
            logger.warn("Requested to unassign evaluator via " + evaluatorUnassignedNotification.contactChannel + " for approval request " +
                        (evaluatorUnassignedNotification.evaluationRequest != null && evaluatorUnassignedNotification.evaluationRequest.approvalRequest != null ? evaluatorUnassignedNotification.evaluationRequest.approvalRequest.id : "(unspecified)") +
                        " ignored, " +
                        "since no related ShortMessageEvaluation exists anymore.");
            return null;
        }
    }

    public EvaluatorUnassignedNotification getEvaluatorUnassignedNotificationTemplate() {
        EvaluatorUnassignedNotification evaluatorUnassignedNotificationTemplate = new EvaluatorUnassignedNotification();
        evaluatorUnassignedNotificationTemplate.protocol = "sms";
        return evaluatorUnassignedNotificationTemplate;
    }

    /**
     * One reminder covers all outstanding evaluations but goes to the evaluator of the first one
     * only; the list must hold at least one entry, because get(0) throws on an empty list.
     */
    public Set<Entry> outstandingEvaluationsReminder(@Take(template = "outstandingEvaluationsReminderTemplate") OutstandingEvaluationsReminder outstandingEvaluationsReminder) {
        SendMessageRequest sendMessageRequest = Contextually.create(SendMessageRequest.class);

        MobileUser fromMobileUser = new MobileUser();
        fromMobileUser.setName(this.fromMobileUserName);
        fromMobileUser.setMobileNumber(this.fromMobileUserMobileNumber);
        sendMessageRequest.fromMobileUser = fromMobileUser;

        EvaluationRequest evaluationRequest = outstandingEvaluationsReminder.outstandingEvaluations.get(0);
        MobileUser toMobileUser = new MobileUser();
        toMobileUser.setName(this.retrieveShortMessageRecipientsName(evaluationRequest));
        toMobileUser.setMobileNumber(this.retrieveShortMessageRecipientsMobileNumber(evaluationRequest));
        sendMessageRequest.toMobileUser = toMobileUser;

        sendMessageRequest.message = createOutstandingEvaluationsReminderMessage(outstandingEvaluationsReminder);

        sendMessageRequest.replyExpected = false;

        Calendar relevantUntil = new GregorianCalendar();
        relevantUntil.setTime(new Date());
        relevantUntil.add(Calendar.HOUR, 6);

        sendMessageRequest.relevantUntil = relevantUntil;
        sendMessageRequest.expireAfter = relevantUntil.getTime().getTime();

        logger.debug("Adding return entry " + sendMessageRequest);

        return createReturnEntries(sendMessageRequest);
    }

    public OutstandingEvaluationsReminder getOutstandingEvaluationsReminderTemplate() {
        OutstandingEvaluationsReminder outstandingEvaluationsReminderTemplate = new OutstandingEvaluationsReminder();
        outstandingEvaluationsReminderTemplate.protocol = "sms";
        return outstandingEvaluationsReminderTemplate;
    }


    /* Getters and Setters */

    public String getComponentName() {
        return componentName;
    }

    /**
     * The component name is optional and falls back to the class name set in its field
     * initializer.
     */
    @Parameter
    public void setComponentName(String componentName) {
        logger.debug("Component name set to: " + componentName);
        this.componentName = componentName;
    }

    public String getFromMobileUserName() {
        return fromMobileUserName;
    }

    @Parameter
    public void setFromMobileUserName(String fromMobileUserName) {
        logger.debug("From mobile user name set to: " + fromMobileUserName);
        this.fromMobileUserName = fromMobileUserName;
    }

    public String getFromMobileUserMobileNumber() {
        return fromMobileUserMobileNumber;
    }

    /**
     * The sender number is a required parameter; it becomes the fromMobileUser number on every
     * outgoing message.
     */
    @Parameter(required = true)
    public void setFromMobileUserMobileNumber(String fromMobileUserMobileNumber) {
        logger.debug("From mobile user mobile number set to: " + fromMobileUserMobileNumber);
        this.fromMobileUserMobileNumber = fromMobileUserMobileNumber;
    }

    public String getEvaluatorNotificationToSmsXslPath() {
        return evaluatorNotificationToSmsXslPath;
    }

    /**
     * The path is resolved with Class.getResource in createXMLTransformer, so it is relative to
     * this class's package unless it starts with '/'. All four message types use this one
     * stylesheet.
     */
    @Parameter(required = true)
    public void setEvaluatorNotificationToSmsXslPath(String evaluatorNotificationToSmsXslPath) {
        logger.debug("Evaluator notification to SMS XSL path set to: " + evaluatorNotificationToSmsXslPath);
        this.evaluatorNotificationToSmsXslPath = evaluatorNotificationToSmsXslPath;
    }



    /* Logic */

    protected Boolean isValid(EvaluateRequest evaluateRequest) {
        logger.debug("Validating: " + evaluateRequest);
        // Checks run in order: null request, null evaluation request, null id. The id is required
        // because evaluate copies it into evaluationRequestId for later lookups. Each failing
        // check logs which field was missing.
        if (evaluateRequest == null) {
            logger.debug("Invalid evaluateRequest: evaluateRequest == null.");
            return false;
        } else if (evaluateRequest.evaluationRequest == null) {
            logger.debug("Invalid evaluateRequest: evaluateRequest.evaluationRequest == null.");
            return false;
        } else if (evaluateRequest.evaluationRequest.id == null) {
            logger.debug("Invalid evaluateRequest: evaluateRequest.evaluationRequest.id == null.");
            return false;
        }

        return true;
    }

    /**
     * Uses the toString form of the evaluator's personal-info name.
     */
    protected String retrieveShortMessageRecipientsName(EvaluationRequest evaluationRequest) {
        return evaluationRequest.evaluator.getPersonalInfo().getName().toString();
    }

    /**
     * Returns the first number of the evaluator's first sms: channel, or null when there is none
     * or its URL is not a valid URI; for example, "sms:+111,+222?body=hi" yields "+111".
     */
    protected String retrieveShortMessageRecipientsMobileNumber(EvaluationRequest evaluationRequest) {
        ContactChannel evaluatorSmsContactChannel = this.getSmsContactChannel(evaluationRequest.evaluator);
        if (evaluatorSmsContactChannel == null) {
            return null;
        }

        try {
            return this.extractFirstSmsContactNumber(new URI(evaluatorSmsContactChannel.getUrl()));
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * Scans contact channels in order and returns the first whose URL starts with "sms:" in any
     * letter case, so "SMS:+111" also matches; null when none does.
     */
    protected ContactChannel getSmsContactChannel(EvaluatorInfo evaluatorInfo) {
        for (ContactChannel contactChannel : evaluatorInfo.getPersonalInfo().getContact()) {
            if (contactChannel.getUrl().toLowerCase().startsWith("sms:")) {
                return contactChannel;
            }
        }

        return null;
    }

    /**
     * For an opaque URI such as sms:+111,+222?body=hi, getSchemeSpecificPart keeps the query,
     * giving "+111,+222?body=hi"; getSmsRecipientsUriPart then cuts it to "+111,+222".
     */
    protected String extractFirstSmsContactNumber(URI uri) {
        String schemeSpecificPart = uri.getSchemeSpecificPart();
        String smsRecipientsPart = this.getSmsRecipientsUriPart(schemeSpecificPart);

        // The loop returns on its first element, so only the first comma-separated recipient is
        // used. A recipients part of "," splits into no elements and gives null, while an empty
        // part gives "".
        String[] smsRecipientParts = smsRecipientsPart.split(",");
        for (String smsRecipientPart : smsRecipientParts) {
            return smsRecipientPart;
        }

        return null;
    }

    /**
     * Cuts from the first '?' onward: "+111?body=x" becomes "+111"; text without '?' is returned
     * unchanged.
     */
    protected String getSmsRecipientsUriPart(String schemeSpecificUriPart) {
        if (schemeSpecificUriPart.contains("?")) {
            return schemeSpecificUriPart.substring(0, schemeSpecificUriPart.indexOf('?'));
        } else {
            return schemeSpecificUriPart;
        }
    }

    /**
     * Marshals the request to XML with a JAXB context built for it, then applies the configured
     * stylesheet. JAXB failures are logged with the contact channel and rethrown unchecked;
     * evaluate does not catch them, so no failure notification is produced.
     */
    protected String createEvaluateRequestMessage(EvaluateRequest evaluateRequest) {
        try {
            StringWriter xmlWriter = new StringWriter();
            Marshaller marshaller = ApprovalJAXBContextFactory.buildContext(evaluateRequest).createMarshaller();
            marshaller.marshal(evaluateRequest, xmlWriter);

            return transformToSmsText(xmlWriter.toString(), this.evaluatorNotificationToSmsXslPath);
        } catch (JAXBException e) {
            logger.error("Unable to transform evaluation request to SMS for " + evaluateRequest.contactChannel, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Same marshal-then-transform path as createEvaluateRequestMessage, with the confirmation as
     * the XML document the shared stylesheet receives.
     */
    protected String createEvaluationConfirmationMessage(EvaluationConfirmation evaluationConfirmation) {
        try {
            StringWriter xmlWriter = new StringWriter();
            Marshaller marshaller = ApprovalJAXBContextFactory.buildContext(evaluationConfirmation).createMarshaller();
            marshaller.marshal(evaluationConfirmation, xmlWriter);

            return transformToSmsText(xmlWriter.toString(), this.evaluatorNotificationToSmsXslPath);
        } catch (JAXBException e) {
            logger.error("Unable to transform evaluation confirmation to SMS for " + evaluationConfirmation.contactChannel, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Same path again; the shared stylesheet receives the unassignment notification as its input
     * document.
     */
    protected String createEvaluatorUnassignedNotificationMessage(EvaluatorUnassignedNotification evaluatorUnassignedNotification) {
        try {
            StringWriter xmlWriter = new StringWriter();
            Marshaller marshaller = ApprovalJAXBContextFactory.buildContext(evaluatorUnassignedNotification).createMarshaller();
            marshaller.marshal(evaluatorUnassignedNotification, xmlWriter);

            return transformToSmsText(xmlWriter.toString(), this.evaluatorNotificationToSmsXslPath);
        } catch (JAXBException e) {
            logger.error("Unable to transform evaluator unassigned notification to SMS for " + evaluatorUnassignedNotification.contactChannel, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Same path again, with the whole reminder, including every outstanding evaluation, marshalled
     * as one document.
     */
    protected String createOutstandingEvaluationsReminderMessage(OutstandingEvaluationsReminder outstandingEvaluationsReminder) {
        try {
            StringWriter xmlWriter = new StringWriter();
            Marshaller marshaller = ApprovalJAXBContextFactory.buildContext(outstandingEvaluationsReminder).createMarshaller();
            marshaller.marshal(outstandingEvaluationsReminder, xmlWriter);

            return transformToSmsText(xmlWriter.toString(), this.evaluatorNotificationToSmsXslPath);
        } catch (JAXBException e) {
            logger.error("Unable to transform outstanding evaluations reminder to SMS for " + outstandingEvaluationsReminder.contactChannel, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Created in the context of the evaluate request, with occurredAt set to the current time; the
     * description is stored as given.
     */
    protected EvaluationFailedNotification createEvaluationFailedNotification(EvaluateRequest evaluateRequest, String failureDescription) {
        EvaluationFailedNotification evaluationFailedNotification = Contextually.create(EvaluationFailedNotification.class, evaluateRequest);
        evaluationFailedNotification.failureDescription = failureDescription;

        Calendar occurredAt = new GregorianCalendar();
        occurredAt.setTime(new Date());
        evaluationFailedNotification.occurredAt = occurredAt;

        return evaluationFailedNotification;
    }

    /**
     * outcome and messageToRequestor may both be null, as for indecipherable replies; occurredAt
     * is set to the current time.
     */
    protected EvaluationProvidedNotification createEvaluationProvidedNotification(EvaluateRequest evaluateRequest, Evaluation outcome, String messageToRequestor) {
        EvaluationProvidedNotification evaluationProvidedNotification = Contextually.create(EvaluationProvidedNotification.class, evaluateRequest);
        evaluationProvidedNotification.outcome = outcome;
        evaluationProvidedNotification.messageToRequestor = messageToRequestor;

        Calendar occurredAt = new GregorianCalendar();
        occurredAt.setTime(new Date());
        evaluationProvidedNotification.occurredAt = occurredAt;

        return evaluationProvidedNotification;
    }

    /**
     * Collects non-null entries into an insertion-ordered set. With no arguments or only nulls the
     * result is empty, never null, and an entry equal to an earlier one is kept only once.
     */
    protected Set<Entry> createReturnEntries(Entry... entries) {
        Set<Entry> returnEntries = new LinkedHashSet<>();
        for (Entry entry : entries) {
            if (entry != null) {
                logger.debug("Adding return entry " + entry);
                returnEntries.add(entry);
            }
        }
        return returnEntries;
    }

    /**
     * Runs the stylesheet over the XML string and returns its whole output as the message text;
     * transformer errors are logged and rethrown unchecked.
     */
    protected String transformToSmsText(String xmlText, String xslPath) {
        try {
            StringWriter smsMessageWriter = new StringWriter();

            createXMLTransformer(xslPath).transform(
                    new StreamSource(new StringReader(xmlText)),
                    new StreamResult(smsMessageWriter));

            return smsMessageWriter.getBuffer().toString();
        } catch (TransformerException e) {
            logger.error("Unable to transform XML to SMS text. " + e.getMessage() + ".");
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds a new transformer on every call by reading the stylesheet from the classpath;
     * try-with-resources closes the stream once newTransformer has compiled it.
     */
    protected Transformer createXMLTransformer(String xslPath) {
        URL xslURL = ShortMessageEvaluatorProxy.class.getResource(xslPath);
        try (InputStream xslStream = xslURL.openStream()) {
            StreamSource xslStreamSource = new StreamSource(xslStream);
            // The system id lets relative references in the stylesheet, such as includes, resolve
            // against the resource's URL, which a bare stream cannot supply.
            xslStreamSource.setSystemId(xslURL.toExternalForm());


            // Saxon's factory is requested by class name through this class's loader instead of
            // the default factory lookup.
            TransformerFactory transformerFactory = TransformerFactory.newInstance("net.sf.saxon.TransformerFactoryImpl", ShortMessageEvaluatorProxy.class.getClassLoader());
            return transformerFactory.newTransformer(xslStreamSource);
        } catch (IOException | TransformerConfigurationException e) {
            logger.error("Unable to create XML Transformer. " + e.getMessage() + ".");
            throw new RuntimeException(e);
        }
    }


    /* Fields */

    private static final Logger logger = LoggerFactory.getLogger(ShortMessageEvaluatorProxy.class);

    private String componentName = ShortMessageEvaluatorProxy.class.getName();

    /**
     * Sender name copied into the fromMobileUser of every outgoing message; it is optional and
     * stays null unless set.
     */
    private String fromMobileUserName;

    private String fromMobileUserMobileNumber;

    /**
     * Set through the required setter and read on every message build; see createXMLTransformer
     * for how it is resolved.
     */
    private String evaluatorNotificationToSmsXslPath;

}
