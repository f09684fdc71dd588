package com.zalriza.serialport_142.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This class represents the contents of the initialization file,
 * organized in sections.
 */

public class IniConfig {
	
	/** Default setting of case sensitivity for options */
	private static boolean defaultCaseSensitive = false;
	
	/** Map of sections, which are hash tables */
	private Map sections = new HashMap();
	
	/** The list of section names in order they were added */
	private List sectionOrder = new LinkedList();

	/** Name of default section */
	private String defaultSection;
	
	/** Character class that is used to separate the name and the value of options */
	private char separators[];

	/** Value that holds setting on case sensitivity */
	private boolean caseSensitive;

	/** Style of formatting lines */
	private LineFormat formatter;
	
	/** Line of the init file containing only a linebreak */
	static final IniElement blankLine = new EmptyLine();

	/**
	 * Default method of construction
	 */
	public IniConfig() {
		this(null,null);
	}

	/**
	 * Constructor with default section and delimiter values
	 * @param section the name of the default section or null if there is no default
	 * @param separators characterizes the separators
	 */
	public IniConfig(String section, char separators[]) {
		this(section, separators, defaultCaseSensitive);
	}


	/**
	 * Constructor with the name of the default section, a delimiter-character class, and the case sensitivity value
	 * @param section name of the default section or null if there is no default
	 * @param separators characterizes the separators
	 * @param caseSensitive of <code>true</code> if section and option names are case sensitive
	 */
	public IniConfig(String section, char separators[], boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
		if (section != null) {
			this.defaultSection = section;
			this.addSection(defaultSection);
		}
		this.separators = separators;
		// SECTION OPTION = VALUE
		this.formatter = new LineFormat("%s %s %s");
	}
	
	/**
	 * Get the value of the field by the section name
	 * @param section the name of the section
	 * @param option the name of the field
	 * @return value of field
	 */
	public String get(String section, String option) {
		// If the section itself is missing, null is returned without checking the default section.
		if (hasSection(section)) {
			IniSection iniSection = getSection(section);
			if (iniSection.hasOption(option)) {
				return iniSection.getOption(option);
			} else {
				//fall back to the default section
				if (this.defaultSection != null) {
					// This fallback is used only when the named section exists but lacks the
					// option.
					return getSection(defaultSection).getOption(option);
				} 
			}
		}  
		return null;
	}

	/**
	 * Does this init file contain a section with the given name?
	 * @param section name
	 * @return <code>true</code> if init file contains  section <code>false</code> otherwise
	 */
	public boolean hasSection(String section) {
		// The name is normalized first, so "Main " and "main" match when not case sensitive.
		return sections.containsKey(normalizeKey(section));
	}
	
	/**
	 * Add a section
	 * @param section New Partition Name
	 * @return <code>true</code> if the section is added, <code>false</code> section already exist
	 */
	public boolean addSection(String section) {
		String key = normalizeKey(section);
		// The key is already normalized. Normalizing again gives the same key, because
		// lower-casing and trimming repeat cleanly.
		if (!hasSection(key)) {
			// Each section gets the separators, case setting and formatter that this config holds
			// at the time the section is added.
			IniSection iniSection = new IniSection(key, separators, caseSensitive);
			iniSection.setFormatter(formatter);
			sections.put(key, iniSection);
			sectionOrder.add(key);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Load file
	 * @param file open the file for reading
	 *      in case of error opening the file, or read
	 */
	public void load(File file) throws IOException {
		InputStream is = new FileInputStream(file);
		load(is);
		// The stream is closed only after a normal load. If load throws, it stays open.
		is.close();
	}

	/**
	 * Read from input stream using the default charset
	 * @param inputStream stream to read from
	 *      in case of error opening the file, or read
	 */
	public void load(InputStream inputStream) throws IOException {
		// Uses the platform default charset, so non-ASCII files depend on the device setting.
		InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		this.load(inputStreamReader);
	}

	/**
	 * Read from input stream
	 * @param inputStreamReader stream for reading
	 * @exception IOException
	 */
	public void load(InputStreamReader inputStreamReader) throws IOException {
		String section = null;
		String line = null;
		BufferedReader headReader = null;

		headReader = new BufferedReader(inputStreamReader);

		while ((line = headReader.readLine()) != null) {
			line = line.trim();
			if (line.length() > 0) {
				// Any line holding both '[' and ']' sets the current section to the text between
				// the first of each.
				int openPos = line.indexOf('[');
				int closePos = line.indexOf(']');
				if (openPos >= 0 && closePos >= 0) {
					section = line.substring(openPos + 1, closePos);
					addSection(section);
				} 
			} 
			// Lines before the first section header are skipped. After a header, reading is handed
			// to that section with the shared reader.
			if (section != null) {
				getSection(section).load(headReader);
			}
		} 
		
	}
	
	/**
	 * Get a section with the specified name
	 * @param section The name of the section
	 * @return IniSection
	 */
	private IniSection getSection(String section) {
		return (IniSection) sections.get(normalizeKey(section));
	}
	
	/**
	 * Convert name to lower case if not case sensitive,
	 * deletes spaces around
	 * @param section partition name
	 * @return
	 */
	private String normalizeKey(String section) {
		// A null name throws here. Lower-casing uses Locale.US so results do not depend on the
		// device locale.
		String key = section;
		if (!caseSensitive) {
			key = key.toLowerCase(Locale.US);
		}
		key = key.trim();
		return key;
	}
	
}
