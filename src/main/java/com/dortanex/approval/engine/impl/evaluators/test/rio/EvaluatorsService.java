/*
 * Passes a newly built Evaluators instance to the constructor of SpaceComponentAdaptor, the type
 * this service extends.
 */
package com.dortanex.approval.engine.impl.evaluators.test.rio;

import com.dortanex.approval.engine.impl.evaluators.test.Evaluators;
import com.dortanex.infrastructure.rio.space.component.SpaceComponentAdaptor;

public class EvaluatorsService extends SpaceComponentAdaptor<Evaluators> {
    public EvaluatorsService() {
        super( new Evaluators() );
    }
}
