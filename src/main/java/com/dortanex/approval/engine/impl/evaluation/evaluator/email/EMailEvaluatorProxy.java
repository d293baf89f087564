/*
 * Connects approval evaluation to email. Evaluate requests become HTML mails to an evaluator, each
 * sent mail is tracked in an EMailEvaluation entry, and the evaluator's replies become approval,
 * rejection, acknowledgement or failure notifications. Control runs from evaluate, to
 * handleSendMailResponse once the mail has been sent, to handleMailReceived when a reply arrives.
 * The EMailEvaluation is the state these share: it is matched first by its id and later by the
 * mailId recorded on a successful send. Four more handlers send one-way mails that expect no
 * reply, and every mail body is built the same way: the incoming object is marshalled to XML with
 * JAXB, turned into HTML by the configured XSL, and wrapped in MIME bytes carried by a
 * SendMailRequest.
 */
package com.dortanex.approval.engine.impl.evaluation.evaluator.email;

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
import com.dortanex.approval.engine.evaluation.liason.EvaluatorAcknowledgedNotification;
import com.dortanex.approval.engine.impl.evaluation.evaluator.email.parser.AcknowledgedReply;
import com.dortanex.approval.engine.impl.evaluation.evaluator.email.parser.ApprovedReply;
import com.dortanex.approval.engine.impl.evaluation.evaluator.email.parser.EMailReplyParser;
import com.dortanex.approval.engine.impl.evaluation.evaluator.email.parser.IndecipherableReply;
import com.dortanex.approval.engine.impl.evaluation.evaluator.email.parser.ParseReplyRequest;
import com.dortanex.approval.engine.impl.evaluation.evaluator.email.parser.ParseReplyResponse;
import com.dortanex.approval.engine.impl.evaluation.evaluator.email.parser.RejectedReply;
import com.dortanex.approval.engine.impl.util.ApprovalJAXBContextFactory;
import com.dortanex.communication.email.MailReceived;
import com.dortanex.communication.email.SendMailRequest;
import com.dortanex.communication.email.SendMailResponse;
import com.dortanex.infrastructure.jini.space.component.annotations.Parameter;
import com.dortanex.infrastructure.jini.space.component.annotations.Take;
import com.dortanex.infrastructure.jini.space.soa.ResponseClassifier;
import com.dortanex.util.creation.contextual.Contextually;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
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

public class EMailEvaluatorProxy
{
    /**
     * Starts an email evaluation. It validates the request, creates the EMailEvaluation state and
     * a SendMailRequest that expects a reply, and returns both. The evaluation gets the owner
     * component and the evaluation request id; evaluatorUnassignedNotification later binds on that
     * id.
     */
    public Set<Entry> evaluate( @Take( template = "evaluateTemplate" ) final EvaluateRequest evaluateRequest )
    {
        // An invalid request yields only a failure notification and no evaluation state, so no
        // later handler can match anything to it.
        if( !isValid( evaluateRequest ) )
        {
            logger.debug( "Refusing processing of: " + evaluateRequest + " (invalid evaluate request)" );
            return createReturnEntries( createEvaluationFailedNotification( evaluateRequest, "Invalid evaluate request." ) );
        }

        final EMailEvaluation eMailEvaluation = Contextually.create( EMailEvaluation.class, evaluateRequest );
        eMailEvaluation.ownerComponent = componentName;
        eMailEvaluation.evaluationRequestId = evaluateRequest.evaluationRequest.id;

        // Created in the context of the new evaluation. Its messageId is set to the evaluation id
        // just below.
        final SendMailRequest sendMailRequest = Contextually.create( SendMailRequest.class, eMailEvaluation );
        // The message builders wrap every failure, from JAXB marshalling through XSL
        // transformation to MIME construction, in RuntimeException, so this one catch covers them
        // all. Failing here returns only a failure notification, and the evaluation created above
        // is discarded.
        try
        {
            sendMailRequest.messageId = eMailEvaluation.id;
            sendMailRequest.message = createEvaluateRequestMessage( evaluateRequest );
        }
        catch (final Exception e)
        {
            return createReturnEntries(createEvaluationFailedNotification( evaluateRequest, "Failed to create MIME message from evaluate request: " + e ));
        }
        // Both the reply wait and the retry window end at the evaluator's response deadline; a
        // null responseRequiredBy is passed on as null for both.
        sendMailRequest.expectReply = true;
        sendMailRequest.waitForReplyUntil = evaluateRequest.evaluationRequest.responseRequiredBy;
        sendMailRequest.retryUntil = evaluateRequest.evaluationRequest.responseRequiredBy;

        // The evaluation comes first in the result and the send request second, because
        // createReturnEntries keeps argument order.
        return createReturnEntries( eMailEvaluation, sendMailRequest );
    }

    /**
     * Matches only evaluate requests whose protocol is "mailto"; requests with other protocols do
     * not fit this template.
     */
    public EvaluateRequest getEvaluateTemplate()
    {
        final EvaluateRequest evaluateRequestTemplate = new EvaluateRequest();
        evaluateRequestTemplate.protocol = "mailto";
        return evaluateRequestTemplate;
    }

