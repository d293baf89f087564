package com.dortanex.approval.contact;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Who a person is and how to reach them. A person is identified by uri: equality and hashing use
 * uri only, and ignore the generated id, the name, the employment and the contact channels, so
 * that the many copies of one person that travel through the space compare equal.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.dortanex.com/approval/contact", name = "PersonalInfo",
		propOrder={"name", "employment", "contact"})
@XmlRootElement(name = "personalInfo", namespace = "http://www.dortanex.com/approval/contact")
@Entity
public class PersonalInfo implements Serializable {
	private static final long serialVersionUID = -3050412367196542201L;

	// Null until the persistence provider assigns a value. Each copy of a person is stored as a
	// row of its own, so uri cannot be the key.
	@XmlAttribute
	private Long id;
	@XmlAttribute
	private String uri;
	@XmlElement(namespace = "http://www.dortanex.com/approval/contact")
	private PersonName name;
	@XmlElement(namespace = "http://www.dortanex.com/approval/contact")
	private EmploymentInfo employment;
	// Never null. Its order decides which channel of a scheme is used first.
	@XmlElement(namespace = "http://www.dortanex.com/approval/contact")
	private List<ContactChannel> contact = new ArrayList<ContactChannel>();

	public PersonalInfo() {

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

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	@Embedded
	public PersonName getName() {
		return name;
	}

	public void setName(PersonName name) {
		this.name = name;
	}

	@Embedded
	public EmploymentInfo getEmployment() {
		return employment;
	}

	public void setEmployment(EmploymentInfo employment) {
		this.employment = employment;
	}

	/**
	 * The live list: callers add to it in place. ALL cascade saves and removes the channels with
	 * the person; a channel may also be named by evaluation events.
	 */
	@OneToMany(cascade = CascadeType.ALL, targetEntity = ContactChannel.class, fetch = FetchType.EAGER)
	public List<ContactChannel> getContact() {
		return contact;
	}

	// Needed by JPA property access. A null list is replaced by an empty one, so getContact never
	// returns null.
	public void setContact(List<ContactChannel> contact) {
		this.contact = contact != null ? contact : new ArrayList<ContactChannel>();
	}

	// Uses getClass rather than instanceof, so a subclass instance never equals a PersonalInfo.
	// Two instances with a null uri are equal.
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		PersonalInfo that = (PersonalInfo) o;

		if (uri != null ? !uri.equals(that.uri) : that.uri != null) return false;

		return true;
	}

	// Must stay consistent with equals.
	@Override
	public int hashCode() {
		return uri != null ? uri.hashCode() : 0;
	}

	@Override
	public String toString() {
		return (name != null ? name.toString() : "(unnamed)") + " <" + (uri != null ? uri : "no uri") + ">";
	}

}
