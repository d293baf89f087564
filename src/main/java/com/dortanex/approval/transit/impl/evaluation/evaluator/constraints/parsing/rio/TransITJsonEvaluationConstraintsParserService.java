/*
 * Hosts a freshly built TransITJsonEvaluationConstraintsParser as a space component through
 * SpaceComponentAdaptor, so the parser's annotated method can receive requests.
 */
package com.dortanex.approval.transit.impl.evaluation.evaluator.constraints.parsing.rio;

import com.dortanex.approval.transit.impl.evaluation.evaluator.constraints.parsing.TransITJsonEvaluationConstraintsParser;
import com.dortanex.infrastructure.rio.space.component.SpaceComponentAdaptor;

public class TransITJsonEvaluationConstraintsParserService extends SpaceComponentAdaptor<TransITJsonEvaluationConstraintsParser> {
    public TransITJsonEvaluationConstraintsParserService() {
        super(new TransITJsonEvaluationConstraintsParser());
    }
}