    /**
     * Records the outcome of sending an evaluate mail. The evaluation is bound by its id being
     * equal to the response's destinationProcess, waiting up to ten seconds (ISO-8601 duration
     * PT10S) for it.
     */
    public Set<Entry> handleSendMailResponse( @Take( id = "sendMailResponse", template = "handleSendMailResponseTemplate" )
                                                        final SendMailResponse sendMailResponse,
                                              @Take( bind = "id = sendMailResponse.destinationProcess", waitUpTo = "PT10S" )
                                                        final EMailEvaluation eMailEvaluation )
    {
        // A missing evaluation means the state is gone, so the response is dropped, returning null
        // rather than an empty set.
        if( eMailEvaluation == null )
        {
            logger.debug( "Refusing processing of: No process state - no longer relevant." );
            return null;
        }

        if( ResponseClassifier.Success.equals( sendMailResponse.classifier ) )
        {
            // The assert checks that no mailId was recorded before, that is, at most one success
            // arrives per evaluation. It runs only when assertions are enabled.
            assert eMailEvaluation.mailId == null;
            // The sent mail's message id becomes mailId, which handleMailReceived matches against
            // a reply's In-Reply-To value. Returning the evaluation hands it back carrying that
            // key.
            eMailEvaluation.mailId = sendMailResponse.result.getMessageId();

            return createReturnEntries( eMailEvaluation );
        }
        else if( ResponseClassifier.Refused.equals( sendMailResponse.classifier ) )
        {
            // Refused and Failed are handled alike: the response's failureReason becomes the
            // description, and the evaluation is not returned. The cast requires startedBy to hold
            // an EvaluateRequest, otherwise it throws ClassCastException.
            return createReturnEntries( createEvaluationFailedNotification(
                    (EvaluateRequest) eMailEvaluation.startedBy, sendMailResponse.failureReason ) );
        }
        else if( ResponseClassifier.Failed.equals( sendMailResponse.classifier ) )
        {
            return createReturnEntries( createEvaluationFailedNotification(
                    (EvaluateRequest) eMailEvaluation.startedBy, sendMailResponse.failureReason ) );
        }
        else
        {
            // Any other classifier, including null, since Success.equals(null) is false, gets a
            // fixed description instead of the response's reason.
            return createReturnEntries( createEvaluationFailedNotification(
                    (EvaluateRequest) eMailEvaluation.startedBy, "Invalid send mail response received." ) );
        }
    }

    /**
     * Matches only responses whose destinationComponent equals this component's name.
     */
    public SendMailResponse getHandleSendMailResponseTemplate()
    {
        final SendMailResponse sendMailResponseTemplate = new SendMailResponse();
        sendMailResponseTemplate.destinationComponent = componentName;
        return sendMailResponseTemplate;
    }

    /**
     * Turns a reply mail into an outcome. The evaluation is bound by mailId being equal to the
     * mail's In-Reply-To value, waiting up to ten seconds.
     */
    public Set<Entry> handleMailReceived( @Take( id = "mailReceived", template = "handleMailReceivedTemplate" )
                                                    final MailReceived mailReceived,
                                          @Take( bind = "mailId = mailReceived.inReplyTo", waitUpTo = "PT10S" )
                                                    final EMailEvaluation eMailEvaluation )
    {
        // Same drop as in handleSendMailResponse, but logged at warn level; returns null.
        if( eMailEvaluation == null )
        {
            logger.warn( "Refusing processing of: No process state - no longer relevant." );
            return null;
        }

        // The evaluation check runs first, so a mail without In-Reply-To reaches this branch only
        // when an evaluation was still supplied.
        if (mailReceived.inReplyTo == null )
        {
            return handleMailReceivedWithNoReply( mailReceived, eMailEvaluation );
        }

        // A new parser is used per mail, and it receives the raw MIME bytes unchanged.
        final EMailReplyParser eMailReplyParser = new EMailReplyParser();
        final ParseReplyRequest parseReplyRequest = new ParseReplyRequest();
        parseReplyRequest.setReply( mailReceived.message );
        ParseReplyResponse parseReplyResponse = null;
        try
        {
            parseReplyResponse = eMailReplyParser.parseReply( parseReplyRequest );
        }
        catch (final Exception e)
        {
            // A parse failure is reported, but the evaluation is handed back too, so a later reply
            // to the same mail can still match it.
            logger.error( "Refusing processing of: " + mailReceived + " (exception thrown while parsing reply)", e );
            return createReturnEntries(
                    createEvaluationFailedNotification(
                            (EvaluateRequest) eMailEvaluation.startedBy,
                            "Exception thrown while parsing reply. " + e.getMessage() ),
                    eMailEvaluation );
        }

        // Approved and rejected replies pass the evaluator's message on to the requestor. These
        // two branches return only the notification and leave the evaluation out of the result.
        if( parseReplyResponse instanceof ApprovedReply )
        {
            final EvaluationProvidedNotification evaluationProvidedNotification = createEvaluationProvidedNotification(
                    (EvaluateRequest) eMailEvaluation.startedBy, Evaluation.Approved, ((ApprovedReply) parseReplyResponse).getMessageToRequestor() );

            return createReturnEntries( evaluationProvidedNotification );
        }
        else if( parseReplyResponse instanceof RejectedReply )
        {
            final EvaluationProvidedNotification evaluationProvidedNotification = createEvaluationProvidedNotification(
                    (EvaluateRequest) eMailEvaluation.startedBy, Evaluation.Rejected, ((RejectedReply) parseReplyResponse).getMessageToRequestor() );

            return createReturnEntries( evaluationProvidedNotification );
        }
        else if( parseReplyResponse instanceof AcknowledgedReply )
        {
            // An acknowledgement is reported and the evaluation is returned with it, so a later
            // reply to the same mail can still be matched.
            final EvaluatorAcknowledgedNotification evaluatorAcknowledgedNotification = createEvaluatorAcknowledgedNotification(
                    (EvaluateRequest) eMailEvaluation.startedBy );

            return createReturnEntries( evaluatorAcknowledgedNotification, eMailEvaluation );
        }
        else if( parseReplyResponse instanceof IndecipherableReply )
        {
            // An unreadable reply is still reported as provided, but with null outcome and null
            // message; the evaluation is kept.
            final EvaluationProvidedNotification evaluationProvidedNotification = createEvaluationProvidedNotification(
                    (EvaluateRequest) eMailEvaluation.startedBy, null, null );

            return createReturnEntries( evaluationProvidedNotification, eMailEvaluation );
        }
        else
        {
            // Any other response type, including a null response, ends with a failure notification
            // and without the evaluation.
            logger.debug( "Refusing processing of: " + mailReceived + " (invalid parse reply response)" );
            return createReturnEntries(
                    createEvaluationFailedNotification(
                            (EvaluateRequest) eMailEvaluation.startedBy,
                            "Invalid parse reply response." ) );
        }
    }

