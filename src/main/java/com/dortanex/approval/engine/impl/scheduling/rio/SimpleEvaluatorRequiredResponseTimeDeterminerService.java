/*
 * Exposes SimpleEvaluatorRequiredResponseTimeDeterminer through SpaceComponentAdaptor by handing
 * the adaptor a new determiner instance whose timing fields start at their declared defaults.
 */
package com.dortanex.approval.engine.impl.scheduling.rio;

import com.dortanex.approval.engine.impl.scheduling.SimpleEvaluatorRequiredResponseTimeDeterminer;
import com.dortanex.infrastructure.rio.space.component.SpaceComponentAdaptor;

public class SimpleEvaluatorRequiredResponseTimeDeterminerService extends SpaceComponentAdaptor<SimpleEvaluatorRequiredResponseTimeDeterminer> {
    public SimpleEvaluatorRequiredResponseTimeDeterminerService() {
        super( new SimpleEvaluatorRequiredResponseTimeDeterminer() );
    }
}
