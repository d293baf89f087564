/*
 * Exposes ChannelSpecificEvaluatorStateCleanup through SpaceComponentAdaptor with one fresh
 * instance per service, so the removal, update and unmodified counters it logs belong to that
 * service alone.
 */
package com.dortanex.approval.engine.impl.cleanup.rio;

import com.dortanex.approval.engine.impl.cleanup.ChannelSpecificEvaluatorStateCleanup;
import com.dortanex.infrastructure.rio.space.component.SpaceComponentAdaptor;

public class ChannelSpecificEvaluatorStateCleanupService extends SpaceComponentAdaptor<ChannelSpecificEvaluatorStateCleanup> {
    public ChannelSpecificEvaluatorStateCleanupService() {
        super(new ChannelSpecificEvaluatorStateCleanup());
    }
}