    /**
     * Handles a mail that cannot be tied to a sent request. The given evaluation is always
     * returned unchanged, and the mail itself appears only in the log.
     */
    public Set<Entry> handleMailReceivedWithNoReply ( final MailReceived mailReceived, final EMailEvaluation eMailEvaluation )
    {
        final Set<Entry> results = new HashSet<Entry>();

        results.add( eMailEvaluation );

        // The summary starts empty and grows header by header; the null-message case replaces it
        // with a fixed note.
        String mailSummary = "";
        try
        {
            if (mailReceived.message != null)
            {
                // Parsed with a null session, only to read headers for the log.
                final javax.mail.internet.MimeMessage mimeMessage = new javax.mail.internet.MimeMessage(null, new ByteArrayInputStream( mailReceived.message ) );

                // Wrapping the address array in a list gives readable brackets in the log. If
                // getFrom returns null, Arrays.asList throws, and the catch below logs that
                // instead.
                mailSummary += "From: " + Arrays.asList( mimeMessage.getFrom() ).toString();

                mailSummary += ", Subject: " + mimeMessage.getSubject();

                mailSummary += ", Message ID: " + mimeMessage.getMessageID ();
            }
            else
            {
                mailSummary = "(empty MIME message)";
            }

            logger.error(
                    "Received mail that did not contain an 'In-Reply-To' header, unable to match to an expected evaluation. " +
                            "Details: " + mailSummary );

            if (logger.isDebugEnabled() && mailReceived.message != null )
            {
                // The raw bytes are decoded with the platform default charset, and only when debug
                // logging is on and there is a message.
                logger.debug( "Content of unexpected mail: " + new String(mailReceived.message ));
            }
        }
        catch (final Exception unexpected )
        {
            logger.error("Received unexpected mail (did not contain a 'In-Reply-To' header) but failed to parse mail to display summary: " +
                    unexpected.getMessage(), unexpected );
        }

        return results;
    }

    /**
     * Matches only received mails whose mailbox equals the configured one.
     */
    public MailReceived getHandleMailReceivedTemplate()
    {
        final MailReceived mailReceivedTemplate = new MailReceived();
        mailReceivedTemplate.mailbox = mailbox;
        return mailReceivedTemplate;
    }

    /**
     * Sends a one-way mail confirming the evaluator's evaluation. The request is created without a
     * context object, unlike in evaluate, and no messageId is set on it.
     */
    public Set<Entry> evaluationConfirmation(@Take( id = "evaluationConfirmation", template = "evaluationConfirmationTemplate" )
                                            final EvaluationConfirmation evaluationConfirmation )
    {
        final SendMailRequest sendMailRequest = Contextually.create( SendMailRequest.class );
        try
        {
            sendMailRequest.message = createEvaluationConfirmationMessage( evaluationConfirmation );
        } catch (final Exception e )
        {
            logger.error( "Unable to create the evaluation confirmation mail, none is sent.", e );
            return createReturnEntries();
        }
        // No reply is expected. Retrying and expiry both end 48 hours after now: a request built
        // at 09:00 stops retrying and expires at 09:00 two days later. expireAfter holds that same
        // instant as epoch milliseconds.
        sendMailRequest.expectReply = false;
        final Calendar relevantUntil = new GregorianCalendar();
        relevantUntil.setTime( new Date() );
        relevantUntil.add( Calendar.HOUR, 48 );
        sendMailRequest.retryUntil = relevantUntil;
        sendMailRequest.expireAfter = relevantUntil.getTime().getTime();

        return createReturnEntries( sendMailRequest );

    }

