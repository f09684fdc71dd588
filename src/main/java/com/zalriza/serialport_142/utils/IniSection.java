package com.zalriza.serialport_142.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This class represents one section of the initialization file:
 * its lines in order, and its options by name.
 */

class IniSection {

	/** Separators used when the config gives none */
	private static final char[] DEFAULT_SEPARATORS = {'=', ':'};

	/** Characters that start a comment line */
	private static final String COMMENT_PREFIXES = "#;";

	/** How far a line may run while the reader is marked before it */
	private static final int MAX_LINE_LENGTH = 8192;

	/** Name of the section */
	private String name;

	/** Character class that is used to separate the name and the value of options */
	private char separators[];

	/** Value that holds setting on case sensitivity */
	private boolean caseSensitive;

	/** Style of formatting lines */
	private LineFormat formatter;

	/** Options by their normalized name */
	private Map options = new HashMap();

	/** The lines of the section in order: options, comments and blank lines */
	private List lines = new LinkedList();

	/**
	 * Constructor
	 * @param name name of the section
	 * @param separators characterizes the separators, or null for '=' and ':'
	 * @param caseSensitive <code>true</code> if option names are case sensitive
	 */
	public IniSection(String name, char separators[], boolean caseSensitive) {
		this.name = name;
		this.separators = (separators == null) ? DEFAULT_SEPARATORS : separators;
		this.caseSensitive = caseSensitive;
	}

	/**
	 * Set the style of formatting lines
	 * @param formatter the formatter
	 */
	public void setFormatter(LineFormat formatter) {
		this.formatter = formatter;
	}

	/**
	 * Does this section contain an option with the given name?
	 * @param option name of the option
	 * @return <code>true</code> if the option exists
	 */
	public boolean hasOption(String option) {
		return options.containsKey(normalizeKey(option));
	}

	/**
	 * Get the value of an option
	 * @param option name of the option
	 * @return value of the option, or null if there is no such option
	 */
	public String getOption(String option) {
		IniOption iniOption = (IniOption) options.get(normalizeKey(option));
		if (iniOption == null) {
			return null;
		}
		return iniOption.getValue();
	}

	/**
	 * Read the lines of this section. Reading stops before the next section header,
	 * which is left in the reader for IniConfig.
	 * @param reader the reader shared with IniConfig
	 * @exception IOException
	 */
	public void load(BufferedReader reader) throws IOException {
		while (true) {
			reader.mark(MAX_LINE_LENGTH);
			String line = reader.readLine();
			if (line == null) {
				return;
			}
			line = line.trim();
			if (line.startsWith("[")) {
				reader.reset();
				return;
			}
			if (line.length() == 0) {
				lines.add(IniConfig.blankLine);
			} else if (COMMENT_PREFIXES.indexOf(line.charAt(0)) >= 0) {
				lines.add(new CommentLine(line.substring(1), line.charAt(0)));
			} else {
				int pos = separatorPosition(line);
				// A line without a separator, or with an empty name, is no option and is skipped.
				if (pos > 0) {
					String option = line.substring(0, pos).trim();
					IniOption iniOption = new IniOption(option, line.substring(pos + 1), line.charAt(pos), formatter);
					options.put(normalizeKey(option), iniOption);
					lines.add(iniOption);
				}
			}
		}
	}

	/**
	 * Find the first separator in a line
	 * @param line the line
	 * @return its position, or -1 if the line holds none
	 */
	private int separatorPosition(String line) {
		for (int i = 0; i < line.length(); i++) {
			for (int j = 0; j < separators.length; j++) {
				if (line.charAt(i) == separators[j]) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Convert name to lower case if not case sensitive,
	 * deletes spaces around
	 * @param option option name
	 * @return
	 */
	private String normalizeKey(String option) {
		String key = option;
		if (!caseSensitive) {
			key = key.toLowerCase(Locale.US);
		}
		return key.trim();
	}
}
