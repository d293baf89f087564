package com.dortanex.approval.engine.impl.evaluation.evaluator.sms.parser;

/**
 * The abstract base class for all parse reply responses.
 *
 * We provide this class so that the signature to the parse
 * reply method can return any reply, without requiring
 * multiple polymorphic methods.
 */
public abstract class ParseReplyResponse {}
