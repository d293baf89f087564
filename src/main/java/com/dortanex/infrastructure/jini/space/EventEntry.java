package com.dortanex.infrastructure.jini.space;

import com.dortanex.util.creation.contextual.ContextuallySet;

import java.util.Calendar;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import net.jini.core.entry.Entry;

/**
 * Something that happened, written into the space. Created in the context of a process or a
 * request, it names that context's id in inContextOf.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class EventEntry implements Entry {
	private static final long serialVersionUID = 1L;

	@XmlAttribute
	public String id;

	@XmlAttribute
	public Calendar createdAt;

	@XmlAttribute
	public String inContextOf;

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
		return String.format(" [id=%s, createdAt=%tc, inContextOf=%s, expireAt=%tc, expireAfter=%s, traceId=%s]",
				id, createdAt, inContextOf, expireAt, expireAfter, traceId);
	}
}
