package com.dortanex.approval.engine.impl.evaluation.evaluator.email.parser;

/**
 * Parse reply result indicating the content of a MIME email message indicated
 * the receipt of the approval request was acknowledged.
 */
public class AcknowledgedReply extends ParseReplyResponse {
}
