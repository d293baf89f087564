/*
 * Handles WebEvaluation and ApprovalConcludedEvent entries taken through @Take by passing each to
 * one shared routine. That routine asks LeaseTimeCalculator for the entry's remaining lease time.
 * It drops the entry by returning null when that time is zero or negative, and otherwise returns a
 * PublishLaterRequestEntry that wraps the entry with the configured delay. Both handlers share the
 * counters, which are logged after every entry.
 */
package com.dortanex.approval.engine.impl.cleanup;

import com.dortanex.approval.engine.ApprovalConcludedEvent;
import com.dortanex.approval.engine.impl.evaluation.evaluator.web.WebEvaluation;
import com.dortanex.infrastructure.jini.space.component.annotations.Parameter;
import com.dortanex.infrastructure.jini.space.component.annotations.Take;
import com.dortanex.infrastructure.jini.space.component.conduit.impl.LeaseTimeCalculator;
import com.dortanex.infrastructure.jini.space.scheduling.PublishLaterRequestEntry;
import com.dortanex.util.creation.contextual.Contextually;
import com.dortanex.util.duration.DurationUtility;

import net.jini.core.entry.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BadLeaseTimeCleanup {

    public Entry takeWebEvaluation(@Take WebEvaluation eval) {
        return dropIfExpiredOrPublishLater(eval, publishDelay, "WebEvaluation");
    }

    public Entry takeApprovalConcluded(@Take ApprovalConcludedEvent concl) {
        return dropIfExpiredOrPublishLater(concl, publishDelay, "ApprovalConcludedEvent");
    }

    /**
     * The finally block logs the counters whether the entry is dropped, wrapped, or the lease
     * calculation throws.
     */
    private Entry dropIfExpiredOrPublishLater(Entry e, long delay, String description) {
        try {
            Long leaseTime = LeaseTimeCalculator.calculateLeaseTime(e);
            if (leaseTime <= 0) {
                removeCount += 1;
                return null;
            }else{
                updateCount +=1;
                // The delay is read from publishDelay at call time, so a later setPublishDelay
                // call affects only entries handled afterward.
                PublishLaterRequestEntry later = Contextually.create(PublishLaterRequestEntry.class);
                later.entry = e;
                later.writeAfterMS = delay;
                return later;
            }
        } finally {
            logCounts(description);
        }
    }

    private void logCounts(String type){
        logger.info(String.format("Counts (%s)\tRem: %s\t Upd: %s\t Unm: %s", type, removeCount, updateCount, unmodCount));
    }

    @Parameter(name="publishDelay",required = true)
    public void setPublishDelay(String isoDuration){
        logger.debug("Modified entries set to publish after: " + isoDuration);
        this.publishDelay = DurationUtility.asMilliseconds(isoDuration);
    }

    /**
     * Defaults to 60000 ms, one minute, until setPublishDelay replaces it.
     */
    private long publishDelay = 1000 * 60;

    private long removeCount = 0;
    private long updateCount = 0;
    private long unmodCount = 0;
    private Logger logger = LoggerFactory.getLogger(BadLeaseTimeCleanup.class);

}
