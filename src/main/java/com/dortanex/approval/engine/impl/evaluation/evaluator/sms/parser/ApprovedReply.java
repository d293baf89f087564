package com.dortanex.approval.engine.impl.evaluation.evaluator.sms.parser;

/**
 * Returned as a result of parsing an approved {@link ShortMessageReplyParser short message
 * reply}.
 */
public class ApprovedReply extends ParseReplyResponse {

    /**
     * A human friendly message that should be communicated
     * back to the original requestor in response the evaluator's
     * approval (e.g. your manager approved your vacation request).
     */
    private String messageToRequestor;


    public String getMessageToRequestor() {
        return messageToRequestor;
    }

    public void setMessageToRequestor(String messageToRequestor) {
        this.messageToRequestor = messageToRequestor;
    }
}
