package com.dortanex.approval.contact;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A way of reaching a person, given as a URL whose scheme names the protocol (mailto:, sms:,
 * http:), with the role in which the person is reached there. Equality uses url and role only, so
 * sets of channels drop duplicates and remove a channel by value.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.dortanex.com/approval/contact", name = "ContactChannel",
		propOrder={"url", "role"})
@XmlRootElement(name = "contactChannel", namespace = "http://www.dortanex.com/approval/contact")
@Entity
public class ContactChannel implements Serializable {
	private static final long serialVersionUID = 7386148502257961374L;

	// Null until the persistence provider assigns a value. It takes no part in equals and
	// hashCode. Instances may be shared by several owners (an evaluator's contact list and the
	// events that name it), so there is no back-reference to an owner.
	@XmlAttribute
	private Long id;
	@XmlElement(namespace = "http://www.dortanex.com/approval/contact")
	private String url;
	// May be null.
	@XmlElement(namespace = "http://www.dortanex.com/approval/contact")
	private ContactRole role;

	public ContactChannel() {

	}

	public ContactChannel(String url) {
		setUrl(url);
	}

	public ContactChannel(String url, ContactRole role) {
		setUrl(url);
		setRole(role);
	}

	// Placing @Id on the getter makes JPA use property access, like the other entities.
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	// Stored by constant name, as ContactRole requires.
	@Enumerated(EnumType.STRING)
	public ContactRole getRole() {
		return role;
	}

	public void setRole(ContactRole role) {
		this.role = role;
	}

	// Uses getClass rather than instanceof, so a subclass instance never equals a ContactChannel.
	// A field that is null on both sides counts as equal.
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ContactChannel that = (ContactChannel) o;

		if (url != null ? !url.equals(that.url) : that.url != null) return false;
		if (role != that.role) return false;

		return true;
	}

	// Must stay consistent with equals. setUrl and setRole change the hash, so a channel should
	// not be changed while it sits in a hashed collection.
	@Override
	public int hashCode() {
		int result = url != null ? url.hashCode() : 0;
		result = 31 * result + (role != null ? role.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return (url != null ? url : "(no url)") + (role != null ? " (" + role + ")" : "");
	}

}
