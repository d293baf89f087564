package com.dortanex.approval.engine.impl.evaluation.evaluator.email.parser;

/**
 * Describes the result returned after parsing a MIME email reply message.
 */
public abstract class ParseReplyResponse {

}