    /**
     * Matches only confirmations whose protocol is "mailto".
     */
    public EvaluationConfirmation getEvaluationConfirmationTemplate()
    {
        final EvaluationConfirmation evaluationConfirmationTemplate = new EvaluationConfirmation();
        evaluationConfirmationTemplate.protocol = "mailto";
        return evaluationConfirmationTemplate;
    }

    public Set<Entry> acknowledgementConfirmation(@Take( template = "acknowledgementConfirmationTemplate" )
                                                 final AcknowledgementConfirmation acknowledgementConfirmation )
    {
        final SendMailRequest sendMailRequest = Contextually.create( SendMailRequest.class );
        try
        {
            sendMailRequest.message = createAcknowledgementConfirmationMessage( acknowledgementConfirmation );
        } catch (final Exception e )
        {
            logger.error( "Unable to create the acknowledgement confirmation mail, none is sent.", e );
            return createReturnEntries();
        }
        sendMailRequest.expectReply = false;
        final Calendar relevantUntil = new GregorianCalendar();
        relevantUntil.setTime( new Date() );
        relevantUntil.add( Calendar.HOUR, 48 );
        sendMailRequest.retryUntil = relevantUntil;
        sendMailRequest.expireAfter = relevantUntil.getTime().getTime();

        return createReturnEntries( sendMailRequest );

    }

    /**
     * Matches only acknowledgement confirmations whose protocol is "mailto".
     */
    public AcknowledgementConfirmation getAcknowledgementConfirmationTemplate()
    {
        final AcknowledgementConfirmation acknowledgementConfirmationTemplate = new AcknowledgementConfirmation();
        acknowledgementConfirmationTemplate.protocol = "mailto";
        return acknowledgementConfirmationTemplate;
    }

    /**
     * Sends the unassignment mail. The bound evaluation, matched by the evaluationRequestId set in
     * evaluate, is not used to build the mail and is not among the returned entries.
     */
    public Set<Entry> evaluatorUnassignedNotification(@Take( id = "evaluatorUnassignedNotification",
                                                             template = "evaluatorUnassignedNotificationTemplate" )
                                                      final EvaluatorUnassignedNotification evaluatorUnassignedNotification,
                                                      @Take( bind = "evaluationRequestId = evaluatorUnassignedNotification.evaluationRequest.id", waitUpTo = "PT10S" )
                                                        final EMailEvaluation eMailEvaluation )
    {
        // Failure handling and the 48-hour retry and expiry window follow evaluationConfirmation.
        final SendMailRequest sendMailRequest = Contextually.create( SendMailRequest.class );
        try
        {
            sendMailRequest.message = createEvaluatorUnassignedNotificationMessage( evaluatorUnassignedNotification );
        } catch (final Exception e )
        {
            logger.error( "Unable to create the unassigned notification mail, none is sent.", e );
            return createReturnEntries();
        }
        sendMailRequest.expectReply = false;
        final Calendar relevantUntil = new GregorianCalendar();
        relevantUntil.setTime( new Date() );
        relevantUntil.add( Calendar.HOUR, 48 );
        sendMailRequest.retryUntil = relevantUntil;
        sendMailRequest.expireAfter = relevantUntil.getTime().getTime();

        return createReturnEntries( sendMailRequest );
    }

    /**
     * Matches only unassignment notifications whose protocol is "mailto".
     */
    public EvaluatorUnassignedNotification getEvaluatorUnassignedNotificationTemplate()
    {
        final EvaluatorUnassignedNotification evaluatorUnassignedNotificationTemplate = new EvaluatorUnassignedNotification();
        evaluatorUnassignedNotificationTemplate.protocol = "mailto";
        return evaluatorUnassignedNotificationTemplate;
    }

    /**
     * Sends one reminder mail covering a list of outstanding evaluations, with the same 48-hour
     * window as the other one-way mails.
     */
    public Set<Entry> outstandingEvaluationsReminder( @Take( template = "outstandingEvaluationsReminderTemplate" )
                                                      final OutstandingEvaluationsReminder outstandingEvaluationsReminder )
    {
        final SendMailRequest sendMailRequest = Contextually.create( SendMailRequest.class );
        try
        {
            sendMailRequest.message = createOutstandingEvaluationsReminderMessage( outstandingEvaluationsReminder );
        } catch (final Exception e )
        {
            // Also reached for an empty outstandingEvaluations list: get(0) then throws
            // IndexOutOfBoundsException outside the builder's own try blocks.
            logger.error( "Unable to create the outstanding evaluations reminder mail, none is sent.", e );
            return createReturnEntries();
        }
        sendMailRequest.expectReply = false;
        final Calendar relevantUntil = new GregorianCalendar();
        relevantUntil.setTime( new Date() );
        relevantUntil.add( Calendar.HOUR, 48 );
        sendMailRequest.retryUntil = relevantUntil;
        sendMailRequest.expireAfter = relevantUntil.getTime().getTime();

        return createReturnEntries( sendMailRequest );

    }

