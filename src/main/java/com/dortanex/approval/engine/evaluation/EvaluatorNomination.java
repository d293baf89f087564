/*
 * Root of the nomination types: a serializable, visitable base whose XML binding registers the
 * single-evaluator and list subclasses, so either kind can appear wherever a nomination is
 * expected.
 */
package com.dortanex.approval.engine.evaluation;

import com.dortanex.approval.engine.evaluation.visitor.VisitableEvaluatorNomination;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "EvaluatorNomination", namespace = "http://www.company.example/approval/evaluation")
@XmlSeeAlso({ IndividualNomination.class, ListOfNominations.class })
public abstract class EvaluatorNomination implements Serializable, VisitableEvaluatorNomination {
    private static final long serialVersionUID = 7719258314330521246L;
}
