// Stand-in for the TransIT 2008a travel vocabulary (outside schema types): a constraint on a travel service, with only the members this project uses.
package com.dortanex.transit._2008a;

import com.dortanex.transit._2008a.payment.CostAssertion;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlType;

/**
 * A constraint put on a travel service. The target is written as an IDREF to the service's id,
 * so the service must be marshalled in the same document.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Constraint", namespace = "http://www.transit.example/2008a",
        propOrder = { "description", "requirement" })
public class Constraint implements Serializable {
    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "uri")
    protected String uri;

    @XmlIDREF
    @XmlAttribute(name = "target")
    protected Service target;

    // Null when not stated.
    @XmlAttribute(name = "enforce")
    protected Boolean enforce;

    @XmlElement(namespace = "http://www.transit.example/2008a")
    protected String description;

    @XmlElement(namespace = "http://www.transit.example/2008a")
    protected CostAssertion requirement;

    public Constraint() {
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public Service getTarget() {
        return target;
    }

    public void setTarget(Service target) {
        this.target = target;
    }

    public Boolean getEnforce() {
        return enforce;
    }

    public void setEnforce(Boolean enforce) {
        this.enforce = enforce;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public CostAssertion getRequirement() {
        return requirement;
    }

    public void setRequirement(CostAssertion requirement) {
        this.requirement = requirement;
    }

    @Override
    public String toString() {
        return "Constraint uri=" + uri + ", target=" + (target != null ? target.getId() : null) +
                ", enforce=" + enforce + ", requirement=" + requirement + ", description=" + description;
    }
}
