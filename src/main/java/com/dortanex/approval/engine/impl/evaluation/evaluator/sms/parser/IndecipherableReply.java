package com.dortanex.approval.engine.impl.evaluation.evaluator.sms.parser;

/**
 * Parse reply result indicating that the text of a short message reply
 * could be read neither as an approval nor as a rejection.
 */
public class IndecipherableReply extends ParseReplyResponse {

    public IndecipherableReply() {
    }
}
