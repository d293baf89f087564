/*
 * Exposes BadLeaseTimeCleanup as a Rio space component through SpaceComponentAdaptor, giving each
 * service its own instance with its own counters and delay.
 */
package com.dortanex.approval.engine.impl.cleanup.rio;

import com.dortanex.approval.engine.impl.cleanup.BadLeaseTimeCleanup;
import com.dortanex.infrastructure.rio.space.component.SpaceComponentAdaptor;

public class BadLeaseTimeCleanupService extends SpaceComponentAdaptor<BadLeaseTimeCleanup> {
    public BadLeaseTimeCleanupService() {
        super(new BadLeaseTimeCleanup());
    }
}
