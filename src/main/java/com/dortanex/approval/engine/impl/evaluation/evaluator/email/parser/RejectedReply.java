package com.dortanex.approval.engine.impl.evaluation.evaluator.email.parser;

/**
 * Parse reply result indicating the content of a MIME email message
 * rejected the subject of the approval request.
 */
public class RejectedReply extends ParseReplyResponse {

    private String messageToRequestor;

    public String getMessageToRequestor() {
        return messageToRequestor;
    }

    public void setMessageToRequestor(String messageToRequestor) {
        this.messageToRequestor = messageToRequestor;
    }
}
