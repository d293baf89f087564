/*
 * Wraps a single SimpleConcurrentEvaluatorLiaison instance, created when this service is
 * constructed, in the generic SpaceComponentAdaptor base class.
 */
package com.dortanex.approval.engine.impl.evaluation.liason.rio;

import com.dortanex.approval.engine.impl.evaluation.liason.SimpleConcurrentEvaluatorLiaison;
import com.dortanex.infrastructure.rio.space.component.SpaceComponentAdaptor;

public class SimpleConcurrentEvaluatorLiaisonService extends SpaceComponentAdaptor<SimpleConcurrentEvaluatorLiaison> {

    public SimpleConcurrentEvaluatorLiaisonService() {
        super(new SimpleConcurrentEvaluatorLiaison());
    }

}
