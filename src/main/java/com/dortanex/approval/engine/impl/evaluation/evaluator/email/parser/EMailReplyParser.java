package com.dortanex.approval.engine.impl.evaluation.evaluator.email.parser;

import com.dortanex.approval.engine.impl.evaluation.evaluator.email.MimeMediaType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import net.htmlparser.jericho.Source;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMailReplyParser {

    /**
     * Parses the incoming reply of a MIME message, determining the intention
     * of the original author based on their reply.
     * @param parseReplyRequest MIME message containing the reply.
     * @return The interpretable reply instance the intended message.
     */
    public ParseReplyResponse parseReply(ParseReplyRequest parseReplyRequest) {
        // Bad input (null, empty or non-MIME bytes) raises IllegalArgumentException. Failure to
        // read the content raises RuntimeException. An unsupported media type gives an
        // IndecipherableReply instead.
        byte[] reply = parseReplyRequest.getReply();

        if (reply == null || reply.length == 0) {
            throw new IllegalArgumentException("Null or empty replies cannot be deciphered.");
        }

        MimeMessage mimeMessage;
        try {
            mimeMessage = new MimeMessage(null, new ByteArrayInputStream(reply));
            logger.debug("Received potentially valid MIME message.");
        } catch (MessagingException e) {
            throw new IllegalArgumentException("The reply must be a valid MIME message.", e);
        }

        try {
            return parseContent(mimeMessage.getContent(), mimeMessage.getContentType());
        } catch (IOException | MessagingException e) {
            throw new RuntimeException("Unable to parse MIME message content.", e);
        }
    }

    /**
     * Determines whether the plain text line indicates an approval.
     *
     * @param line:
     *            Line to categorise.
     * @return true if the line is categorised as an approval, otherwise false
     */
    protected boolean isApprovedReply(String line) {
        if (line == null || line.trim().isEmpty()) {
            return false;
        }

        // The three categories exclude each other. A line matching more than one vocabulary is
        // none of them, so "No, approved" is indecipherable.
        return containsApprovedReplies(line) && !containsRejectedReplies(line) && !containsAcknowledgedReplies(line);
    }

    /**
     * Determines whether the plain text line indicates a rejection.
     *
     * @param line:
     *            Line to categorise.
     * @return true if the line is categorised as a rejection, otherwise false
     */
    protected boolean isRejectedReply(String line) {
        if (line == null || line.trim().isEmpty()) {
            return false;
        }

        return containsRejectedReplies(line) && !containsApprovedReplies(line) && !containsAcknowledgedReplies(line);
    }

    /**
     * Determines whether the plain text line indicates receipt of the approval
     * request.
     *
     * @param line:
     *            Line to categorise.
     * @return true if the line is categorised as a receipt acknowledgement,
     *         otherwise false
     */
    protected boolean isAcknowledgedReply(String line) {
        if (line == null || line.trim().isEmpty()) {
            return false;
        }

        return containsAcknowledgedReplies(line) && !containsApprovedReplies(line) && !containsRejectedReplies(line);
    }

    /**
     * Determines whether the plain text line is an acceptable message to the
     * requestor.
     *
     * @param line
     *            Line to categorise.
     * @return true if the line is acceptable, otherwise false.
     */
    protected boolean isAcceptableMessageToRequestor(String line) {
        if (line == null || line.trim().isEmpty()) {
            return false;
        }

        StringBuilder regularExpression = new StringBuilder();
        // The whole line may hold only letters, digits, spaces and . , ! ? characters. "Have a
        // good trip!" passes, but "Thanks :)" fails and the message is dropped.
        regularExpression.append("[A-Za-z0-9 .,!?]*");

        return line.matches(regularExpression.toString());
    }

    /**
     * Reads byte by byte and decodes with the platform default charset. The input stream is always
     * closed, even on failure, and errors while closing are ignored.
     */
    protected String createStringFromInputStream(InputStream inputStream) {
        logger.debug("Creating String from InputStream.");

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            for (int data = inputStream.read(); data != -1; data = inputStream.read()) {
                byteArrayOutputStream.write(data);
            }

            return new String(byteArrayOutputStream.toByteArray());
        } catch (IOException e) {
            throw new RuntimeException("Failed building String from input stream.", e);
        } finally {
            try {
                inputStream.close();
                byteArrayOutputStream.close();
            } catch (IOException e) {
                // Ignore
            }
        }
    }

    private Multipart createMultipartFromInputStream(InputStream inputStream, MimeMediaType mimeMediaType) {
        logger.debug("Creating Multipart from InputStream.");

        try {
            // The stream is wrapped with the enum's bare content type, so any parameters of the
            // original header are not passed on.
            ByteArrayDataSource dataSource = new ByteArrayDataSource(inputStream, mimeMediaType.getContentType());
            return new MimeMultipart(dataSource);
        } catch (MessagingException | IOException e) {
            throw new RuntimeException("Failed building body part from input stream.", e);
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                // Ignore
            }
        }
    }

    /**
     * Parses the MIME content.
     *
     * @param content
     *            MIME content to parse.
     * @param contentType
     *            MIME type of the content.
     * @return Parsed MIME content.
     */
    private ParseReplyResponse parseContent(Object content, String contentType) {
        // Dispatches on media type and then on the Java class of the content. An unrecognised
        // media type gives an IndecipherableReply, but an unexpected content class throws.
        if (contentType == null || contentType.isEmpty()) {
            throw new IllegalArgumentException("Null MIME message content types cannot be deciphered.");
        }
        logger.debug("Content is of type '" + contentType + "'.");

        if (content == null) {
            throw new IllegalArgumentException("Null MIME message content cannot be deciphered.");
        }
        logger.debug("Content is an instance of '" + content.getClass().getSimpleName() + "'.");

        // Substring matching maps "text/plain; charset=UTF-8" to TEXT_PLAIN.
        MimeMediaType mimeMediaType = MimeMediaType.valueOfContentType(contentType);

        if (mimeMediaType == null) {
            return new IndecipherableReply(
                    "'" + contentType + "' MIME message content types cannot be " + "deciphered.");
        }

        if (mimeMediaType.equals(MimeMediaType.TEXT_PLAIN)) {
            if (content instanceof String) {
                return parsePlainTextContent((String) content);
            } else if (content instanceof InputStream) {
                return parsePlainTextContent(createStringFromInputStream((InputStream) content));
            } else {
                throw new IllegalArgumentException("MIME message content of type '" + content.getClass().getSimpleName()
                        + "' cannot be deciphered.");
            }
        } else if (mimeMediaType.equals(MimeMediaType.TEXT_HTML)) {
            if (content instanceof String) {
                return parseHtmlTextContent((String) content);
            } else if (content instanceof InputStream) {
                return parseHtmlTextContent(createStringFromInputStream((InputStream) content));
            } else if (content instanceof Multipart) {
                return parseMultipartContent((Multipart) content);
            } else {
                throw new IllegalArgumentException("MIME message content of type '" + content.getClass().getSimpleName()
                        + "' cannot be deciphered.");
            }
        } else if (mimeMediaType.getMediaType().equalsIgnoreCase("multipart")) {
            if (content instanceof Multipart) {
                return parseMultipartContent((Multipart) content);
            } else if (content instanceof InputStream) {
                try {
                    return parseMultipartContent(createMultipartFromInputStream((InputStream) content, mimeMediaType));
                } catch (Exception e) {
                    return new IndecipherableReply("Failed to decipher MIME message content of type '"
                            + content.getClass().getSimpleName() + "'. " + e.getMessage());
                }
            } else {
                throw new IllegalArgumentException("MIME message content of type '" + content.getClass().getSimpleName()
                        + "' cannot be deciphered.");
            }
        } else {
            return new IndecipherableReply("MIME message '" + mimeMediaType.getMediaType() + "/"
                    + mimeMediaType.getMediaSubtype() + "' media types cannot be deciphered.");
        }
    }

    /**
     * Parses the multi-part MIME content, returning a result if at least one
     * body part could be deciphered.
     *
     * @param multipart
     *            Multi-part MIME content to parse.
     * @return Parsed MIME content.
     */
    private ParseReplyResponse parseMultipartContent(Multipart multipart) {
        // Parts are tried in order and the first decipherable one decides, so in an alternative
        // multipart the earlier part wins. Nested multiparts recurse through parseContent. A
        // multipart with no parts is indecipherable.
        logger.debug("Parsing multipart content.");

        try {
            for (int i = 0; i < multipart.getCount(); i++) {
                ParseReplyResponse parseReplyResponse = parseBodyPartContent(multipart.getBodyPart(i));
                if (!(parseReplyResponse instanceof IndecipherableReply)) {
                    return parseReplyResponse;
                }
            }

            return new IndecipherableReply("None of the MIME message body parts could be deciphered.");
        } catch (MessagingException e) {
            throw new RuntimeException("Unable to parse multipart content.", e);
        }
    }

    /**
     * Parses the body part MIME content.
     *
     * @param bodyPart
     *            MIME body part to parse.
     * @return Parsed MIME content.
     */
    private ParseReplyResponse parseBodyPartContent(BodyPart bodyPart) {
        logger.debug("Parsing bodypart content.");

        try {
            return parseContent(bodyPart.getContent(), bodyPart.getContentType());
        } catch (IOException | MessagingException e) {
            throw new RuntimeException("Unable to parse part content.", e);
        }
    }

    /**
     * Parses the HTML text, funnelling the plain text content underneath the
     * HTML to the plain text parser.
     *
     * @param htmlTextContent
     *            HTML text content to parse.
     * @return Parsed textual content.
     */
    private ParseReplyResponse parseHtmlTextContent(String htmlTextContent) {
        logger.debug("Parsing HTML text content: " + htmlTextContent);

        // Only an empty string is rejected here. Whitespace-only HTML is rendered and then left to
        // the plain-text rules.
        if (htmlTextContent.isEmpty()) {
            return new IndecipherableReply("Empty HTML text content cannot be deciphered.");
        }

        Source source = new Source(htmlTextContent);

        // Rendering HTML to text lets the same first-line rules apply to HTML replies.
        return parsePlainTextContent(source.getRenderer().toString());
    }

    /**
     * Parses the plain text content returning the intended reply.
     *
     * @param plainTextContent
     *            Plain textual content to parse.
     * @return The intended reply.
     */
    ParseReplyResponse parsePlainTextContent(String plainTextContent) {
        // Only the first non-blank line decides the reply, and only the line right after it can
        // carry a message. Anything further down, such as quoted original text, is never examined.
        logger.debug("Parsing plain text content: " + plainTextContent);

        if (plainTextContent.isEmpty()) {
            return new IndecipherableReply("Empty plain text content cannot be deciphered.");
        }

        // Splits on both LF and CRLF line endings.
        String[] lines = plainTextContent.split("\\r?\\n");

        // Find the first line that contains text, i.e. the line indicating
        // the reply, and the line following it, which may contain a message
        // for the requestor.
        String firstLineWithText = null;
        String secondLineWithText = null;

        // The second line is taken as-is even when blank. For "Approved\n\nThanks" the message is
        // therefore null. When the reply line is last, the second line stays null.
        for (String line : lines) {
            if (firstLineWithText == null) {
                if (line != null && !line.trim().isEmpty()) {
                    firstLineWithText = line;
                }
            } else if (secondLineWithText != null) {
                break;
            } else {
                secondLineWithText = line;
            }
        }
        logger.debug("First line with text: " + firstLineWithText);
        logger.debug("Second line with text: " + secondLineWithText);

        if (isApprovedReply(firstLineWithText)) {
            logger.debug("Creating approved reply");
            ApprovedReply approvedReply = new ApprovedReply();
            if (isAcceptableMessageToRequestor(secondLineWithText)) {
                approvedReply.setMessageToRequestor(secondLineWithText);
                logger.debug("Message to requestor: " + approvedReply.getMessageToRequestor());
            } else {
                logger.debug("No message to requestor.");
            }
            return approvedReply;
        } else if (isRejectedReply(firstLineWithText)) {
            logger.debug("Creating rejected reply");
            RejectedReply rejectedReply = new RejectedReply();
            if (isAcceptableMessageToRequestor(secondLineWithText)) {
                rejectedReply.setMessageToRequestor(secondLineWithText);
                logger.debug("Message to requestor: " + rejectedReply.getMessageToRequestor());
            } else {
                logger.debug("No message to requestor.");
            }
            return rejectedReply;
        } else if (isAcknowledgedReply(firstLineWithText)) {
            logger.debug("Creating acknowledged reply");
            // An acknowledgement carries no message to the requestor.
            return new AcknowledgedReply();
        } else {
            logger.debug("Creating indecipherable reply");
            return new IndecipherableReply();
        }
    }

    /**
     * Whole words only, case-insensitive, with optional doubled letters, so "aproved" and "acept"
     * match but "disapprove" does not. "permission", "ok" and "yes" also count as approval.
     */
    private boolean containsApprovedReplies(String line) {
        StringBuilder regularExpression = new StringBuilder();
        regularExpression.append(".*\\b(?i)app?rove?\\b.*");
        regularExpression.append("|.*\\b(?i)app?rove?d\\b.*");
        regularExpression.append("|.*\\b(?i)acc?ept\\b.*");
        regularExpression.append("|.*\\b(?i)acc?epted\\b.*");
        regularExpression.append("|.*\\b(?i)yes\\b.*");
        regularExpression.append("|.*\\b(?i)ok\\b.*");
        regularExpression.append("|.*\\b(?i)okay\\b.*");
        regularExpression.append("|.*\\b(?i)permission\\b.*");

        return line.matches(regularExpression.toString());
    }

    private boolean containsRejectedReplies(String line) {
        StringBuilder regularExpression = new StringBuilder();
        // "no" counts only as a whole word, so "not" and "know" do not match, but "No problem,
        // approved" matches both vocabularies and is rejected by neither.
        regularExpression.append(".*\\b(?i)no\\b.*");
        regularExpression.append("|.*\\b(?i)reject\\b.*");
        regularExpression.append("|.*\\b(?i)rejected\\b.*");
        regularExpression.append("|.*\\b(?i)decline\\b.*");
        regularExpression.append("|.*\\b(?i)declined\\b.*");
        regularExpression.append("|.*\\b(?i)deny\\b.*");
        regularExpression.append("|.*\\b(?i)denied\\b.*");

        return line.matches(regularExpression.toString());
    }

    private boolean containsAcknowledgedReplies(String line) {
        StringBuilder regularExpression = new StringBuilder();
        // Both "acknowledge" and "acknowledged" match. "ack" alone does not.
        regularExpression.append(".*\\b(?i)acknowledge\\b.*");
        regularExpression.append("|.*\\b(?i)acknowledged\\b.*");

        return line.matches(regularExpression.toString());
    }

    private final static Logger logger = LoggerFactory.getLogger(EMailReplyParser.class);
}
