/*
 * Sweeps email, SMS and web evaluation entries taken through @Take, using the responseRequiredBy
 * deadline of the EvaluateRequest that started each one. An entry whose deadline lies more than a
 * minute in the past is dropped by returning null. Any other entry is returned, with expireAt set
 * to that deadline if it had none. The three handlers share one set of counters, so each log line
 * shows totals across all types, labelled with the type just handled.
 */
package com.dortanex.approval.engine.impl.cleanup;

import com.dortanex.approval.engine.evaluation.evaluator.EvaluateRequest;
import com.dortanex.approval.engine.impl.evaluation.evaluator.email.EMailEvaluation;
import com.dortanex.approval.engine.impl.evaluation.evaluator.sms.ShortMessageEvaluation;
import com.dortanex.approval.engine.impl.evaluation.evaluator.web.WebEvaluation;
import com.dortanex.infrastructure.jini.space.component.annotations.Take;

import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelSpecificEvaluatorStateCleanup {

    public EMailEvaluation handleEMailEvaluation(@Take EMailEvaluation eval) {
        // startedBy must hold an EvaluateRequest here, or the cast throws ClassCastException.
        EvaluateRequest evaluateRequest = (EvaluateRequest) eval.startedBy;
        Calendar responseRequiredBy = evaluateRequest.evaluationRequest.responseRequiredBy;
        Calendar now = Calendar.getInstance();
        // One minute of grace: with now at 10:01:00 the cutoff is 10:00:00, so a deadline of
        // 10:00:30 is kept and one of 09:59:00 is removed.
        now.add(Calendar.MINUTE, -1);
        final EMailEvaluation ret;
        if (responseRequiredBy.before(now)) {
            removeCount += 1;
            ret = null;
        } else {
            ret = eval;
            // An existing expireAt is left unchanged and is only counted as unmodified.
            if (eval.expireAt == null) {
                updateCount += 1;
                eval.expireAt = responseRequiredBy;
            } else {
                unmodCount += 1;
            }
        }
        logCounts("EMailEvaluation");
        return ret;
    }

    public ShortMessageEvaluation handleShortMessageEvaluation(@Take ShortMessageEvaluation eval) {
        EvaluateRequest evaluateRequest = (EvaluateRequest) eval.startedBy;
        Calendar responseRequiredBy = evaluateRequest.evaluationRequest.responseRequiredBy;
        Calendar now = Calendar.getInstance();
        now.add(Calendar.MINUTE, -1);
        final ShortMessageEvaluation ret;
        if (responseRequiredBy.before(now)) {
            removeCount += 1;
            ret = null;
        } else {
            ret = eval;
            if (eval.expireAt == null) {
                updateCount += 1;
                eval.expireAt = responseRequiredBy;
            } else {
                unmodCount += 1;
            }
        }
        logCounts("SmsEvaluation");
        return ret;
    }

    public WebEvaluation handleWebEvaluation(@Take WebEvaluation eval) {
        // The web handler needs no cast because startedBy is read directly as an EvaluateRequest.
        EvaluateRequest evaluateRequest = eval.startedBy;
        Calendar responseRequiredBy = evaluateRequest.evaluationRequest.responseRequiredBy;
        Calendar now = Calendar.getInstance();
        now.add(Calendar.MINUTE, -1);
        final WebEvaluation ret;
        if (responseRequiredBy.before(now)) {
            removeCount += 1;
            ret = null;
        } else {
            ret = eval;
            if (eval.expireAt == null) {
                updateCount += 1;
                eval.expireAt = responseRequiredBy;
            } else {
                unmodCount += 1;
            }
        }
        logCounts("WebEvaluation");
        return ret;
    }

    private void logCounts(String type){
        logger.info(String.format("Counts (%s)\tRem: %s\t Upd: %s\t Unm: %s", type, removeCount, updateCount, unmodCount));
    }

    /**
     * These counters only grow for the life of this instance and are never reset.
     */
    private long removeCount = 0;
    private long updateCount = 0;
    private long unmodCount = 0;
    private Logger logger = LoggerFactory.getLogger(ChannelSpecificEvaluatorStateCleanup.class);

}
