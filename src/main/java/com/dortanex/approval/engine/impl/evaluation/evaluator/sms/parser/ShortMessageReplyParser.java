package com.dortanex.approval.engine.impl.evaluation.evaluator.sms.parser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for parsing responses provided by an approval evaluator.
 *
 * By default uses regex/text matching to determine whether the reply should
 * be considered approving or rejecting.
 *
 * You may extend this class to provide more sophisticated lexical
 * analysis to determine a reply.
 */
public class ShortMessageReplyParser {


    /**
     * Replies are classified as either {@link ApprovedReply approved} or
     * {@link RejectedReply rejected}. Note that it *is* possible to receive
     * a reply that is neither, in which case an {@link IndecipherableReply}
     * is returned.
     *
     * Returned object's type will be one of {@link ApprovedReply},
     * {@link RejectedReply} or {@link IndecipherableReply} (e.g. may be cast to the associated
     * type depending on what's being done with the result).
     */
    public ParseReplyResponse parseReply(ParseReplyRequest parseReplyRequest) {

        // null or empty replies can't be deciphered
        String reply = parseReplyRequest.getReply();
        logger.debug("Parsing reply: " + reply);
        if (reply == null || reply.isEmpty()) {
            throw new IllegalArgumentException("Null or empty replies cannot be deciphered.");
        } else if (isApprovedReply(reply)) {
            logger.debug("Creating approved reply.");
            return new ApprovedReply();
        } else if (isRejectedReply(reply)) {
            logger.debug("Creating rejected reply");
            return new RejectedReply();
        } else {
            logger.debug("Creating indecipherable reply");
            return new IndecipherableReply();
        }
    }

    /**
     * Made protected to allow subclasses access to it from APIs to override.
     *
     * Default implementation introspects the response and determines whether
     * or not it can be understood as having approved the original request;
     * otherwise, returns false.
     *
     * @param text The text of the reply
     * @return True if the reply is understood to indicate an approval, false otherwise
     */
    protected boolean isApprovedReply(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        } else if (!hasPotentialReplyIdBeenAppendedToLastWord(text)) {
            return (containsApprovedReplies(text) && !containsRejectedReplies(text));
        } else {
            return (containsApprovedReplies(removePotentialReplyId(text)) && !containsRejectedReplies(removePotentialReplyId(text)));
        }
    }

    /**
     * Made protected to allow subclasses access to it from APIs to override.
     *
     * Default implementation introspects the response and determines whether
     * or not it can be understood as having rejected the original request;
     * otherwise, returns false.
     *
     * @param text The text of the reply
     * @return True if the reply is understood to indicate a rejection, false otherwise
     */
    protected boolean isRejectedReply(String text) {
        if (text == null || text.trim().isEmpty()) {
            return false;
        } else if (!hasPotentialReplyIdBeenAppendedToLastWord(text)) {
            return (containsRejectedReplies(text) && !containsApprovedReplies(text));
        } else {
            return (containsRejectedReplies(removePotentialReplyId(text)) && !containsApprovedReplies(removePotentialReplyId(text)));
        }
    }

    /*
    * A little bit of a hack.
    * The response identifier is appended without a space to the last word in the textual message
    * of the request. If it's present, we should remove it so it doesn't cause a mismatch.
    * A potential reply ID is any alpha character followed by a numerical digit ([a-z]\\d),
    * if it is preceded by a non-whitespace character (strings very unlikely to occur naturally).
    */
    private boolean hasPotentialReplyIdBeenAppendedToLastWord(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        } else {
            String trimmedText = text.trim();
            return (trimmedText.length() > 2 &&
                    !Character.isSpaceChar(trimmedText.charAt(trimmedText.length() - 3)) &&
                    Character.isLetter(trimmedText.charAt(trimmedText.length() - 2)) &&
                    Character.isDigit(trimmedText.charAt(trimmedText.length() - 1)));
        }
    }

    /**
     * Removes (assumed) response identifier from reply text if it has been appended
     * to the last word in the reply text.
     *
     * Only the last two characters are removed from the text, so if the text
     * did not contain a special identifier, legitimate text will be lost.
     *
     * @return Text with the last two characters removed
     */
    private String removePotentialReplyId(String text) {
        String trimmedText = text.trim();
        return trimmedText.substring(0, (trimmedText.length() - 2));
    }

    /**
     * @return True if the text contains any reply understood as an approval
     */
    private boolean containsApprovedReplies(String text) {
        StringBuilder regularExpression = new StringBuilder();
        regularExpression.append(".*\\b(?i)approve\\b.*");
        regularExpression.append("|.*\\b(?i)approved\\b.*");
        regularExpression.append("|.*\\b(?i)accept\\b.*");
        regularExpression.append("|.*\\b(?i)accepted\\b.*");
        regularExpression.append("|.*\\b(?i)yes\\b.*");
        regularExpression.append("|.*\\b(?i)ok\\b.*");
        regularExpression.append("|.*\\b(?i)okay\\b.*");
        regularExpression.append("|.*\\b(?i)permission\\b.*");
        return text.matches(regularExpression.toString());
    }

    /**
     * @return True if the text contains any reply understood as a rejection
     */
    private boolean containsRejectedReplies(String text) {
        StringBuilder regularExpression = new StringBuilder();
        regularExpression.append(".*\\b(?i)no\\b.*");
        regularExpression.append("|.*\\b(?i)reject\\b.*");
        regularExpression.append("|.*\\b(?i)rejected\\b.*");
        regularExpression.append("|.*\\b(?i)decline\\b.*");
        regularExpression.append("|.*\\b(?i)declined\\b.*");
        regularExpression.append("|.*\\b(?i)deny\\b.*");
        regularExpression.append("|.*\\b(?i)denied\\b.*");
        return text.matches(regularExpression.toString());
    }

    private static final Logger logger = LoggerFactory.getLogger(ShortMessageReplyParser.class);
}
