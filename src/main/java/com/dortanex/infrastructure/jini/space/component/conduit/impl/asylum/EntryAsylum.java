package com.dortanex.infrastructure.jini.space.component.conduit.impl.asylum;

import net.jini.core.entry.UnusableEntryException;

/**
 * Keeps what is known of an entry that could not be read, before its take is committed and the
 * entry leaves the space for good.
 */
public interface EntryAsylum {
	void commitBecauseOf(UnusableEntryException e);
}
