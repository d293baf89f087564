package com.dortanex.approval.engine.impl.evaluation.evaluator.web;

import com.dortanex.approval.engine.evaluation.evaluator.AcknowledgementConfirmation;
import com.dortanex.approval.engine.evaluation.evaluator.EvaluateRequest;
import com.dortanex.approval.engine.evaluation.evaluator.EvaluationConfirmation;
import com.dortanex.approval.engine.evaluation.evaluator.EvaluatorUnassignedNotification;
import com.dortanex.approval.engine.evaluation.evaluator.OutstandingEvaluationsReminder;
import com.dortanex.infrastructure.jini.space.component.annotations.Take;
import com.dortanex.util.creation.contextual.Contextually;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Evaluator proxy for evaluation requests answered over HTTP (see
 * {@link ApprovalEvaluationWebResources} for the default
 * reference implementation of the service layer).
 *
 * Each {@link EvaluateRequest} is wrapped in a {@link WebEvaluation},
 * which the web resources use to present the request and to record
 * the submitted evaluation. Acknowledgement and evaluation confirmations
 * and outstanding evaluation reminders are simply ignored by this implementation.
 */
public class WebEvaluatorProxy {


    public WebEvaluation handleEvaluateRequest(
            @Take(bind = "protocol = 'http'")
            EvaluateRequest evaluateRequest) {
        logger.debug("Handling: " + evaluateRequest);
        if (evaluateRequest.evaluationRequest != null) {
            WebEvaluation state = Contextually.create(WebEvaluation.class, evaluateRequest);
            state.evaluationRequestId = evaluateRequest.evaluationRequest.id;
            return state;
        } else {
            logger.error("EvaluateRequest " + evaluateRequest.id + " contains no EvaluationRequest (ignored)");
            return null;
        }
    }


    public void handleAcknowledgementConfirmation(
            @Take(bind = "protocol = 'http'")
            AcknowledgementConfirmation ackConfirmation) {
        logger.debug("AcknowledgementConfirmation (ignored)");
    }


    public void handleEvaluationConfirmation(
            @Take(bind = "protocol = 'http'")
            EvaluationConfirmation confirmation) {
        logger.debug("EvaluationConfirmation (ignored)");
    }


    public void handleEvaluatorUnassignedNotification(
            @Take(bind = "protocol = 'http'", id = "notification")
            EvaluatorUnassignedNotification notification,
            @Take(bind = "evaluationRequestId = notification.evaluationRequest.id", waitUpTo = "PT2S")
            WebEvaluation ticket) {
        if (ticket != null) {
            logger.debug("Evaluator unassigned for evaluation request " + ticket.evaluationRequestId);
            // taking the WebEvaluation withdraws the evaluation request from the web interface
        } else {
            logger.warn("Evaluator unassigned, but there was no WebEvaluation for " + (notification.evaluationRequest != null ? notification.evaluationRequest.id : "???") + " (ignoring)");
        }
    }


    public void handleOutstandingEvaluationsReminder(
        @Take(bind = "protocol = 'http'")
        OutstandingEvaluationsReminder outstandingEvaluationsReminder) {
        logger.debug("OutstandingEvaluationsReminder (ignored)");
    }


    @Override
    public String toString() {
        return "WebEvaluatorProxy (approval)";
    }


    private static final Logger logger = LoggerFactory.getLogger(WebEvaluatorProxy.class);
}
