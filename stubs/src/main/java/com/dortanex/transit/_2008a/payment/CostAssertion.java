// Stand-in for the TransIT 2008a travel vocabulary (outside schema types): a requirement on a cost, with only the members this project uses.
package com.dortanex.transit._2008a.payment;

import com.dortanex.transit._2008a.BoundaryMatchOperator;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Requires a cost to match a boundary cost by the given operator, e.g. AT_MOST ZAR 1500.00.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CostAssertion", namespace = "http://www.transit.example/2008a", propOrder = { "cost" })
public class CostAssertion implements Serializable {
    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "match")
    protected BoundaryMatchOperator match;

    @XmlElement(namespace = "http://www.transit.example/2008a")
    protected Cost cost;

    public CostAssertion() {
    }

    public BoundaryMatchOperator getMatch() {
        return match;
    }

    public void setMatch(BoundaryMatchOperator match) {
        this.match = match;
    }

    public Cost getCost() {
        return cost;
    }

    public void setCost(Cost cost) {
        this.cost = cost;
    }

    @Override
    public String toString() {
        return "cost " + match + " " + cost;
    }
}
