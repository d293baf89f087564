/*
 * Exposes a WebEvaluatorProxy as a space component by passing a new proxy to the adaptor's
 * constructor.
 */
package com.dortanex.approval.engine.impl.evaluation.evaluator.web.rio;

import com.dortanex.approval.engine.impl.evaluation.evaluator.web.WebEvaluatorProxy;
import com.dortanex.infrastructure.rio.space.component.SpaceComponentAdaptor;

public class WebEvaluatorProxyService extends SpaceComponentAdaptor<WebEvaluatorProxy> {
	
	public WebEvaluatorProxyService() {
		// Each service instance gets its own proxy, created here.
		super(new WebEvaluatorProxy());
	}

}
