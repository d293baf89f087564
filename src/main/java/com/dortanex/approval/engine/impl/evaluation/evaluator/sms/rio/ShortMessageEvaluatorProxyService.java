package com.dortanex.approval.engine.impl.evaluation.evaluator.sms.rio;

import com.dortanex.approval.engine.impl.evaluation.evaluator.sms.ShortMessageEvaluatorProxy;
import com.dortanex.infrastructure.rio.space.component.SpaceComponentAdaptor;

/**
 * {@link com.dortanex.infrastructure.rio.space.component.SpaceComponent} that exposes
 * a {@link ShortMessageEvaluatorProxy} as a service provided by the {@link com.dortanex.infrastructure.rio.platform
 * Rio Cloud Platform}.
 * <p/>
 * The code is effectively just so that Rio can publish a {@link ShortMessageEvaluatorProxy} as a Jini service it
 * provides. It relies on the creation mechanism provided by the {@link SpaceComponentAdaptor} for automatically
 * injecting/setting the appropriate platform-specific component attributes from the associated Rio-specific
 * configuration that publishes an instance of this class as a Rio entity.
 */
public class ShortMessageEvaluatorProxyService extends SpaceComponentAdaptor<ShortMessageEvaluatorProxy> {

    /**
     * Default constructor, creates a single instance on construction to be exposed as a Rio service.
     */
    public ShortMessageEvaluatorProxyService() {
        super(new ShortMessageEvaluatorProxy());
    }
}
