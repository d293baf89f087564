package com.dortanex.approval.engine.impl.evaluation.evaluator.sms.parser;

/**
 * Request to parse the text of a short message reply. Unlike the e-mail parser's request, which
 * holds raw MIME bytes, this holds the message text.
 */
public class ParseReplyRequest {

    /**
     * Text of the reply. parseReply rejects null or empty text.
     */
    private String reply;

    public String getReply() {
        return reply;
    }

    public void setReply(String reply) {
        this.reply = reply;
    }
}
