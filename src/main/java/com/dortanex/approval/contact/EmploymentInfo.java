/*
 * Holds an employer URI and a staff code as a value object that is JPA-embeddable, serializable
 * and bound to XML field by field in the contact namespace. Equality, hashing and the text form
 * all use both fields, and each handles null.
 */
package com.dortanex.approval.contact;

import java.io.Serializable;

import javax.persistence.Embeddable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Encapsulate employment-related contact details
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.dortanex.com/approval/contact", name = "EmploymentInfo", 
		propOrder={"staffCode", "employerUri"})
@Embeddable
@XmlRootElement(name = "employmentInfo", namespace = "http://www.dortanex.com/approval/contact")
public class EmploymentInfo implements Serializable {
	private static final long serialVersionUID = -599623041351037744L;
	@XmlElement(namespace = "http://www.dortanex.com/approval/contact")
	private String staffCode;
	@XmlElement(namespace = "http://www.dortanex.com/approval/contact")
	private String employerUri;
	
	public EmploymentInfo() {
		
	}
	
	// Takes the employer URI first and the staff code second, which is the reverse of the XML
	// element order.
	public EmploymentInfo(String employerUri, String staffCode) {
		setEmployerUri(employerUri);
		setStaffCode(staffCode);
	}

	public String getStaffCode() {
		return staffCode;
	}

	public void setStaffCode(String staffCode) {
		this.staffCode = staffCode;
	}

	public String getEmployerUri() {
		return employerUri;
	}

	public void setEmployerUri(String employerUri) {
		this.employerUri = employerUri;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Requires the exact same runtime class, so a subclass instance never equals a plain one.
		if (o == null || getClass() != o.getClass()) return false;

		EmploymentInfo that = (EmploymentInfo) o;

		// Two null URIs match, but a null on one side only makes the objects unequal.
		if (employerUri != null ? !employerUri.equals(that.employerUri) : that.employerUri != null) return false;
		if (staffCode != null ? !staffCode.equals(that.staffCode) : that.staffCode != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Null fields hash as 0, so equal objects get equal hashes even when their fields are
		// null.
		int result = staffCode != null ? staffCode.hashCode() : 0;
		result = 31 * result + (employerUri != null ? employerUri.hashCode() : 0);
		return result;
	}
	
	@Override
	public String toString() {
		// For example, a null URI with code A1 gives "Employed by (none), staff code A1".
		return "Employed by " + (employerUri != null ? employerUri : "(none)") + ", staff code " + 
			(staffCode != null ? staffCode : "(none)");
	}
	
}
