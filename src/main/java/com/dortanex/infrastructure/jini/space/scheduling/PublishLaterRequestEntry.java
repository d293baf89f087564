package com.dortanex.infrastructure.jini.space.scheduling;

import com.dortanex.infrastructure.jini.space.soa.ServiceRequestEntry;

import java.util.Calendar;

import javax.validation.constraints.NotNull;

import net.jini.core.entry.Entry;

/**
 * Request to have an Entry written later, either at a given time ('writeAt')
 * or after a given delay ('writeAfterMS').
 */
public class PublishLaterRequestEntry extends ServiceRequestEntry {
	
	private static final long serialVersionUID = -1368740269247455286L;

	@NotNull
	public Entry entry = null;

	/**
	 * Time at which the write should happen.
	 */
	public Calendar writeAt = null;
	
	/**
	 * Delay in milliseconds after which the write should happen.
	 */
	public Long writeAfterMS = null;
	
	@Override
	public String toString()
	{
		// A missing entry prints as "(none)" rather than throwing.
		String result = "Schedule request: " + (entry != null ? entry.getClass().getName() : "(none)");
		// When writeAt is null, %tc prints "null". writeAfterMS is joined into the pattern as
		// plain text, so it needs no specifier of its own.
		result += String.format(" [writeAt=%tc, writeAfterMS=" + writeAfterMS + "]", writeAt);
		
		return result;
		
	}
	
}
