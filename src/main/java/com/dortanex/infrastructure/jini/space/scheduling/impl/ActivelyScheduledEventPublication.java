package com.dortanex.infrastructure.jini.space.scheduling.impl;

import com.dortanex.infrastructure.jini.space.scheduling.PublishLaterRequestEntry;

import javax.validation.constraints.NotNull;

import net.jini.core.entry.Entry;

public class ActivelyScheduledEventPublication implements Entry {

	private static final long serialVersionUID = -2446308843041038166L;
	
	/**
	 * Public object fields, as Jini entries require. A null field acts as a wildcard when used in
	 * a template.
	 */
	@NotNull
	public PublishLaterRequestEntry scheduleRequest; // holds the request for this scheduled event
	public String scheduleRequestId; // holds the ID of the schedule request for this scheduled event
	
	/**
	 * Jini entries need a public no-argument constructor. The space uses it to rebuild matched
	 * entries.
	 */
	public ActivelyScheduledEventPublication()
	{}
	
	public ActivelyScheduledEventPublication(PublishLaterRequestEntry pScheduleRequest, String pScheduleRequestId)
	{
		this.scheduleRequest = pScheduleRequest;
		this.scheduleRequestId = pScheduleRequestId;
	}
	
	@Override
	public String toString()
	{
		return "Scheduled: " + this.scheduleRequest + "(scheduleRequestId=" + this.scheduleRequestId + ")";
	}

}
