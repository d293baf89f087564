package com.dortanex.approval.engine.impl.evaluation.evaluator.email.rio;

import com.dortanex.approval.engine.impl.evaluation.evaluator.email.EMailEvaluatorProxy;
import com.dortanex.infrastructure.rio.space.component.SpaceComponentAdaptor;

/**
 * {@link com.dortanex.infrastructure.rio.space.component.SpaceComponent} that exposes
 * a {@link EMailEvaluatorProxy} as a service provided by the {@link com.dortanex.infrastructure.rio.platform
 * Rio Cloud Platform}.
 * <p/>
 * The code is effectively just so that Rio can publish a {@link EMailEvaluatorProxy} as a Jini service it
 * provides. It relies on the creation mechanism provided by the {@link SpaceComponentAdaptor} for automatically
 * injecting/setting the appropriate platform-specific component attributes from the associated Rio-specific
 * configuration that publishes an instance of this class as a Rio entity.
 */
public class EMailEvaluatorProxyService extends SpaceComponentAdaptor<EMailEvaluatorProxy> {

    /**
     * Default constructor, creates a single instance on construction to be exposed as a Rio service.
     */
    public EMailEvaluatorProxyService() {
        super(new EMailEvaluatorProxy());
    }
}
