/*
 * Holds the raw reply bytes for the parser, stored and returned without copying.
 */
package com.dortanex.approval.engine.impl.evaluation.evaluator.email.parser;

public class ParseReplyRequest {

    private byte[] reply;

    public byte[] getReply() {
        return reply;
    }

    public void setReply(byte[] reply) {
        this.reply = reply;
    }
}
