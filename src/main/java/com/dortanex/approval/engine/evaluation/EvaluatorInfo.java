/*
 * Identifies an evaluator by wrapping a contact record. It is both a JPA entity with its own
 * generated key and a root XML element that carries that key as an attribute. The contact record
 * is linked one-to-one, and persisting, merging or refreshing this entity carries those operations
 * to it, but removal is not cascaded. Equality, hashing and text all come from the contact record
 * alone and never from the id.
 */
package com.dortanex.approval.engine.evaluation;

import com.dortanex.approval.contact.PersonalInfo;

import java.io.Serializable;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToOne;
import javax.validation.Valid;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "EvaluatorInfo", namespace = "http://www.company.example/approval/evaluation", propOrder = { "personalInfo" })
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "evaluatorInfo", namespace = "http://www.company.example/approval/evaluation")
@Entity
public class EvaluatorInfo implements Serializable {
    private static final long serialVersionUID = 5925256418091647436L;

    public EvaluatorInfo() {
    }

    public EvaluatorInfo(PersonalInfo personalInfo) {
        setPersonalInfo(personalInfo);
    }

    @XmlElement(name = "personalInfo", namespace = "http://www.company.example/approval/evaluation")
    @Valid
    private PersonalInfo personalInfo;
    // Database key, null until the persistence provider assigns it; it is written as an
    // unqualified XML attribute, per the package schema.
    @XmlAttribute
    private Long id;

    // The JPA mappings sit on the getters, while XML binding reads the fields directly because of
    // FIELD access.
    @OneToOne(cascade = { CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH }, targetEntity = PersonalInfo.class)
    public PersonalInfo getPersonalInfo() {
        return personalInfo;
    }

    public void setPersonalInfo(PersonalInfo personalInfo) {
        this.personalInfo = personalInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // An exact class match is required, so instances of different classes are never equal,
        // even with the same contact.
        if ((o == null) || (getClass() != o.getClass()))
            return false;

        EvaluatorInfo that = (EvaluatorInfo) o;

        // Two evaluators with no contact are equal. Because the id is ignored, two rows with
        // different ids but equal contacts also compare equal.
        if (personalInfo != null ? !personalInfo.equals(that.personalInfo) : that.personalInfo != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        return personalInfo != null ? personalInfo.hashCode() : 0;
    }

    @Override
    public String toString() {
        // Falls back to a placeholder when no contact record is attached.
        return personalInfo != null ? personalInfo.toString() : "(unidentified evaluator)";
    }

    // AUTO leaves the choice of key generation strategy to the persistence provider.
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