    /**
     * Matches only reminders whose protocol is "mailto".
     */
    public OutstandingEvaluationsReminder getOutstandingEvaluationsReminderTemplate()
    {
        final OutstandingEvaluationsReminder outstandingEvaluationsReminderTemplate = new OutstandingEvaluationsReminder();
        outstandingEvaluationsReminderTemplate.protocol = "mailto";
        return outstandingEvaluationsReminderTemplate;
    }

    public String getComponentName()
    {
        return componentName;
    }

    /**
     * Optional; when it is not set, the class name default stays in place.
     */
    @Parameter
    public void setComponentName( final String componentName )
    {
        logger.debug( "Component name set to: " + componentName );
        this.componentName = componentName;
    }

    public String getFromEMailAddress()
    {
        return fromEMailAddress;
    }

    /**
     * Required, because every outgoing mail uses it as its From address.
     */
    @Parameter( required = true )
    public void setFromEMailAddress( final String fromEMailAddress )
    {
        logger.debug( "From email address set to: " + fromEMailAddress );
        this.fromEMailAddress = fromEMailAddress;
    }

    public String getMailbox()
    {
        return mailbox;
    }

    /**
     * Required, because the received-mail template filters on it.
     */
    @Parameter( required = true )
    public void setMailbox( final String mailbox )
    {
        logger.debug( "Mailbox set to: " + mailbox );
        this.mailbox = mailbox;
    }

    public String getEvaluatorNotificationToHtmlXslPath()
    {
        return evaluatorNotificationToHtmlXslPath;
    }

    /**
     * Required, because all five message builders pass this path to the transformer.
     */
    @Parameter( required = true )
    public void setEvaluatorNotificationToHtmlXslPath( final String evaluatorNotificationToHtmlXslPath )
    {
        logger.debug( "Evaluator notification to HTML XSL path set to: " + evaluatorNotificationToHtmlXslPath );
        this.evaluatorNotificationToHtmlXslPath = evaluatorNotificationToHtmlXslPath;
    }

    /**
     * Checks, in order, the three references that evaluate later dereferences, down to
     * evaluationRequest.id. Returns a boxed Boolean that is never null here.
     */
    protected Boolean isValid( final EvaluateRequest evaluateRequest )
    {
        logger.debug( "Validating: " + evaluateRequest );
        if( evaluateRequest == null )
        {
            logger.debug( "Invalid evaluateRequest: evaluateRequest == null." );
            return false;
        }

        if( evaluateRequest.evaluationRequest == null )
        {
            logger.debug( "Invalid evaluateRequest: evaluateRequest.evaluationRequest == null." );
            return false;
        }

        if( evaluateRequest.evaluationRequest.id == null )
        {
            logger.debug( "Invalid evaluateRequest: evaluateRequest.evaluationRequest.id == null." );
            return false;
        }

        return true;
    }

    /**
     * Finds the evaluator's address: the first mailto channel, then the first recipient in that
     * URI. Returns null when there is no mailto channel or when the channel URL does not parse as
     * a URI; callers pass that null on as the recipient.
     */
    protected String retrieveEMailRecipientsEMailAddress( final EvaluationRequest evaluationRequest )
    {
        final ContactChannel evaluatorEMailContactChannel = getEMailContactChannel( evaluationRequest.evaluator );
        if( evaluatorEMailContactChannel == null )
        {
            return null;
        }

        try
        {
            return extractFirstEMailAddress( new URI( evaluatorEMailContactChannel.getUrl() ) );
        }
        catch (final URISyntaxException e)
        {
            return null;
        }
    }

    protected ContactChannel getEMailContactChannel( final EvaluatorInfo evaluatorInfo )
    {
        // Walks the contact list in its order, so the first mailto channel wins. The prefix test
        // ignores case through the default-locale toLowerCase, so "MAILTO:" also matches.
        for( final ContactChannel contactChannel : evaluatorInfo.getPersonalInfo().getContact() )
        {
            if( contactChannel.getUrl().toLowerCase().startsWith( "mailto:" ) )
            {
                return contactChannel;
            }
        }
        return null;
    }

    protected String extractFirstEMailAddress( final URI uri )
    {
        // The decoded scheme-specific part: "mailto:a,b?subject=s" gives "a,b?subject=s", then
        // "a,b" after the cut below, and the loop returns "a" on its first pass.
        final String schemeSpecificPart = uri.getSchemeSpecificPart();
        final String eMailRecipientsPart = getEMailRecipientsUriPart( schemeSpecificPart );
        for( final String eMailRecipientPart : eMailRecipientsPart.split( "," ) )
        {
            return eMailRecipientPart;
        }
        // Reached only when split yields no elements, as for a part made only of commas such as
        // ",".
        return null;
    }

