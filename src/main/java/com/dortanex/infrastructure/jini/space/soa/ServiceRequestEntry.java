package com.dortanex.infrastructure.jini.space.soa;

import com.dortanex.infrastructure.jini.space.component.annotations.Identifier;
import com.dortanex.util.creation.contextual.ContextuallySet;

import java.util.Calendar;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import net.jini.core.entry.Entry;

/**
 * A request to a service in the space. Every field stays null until Contextually.create fills it,
 * because a fresh instance is a template in which null matches anything. A request created from a
 * ProcessEntry names that process in sourceProcess and its owner in sourceComponent, so that the
 * response finds its way back.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class ServiceRequestEntry implements Entry {
	private static final long serialVersionUID = 1L;

	@Identifier
	@XmlAttribute
	public String id;

	@XmlAttribute
	public Calendar createdAt;

	@ProcessReference
	@XmlAttribute
	public String sourceProcess;

	@XmlAttribute
	public String sourceComponent;

	@XmlAttribute
	public Calendar expireAt;

	/**
	 * Milliseconds counted from createdAt.
	 */
	@XmlAttribute
	public Long expireAfter;

	@ContextuallySet
	@XmlAttribute
	public String traceId;

	@Override
	public String toString() {
		return String.format(" [id=%s, createdAt=%tc, sourceProcess=%s, sourceComponent=%s, expireAt=%tc, expireAfter=%s, traceId=%s]",
				id, createdAt, sourceProcess, sourceComponent, expireAt, expireAfter, traceId);
	}
}
