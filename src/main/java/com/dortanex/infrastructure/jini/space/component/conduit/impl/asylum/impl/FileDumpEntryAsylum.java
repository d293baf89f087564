/*
 * Dumps an unusable entry to a file so that its details survive once its take is committed. The
 * file holds the partial entry, the unusable fields and every stack trace. Any failure is logged
 * rather than thrown.
 */
package com.dortanex.infrastructure.jini.space.component.conduit.impl.asylum.impl;

import com.dortanex.infrastructure.jini.space.component.conduit.impl.asylum.EntryAsylum;

import java.io.File;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.UUID;

import net.jini.core.entry.UnusableEntryException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes each unusable entry to a file of its own in the folder named by the system property
 * "entry.asylum.folder" (by default "entry-asylum" in the temporary folder). Never throws.
 */
public class FileDumpEntryAsylum implements EntryAsylum {

	@Override
	public void commitBecauseOf(UnusableEntryException e) {
		// The folder is looked up on each call, so a change to the property applies to the next
		// dump.
		File folder = new File(System.getProperty("entry.asylum.folder", new File(System.getProperty("java.io.tmpdir"), "entry-asylum").getPath()));
		// A random name keeps dumps from overwriting one another.
		File dump = new File(folder, "unusable-entry-" + UUID.randomUUID() + ".txt");
		try {
			// The result of mkdirs is not checked; if the folder is missing, opening the writer
			// fails and the catch below logs it.
			folder.mkdirs();
			try (PrintWriter out = new PrintWriter(dump, "UTF-8")) {
				out.println("Partial entry: " + e.partialEntry);
				out.println("Unusable fields: " + (e.unusableFields == null ? null : Arrays.asList(e.unusableFields)));
				if (e.nestedExceptions != null) {
					for (Throwable nested : e.nestedExceptions) {
						nested.printStackTrace(out);
					}
				}
				e.printStackTrace(out);
			}
			logger.warn("Unusable entry dumped to " + dump);
		} catch (Exception failed) {
			logger.error("Could not dump unusable entry " + e.partialEntry + " to " + dump, failed);
		}
	}

	private static final Logger logger = LoggerFactory.getLogger(FileDumpEntryAsylum.class);
}