    protected String getEMailRecipientsUriPart( final String schemeSpecificUriPart )
    {
        // Cuts at the first "?", dropping mailto header fields such as subject; without a "?", the
        // whole part is the recipient list.
        if( schemeSpecificUriPart.contains( "?" ) )
        {
            return schemeSpecificUriPart.substring( 0, schemeSpecificUriPart.indexOf( '?' ) );
        }
        else
        {
            return schemeSpecificUriPart;
        }
    }

    /**
     * Builds the evaluate mail. The subject carries a retry marker only when isRetry is true; a
     * null isRetry counts as not a retry.
     */
    protected byte[] createEvaluateRequestMessage( final EvaluateRequest evaluateRequest )
    {
        String subject = null;

        if( evaluateRequest.isRetry != null && evaluateRequest.isRetry )
        {
            subject = "Wayfarer: Approval request (retry)";
        }
        else
        {
            subject = "Wayfarer: Approval request";
        }

        String content = null;

        try
        {
            final StringWriter xmlWriter = new StringWriter();
            // A fresh JAXB context is built per message, from the object being marshalled.
            final Marshaller marshaller = ApprovalJAXBContextFactory.buildContext( evaluateRequest ).createMarshaller();
            marshaller.marshal( evaluateRequest, xmlWriter );

            // All five builders pass the same stylesheet path, so one stylesheet receives every
            // marshalled type this class sends.
            content = transformToHtmlText( xmlWriter.toString(), evaluatorNotificationToHtmlXslPath );
        }
        catch (final JAXBException e)
        {
            // Checked failures leave as RuntimeException so the handlers' catch of Exception
            // handles them uniformly.
            logger.error( "Unable to transform evaluation request to Email. ", e );
            throw new RuntimeException(  e );
        }

        try
        {
            // The recipient may be null when the evaluator has no usable mailto address.
            return createMimeMessage(
                    retrieveEMailRecipientsEMailAddress( evaluateRequest.evaluationRequest ),
                    subject,
                    content,
                    MimeMediaType.TEXT_HTML.getContentType() );
        }
        catch (final Exception e)
        {
            logger.error("Unable to create MIME message. " + e.getMessage() + ".");
            throw new RuntimeException( e );
        }

    }

    /**
     * Builds the evaluation confirmation mail. Approved gets the approval wording; any other
     * outcome, not only Rejected, gets the rejection wording. A null provided or null outcome
     * throws NullPointerException before the try blocks, which the handler's catch logs.
     */
    protected byte[] createEvaluationConfirmationMessage( final EvaluationConfirmation evaluationConfirmation )
    {
        String subject = null;
        if( evaluationConfirmation.provided.getOutcome().equals( Evaluation.Approved ) )
        {
            subject = "Wayfarer: Thank you, we got your approval";
        }
        else
        {
            subject = "Wayfarer: Thank you, we got your rejection";
        }

        String content = null;

        try
        {
            final StringWriter xmlWriter = new StringWriter();
            final Marshaller marshaller = ApprovalJAXBContextFactory.buildContext( evaluationConfirmation ).createMarshaller();
            marshaller.marshal( evaluationConfirmation, xmlWriter );

            content = transformToHtmlText( xmlWriter.toString(), evaluatorNotificationToHtmlXslPath );
        }
        catch (final JAXBException e)
        {
            logger.error("Unable to transform evaluation request to Email. " + e.getMessage() + ".");
            throw new RuntimeException( e );
        }

        try
        {
            return createMimeMessage(
                    retrieveEMailRecipientsEMailAddress( evaluationConfirmation.evaluationRequest ),
                    subject,
                    content,
                    MimeMediaType.TEXT_HTML.getContentType() );
        }
        catch (final Exception e)
        {
            logger.error("Unable to create MIME message. " + e.getMessage() + ".");
            throw new RuntimeException( e );
        }

    }

    /**
     * Builds the acknowledgement confirmation mail with a fixed subject; the recipient comes from
     * the confirmation's evaluationRequest.
     */
    protected byte[] createAcknowledgementConfirmationMessage( final AcknowledgementConfirmation acknowledgmentConfirmation )
    {
        final String subject = "Wayfarer: Acknowledgement received";

        String content = null;

        try
        {
            final StringWriter xmlWriter = new StringWriter();
            final Marshaller marshaller = ApprovalJAXBContextFactory.buildContext( acknowledgmentConfirmation ).createMarshaller();
            marshaller.marshal( acknowledgmentConfirmation, xmlWriter );

            content = transformToHtmlText( xmlWriter.toString(), evaluatorNotificationToHtmlXslPath );
        }
        catch (final JAXBException e)
        {
            logger.error("Unable to transform evaluation request to Email. " + e.getMessage() + ".");
            throw new RuntimeException( e );
        }

        try
        {
            return createMimeMessage(
                    retrieveEMailRecipientsEMailAddress( acknowledgmentConfirmation.evaluationRequest ),
                    subject,
                    content,
                    MimeMediaType.TEXT_HTML.getContentType() );
        }
        catch (final Exception e)
        {
            logger.error("Unable to create MIME message. " + e.getMessage() + ".");
            throw new RuntimeException( e );
        }

    }

