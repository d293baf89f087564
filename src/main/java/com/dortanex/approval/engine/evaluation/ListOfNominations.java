/*
 * Abstract group of nominations whose members may themselves be lists, so nominations nest into a
 * tree. Its XML binding registers the all-of and any-of subclasses, and acceptVisitor is left to
 * them. Members are written as repeated nomination elements in list order.
 */
package com.dortanex.approval.engine.evaluation;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ListOfNominations", namespace = "http://www.company.example/approval/evaluation", propOrder = { "nominations" })
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "listOfNominations", namespace = "http://www.company.example/approval/evaluation")
@XmlSeeAlso({ AllOfNominations.class, AnyOfNominations.class })
public abstract class ListOfNominations extends EvaluatorNomination {
    private static final long serialVersionUID = -4584590352335210932L;

    // Returns the live list, so callers add or remove members through it directly.
    public List<EvaluatorNomination> getNominations() {
        return nominations;
    }

    @Override
    public String toString() {
        return nominations.toString();
    }

    // Initialised here so that a new group starts empty and prints as [] rather than failing on
    // null.
    @XmlElement(name = "nomination", namespace = "http://www.company.example/approval/evaluation")
    private List<EvaluatorNomination> nominations = new ArrayList<EvaluatorNomination>();
}
