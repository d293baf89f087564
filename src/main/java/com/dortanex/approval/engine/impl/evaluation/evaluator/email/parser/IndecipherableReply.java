package com.dortanex.approval.engine.impl.evaluation.evaluator.email.parser;

/**
 * Parse reply result indicating that the content of a MIME email message
 * could not be read as an approval, a rejection or an acknowledgement.
 */
public class IndecipherableReply extends ParseReplyResponse {

    /**
     * Human-readable explanation of why the reply could not be deciphered; may be null.
     */
    private String reason;

    public IndecipherableReply() {
    }

    public IndecipherableReply(String reason) {
        this.reason = reason;
    }
}
