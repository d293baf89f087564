package com.dortanex.approval.engine.impl.evaluation.evaluator.email.parser;

/**
 * Parse reply result indicating the content of a MIME email message
 * approved the subject of the approval request.
 */
public class ApprovedReply extends ParseReplyResponse {

    /**
     * Set only when the line after the reply line passes isAcceptableMessageToRequestor, otherwise
     * null.
     */
    private String messageToRequestor;

    public String getMessageToRequestor() {
        return messageToRequestor;
    }

    public void setMessageToRequestor(String messageToRequestor) {
        this.messageToRequestor = messageToRequestor;
    }
}
