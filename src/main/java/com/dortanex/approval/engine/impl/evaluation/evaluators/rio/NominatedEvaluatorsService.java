/*
 * Wraps a single NominatedEvaluators instance, created when this service is constructed, in the
 * generic SpaceComponentAdaptor base class.
 */
package com.dortanex.approval.engine.impl.evaluation.evaluators.rio;

import com.dortanex.approval.engine.impl.evaluation.evaluators.NominatedEvaluators;
import com.dortanex.infrastructure.rio.space.component.SpaceComponentAdaptor;

public class NominatedEvaluatorsService extends SpaceComponentAdaptor<NominatedEvaluators> {

    public NominatedEvaluatorsService() {
        super(new NominatedEvaluators());
    }

}
