/**
 * Puts the package in the evaluation namespace: elements are namespace-qualified, attributes are
 * not.
 */
@XmlSchema(namespace = "http://www.company.example/approval/evaluation", elementFormDefault = XmlNsForm.QUALIFIED, attributeFormDefault = XmlNsForm.UNQUALIFIED)
package com.dortanex.approval.engine.evaluation;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