    /**
     * Builds the unassignment mail with a fixed subject; the recipient comes from the
     * notification's evaluationRequest.
     */
    protected byte[] createEvaluatorUnassignedNotificationMessage( final EvaluatorUnassignedNotification evaluatorUnassignedNotification )
    {
        final String subject = "Wayfarer: You've been unassigned from an Approval";

        String content = null;

        try
        {
            final StringWriter xmlWriter = new StringWriter();
            final Marshaller marshaller = ApprovalJAXBContextFactory.buildContext( evaluatorUnassignedNotification ).createMarshaller();
            marshaller.marshal( evaluatorUnassignedNotification, xmlWriter );

            content = transformToHtmlText( xmlWriter.toString(), evaluatorNotificationToHtmlXslPath );
        }
        catch (final JAXBException e)
        {
            logger.error("Unable to transform evaluation request to Email. " + e.getMessage() + ".");
            throw new RuntimeException( e );
        }

        try
        {
            return createMimeMessage(
                    retrieveEMailRecipientsEMailAddress( evaluatorUnassignedNotification.evaluationRequest ),
                    subject,
                    content,
                    MimeMediaType.TEXT_HTML.getContentType() );
        }
        catch (final Exception e)
        {
            logger.error("Unable to create MIME message. " + e.getMessage() + ".");
            throw new RuntimeException( e );
        }

    }

    /**
     * Marshals the whole reminder, so one mail lists every outstanding evaluation.
     */
    protected byte[] createOutstandingEvaluationsReminderMessage( final OutstandingEvaluationsReminder outstandingEvaluationsReminder )
    {
        final String subject = "Wayfarer: Reminder of outstanding Approval(s)";

        String content = null;

        try
        {
            final StringWriter xmlWriter = new StringWriter();
            final Marshaller marshaller = ApprovalJAXBContextFactory.buildContext( outstandingEvaluationsReminder ).createMarshaller();
            marshaller.marshal( outstandingEvaluationsReminder, xmlWriter );

            content = transformToHtmlText( xmlWriter.toString(), evaluatorNotificationToHtmlXslPath );
        }
        catch (final JAXBException e)
        {
            logger.error("Unable to transform evaluation request to Email. " + e.getMessage() + ".");
            throw new RuntimeException( e );
        }

        // The recipient comes from the first entry alone; the other entries do not affect who
        // receives the mail.
        final EvaluationRequest evaluationRequest =
                outstandingEvaluationsReminder.outstandingEvaluations.get( 0 );

        try
        {
            return createMimeMessage(
                    retrieveEMailRecipientsEMailAddress( evaluationRequest ),
                    subject,
                    content,
                    MimeMediaType.TEXT_HTML.getContentType() );
        }
        catch (final Exception e)
        {
            logger.error("Unable to create MIME message. " + e.getMessage() + ".");
            throw new RuntimeException( e );
        }

    }

    /**
     * Serialises a single-recipient MIME message to bytes, with fromEMailAddress as the sender.
     */
    protected byte[] createMimeMessage( final String toEMailAddress, final String subject, final Object content, final String contentType )
            throws MessagingException, IOException
    {
        // getDefaultInstance returns the process-wide default session; the empty properties matter
        // only when that session is first created.
        final Session session = Session.getDefaultInstance( new Properties(), null );
        final MimeMessage mimeMessage = new MimeMessage( session );
        mimeMessage.setFrom( new InternetAddress( fromEMailAddress ) );
        mimeMessage.setRecipient(
                javax.mail.Message.RecipientType.TO,
                new InternetAddress( toEMailAddress ) );
        mimeMessage.setSubject( subject );
        // The content type comes from MimeMediaType.TEXT_HTML at every call site here.
        mimeMessage.setContent( content, contentType );

        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // writeTo emits headers and body, the same raw form that handleMailReceivedWithNoReply
        // parses back; closing a ByteArrayOutputStream has no effect.
        mimeMessage.writeTo(byteArrayOutputStream);
        final byte[] byteArray = byteArrayOutputStream.toByteArray();
        byteArrayOutputStream.close();

        return byteArray;
    }

    /**
     * Built in the context of the request and stamped with the current time. The request may be
     * null when evaluate rejects a null request.
     */
    protected EvaluationFailedNotification createEvaluationFailedNotification( final EvaluateRequest evaluateRequest,
                                                                               final String failureDescription )
    {
        final EvaluationFailedNotification evaluationFailedNotification = Contextually.create( EvaluationFailedNotification.class, evaluateRequest );
        evaluationFailedNotification.failureDescription = failureDescription;
        final Calendar occurredAt = new GregorianCalendar();
        occurredAt.setTime( new Date() );
        evaluationFailedNotification.occurredAt = occurredAt;

        return evaluationFailedNotification;
    }

