package com.dortanex.approval.contact;

import java.io.Serializable;

import javax.persistence.Embeddable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A person's name, as title, first name and last name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.dortanex.com/approval/contact", name = "PersonName",
		propOrder={"title", "firstName", "lastName"})
@Embeddable
@XmlRootElement(name = "personName", namespace = "http://www.dortanex.com/approval/contact")
public class PersonName implements Serializable {
	private static final long serialVersionUID = 2184733990125270668L;
	@XmlElement(namespace = "http://www.dortanex.com/approval/contact")
	private String title;
	@XmlElement(namespace = "http://www.dortanex.com/approval/contact")
	private String firstName;
	@XmlElement(namespace = "http://www.dortanex.com/approval/contact")
	private String lastName;

	public PersonName() {

	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	// Uses getClass rather than instanceof, so a subclass instance never equals a PersonName.
	// A field that is null on both sides counts as equal.
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		PersonName that = (PersonName) o;

		if (title != null ? !title.equals(that.title) : that.title != null) return false;
		if (firstName != null ? !firstName.equals(that.firstName) : that.firstName != null) return false;
		if (lastName != null ? !lastName.equals(that.lastName) : that.lastName != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = title != null ? title.hashCode() : 0;
		result = 31 * result + (firstName != null ? firstName.hashCode() : 0);
		result = 31 * result + (lastName != null ? lastName.hashCode() : 0);
		return result;
	}

	/**
	 * The name as it is written, e.g. "Dr Jane Smith". Missing or blank parts are left out; a name
	 * with no parts at all gives "(unnamed)". Used as the recipient name of SMS messages.
	 */
	@Override
	public String toString() {
		StringBuilder name = new StringBuilder();
		for (String part : new String[] { title, firstName, lastName }) {
			if (part != null && !part.trim().isEmpty()) {
				if (name.length() > 0) name.append(' ');
				name.append(part.trim());
			}
		}
		return name.length() > 0 ? name.toString() : "(unnamed)";
	}

}