    /**
     * Carries only the context and a timestamp; there is no description or outcome.
     */
    protected EvaluatorAcknowledgedNotification createEvaluatorAcknowledgedNotification( final EvaluateRequest evaluateRequest )
    {
        final EvaluatorAcknowledgedNotification evaluatorAcknowledgedNotification = Contextually.create( EvaluatorAcknowledgedNotification.class,
                evaluateRequest );
        final Calendar occurredAt = new GregorianCalendar();
        occurredAt.setTime( new Date() );
        evaluatorAcknowledgedNotification.occurredAt = occurredAt;

        return evaluatorAcknowledgedNotification;
    }

    /**
     * Outcome and message may both be null, as for an indecipherable reply.
     */
    protected EvaluationProvidedNotification createEvaluationProvidedNotification( final EvaluateRequest evaluateRequest,
                                                                                   final Evaluation outcome,
                                                                                   final String messageToRequestor )
    {
        final EvaluationProvidedNotification evaluationProvidedNotification = Contextually.create( EvaluationProvidedNotification.class,
                evaluateRequest );
        evaluationProvidedNotification.outcome = outcome;
        evaluationProvidedNotification.messageToRequestor = messageToRequestor;

        final Calendar occurredAt = new GregorianCalendar();
        occurredAt.setTime( new Date() );
        evaluationProvidedNotification.occurredAt = occurredAt;

        return evaluationProvidedNotification;
    }

    /**
     * Drops null arguments, keeps first-seen order, and collapses equal entries. Called with no
     * arguments, it returns an empty non-null set, which the one-way handlers use for "send
     * nothing".
     */
    protected Set<Entry> createReturnEntries( final Entry... entries )
    {
        final Set<Entry> returnEntries = new LinkedHashSet<Entry>();
        for( final Entry entry : entries )
        {
            if( entry != null )
            {
                logger.debug( "Adding return entry " + entry );
                returnEntries.add( entry );
            }
        }
        return returnEntries;
    }

    /**
     * Runs an XML string through the stylesheet at xslPath and returns the output text. The whole
     * XML is logged at trace level.
     */
    protected String transformToHtmlText(final String xmlText, final String xslPath )
    {
        if( logger.isTraceEnabled() )
        {
            logger.trace( "XML to be transformed: " + xmlText );
        }
        try
        {
            final StringWriter eMailMessageWriter = new StringWriter();
            createXMLTransformer(xslPath).transform(
                    new StreamSource( new StringReader( xmlText ) ),
                    new StreamResult( eMailMessageWriter ) );
            return eMailMessageWriter.getBuffer().toString();
        }
        catch (final TransformerException e)
        {
            logger.error("Unable to transform XML to HTML text. "+ e.getMessage() + ".");
            // Wrapped like the other failures, so it reaches the builders' callers as
            // RuntimeException.
            throw new RuntimeException( e );
        }
    }

    protected Transformer createXMLTransformer( final String xslPath )
    {
        // Resolved relative to this class's package unless the path starts with "/".
        final URL xslURL = EMailEvaluatorProxy.class.getResource( xslPath );
        // The stream can be closed on exit because newTransformer reads and compiles the whole
        // stylesheet first.
        try ( final InputStream xslStream = xslURL.openStream() )
        {
            final StreamSource xslStreamSource = new StreamSource( xslStream );
            // The system id lets relative xsl:include, xsl:import and document() references
            // resolve against the stylesheet's own URL.
            xslStreamSource.setSystemId( xslURL.toExternalForm() );
            // Asks for the Saxon factory by class name through this class's loader, so Saxon must
            // be loadable there. A new factory and compiled stylesheet are made on every call.
            final TransformerFactory transformerFactory = TransformerFactory.newInstance( "net.sf.saxon.TransformerFactoryImpl",
                    EMailEvaluatorProxy.class.getClassLoader() );

            return transformerFactory.newTransformer( xslStreamSource );
        }
        catch (final IOException e)
        {
            logger.error("Unable to create XML Transformer. "+ e.getMessage() + ".");
            throw new RuntimeException(e );
        }
        catch (final TransformerConfigurationException e)
        {
            logger.error("Unable to create XML Transformer. "+ e.getMessage() + ".");
            throw new RuntimeException(e );
        }
    }

    private static final Logger logger = LoggerFactory.getLogger( EMailEvaluatorProxy.class );

    /**
     * Defaults to this class's fully qualified name until setComponentName runs. It is stamped on
     * each evaluation as ownerComponent and used by the send-mail-response template.
     */
    private String componentName = EMailEvaluatorProxy.class.getName();

    /**
     * The From address of every outgoing mail.
     */
    private String fromEMailAddress;

    /**
     * Received mails reach handleMailReceived only if they carry this mailbox.
     */
    private String mailbox;

    /**
     * Resource path of the one stylesheet that renders every mail body.
     */
    private String evaluatorNotificationToHtmlXslPath;
}
