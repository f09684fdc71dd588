package com.zalriza.serialport_142.utils;

import java.util.StringTokenizer;

/**
 * This class is the standard implementation of the interface IniElement.
 * Each instance of this class corresponds to one line in partition
 */


class IniOption implements IniElement{
    private String name;
    private String value;
    private char separator;
    private LineFormat formatter;

	/**
	 * Constructor
	 * @param name name of option
	 * @param value value of option
	 * @param separator  name and value delimiter characters
	 * @param formatter formatting option when converted to a string for output
	 */
    public IniOption(String name, String value, char separator, LineFormat formatter) {
    	// The name must not be blank and must not contain the separator, or it could not be split
    	// back apart. A null name throws NullPointerException.
    	if (!isValidName(name, separator)) {
    		throw new IllegalArgumentException("Illegal option name:"+name);
    	}
    	this.name = name;
    	this.separator = separator;
    	this.formatter = formatter;
    	setValue(value);
    }

   	/**
     * Get the value
     * @return value of option
     */
    public String getValue() {
    	return this.value;
    }

	/**
	 * Set the value. Line breaks in the value are removed, joining all lines into one.
	 * @param line literal that is the new value, may be null
	 */
    public void setValue(String line) {
    	if (line != null) {
    		// Trims the value, then drops CR and LF so it stays on one line: "a\nb" becomes "ab".
    		// A null value is stored as null.
    		StringTokenizer tokenizer = new StringTokenizer(line.trim(),"\n\r");
    		StringBuffer buffer = new StringBuffer();
    		while (tokenizer.hasMoreTokens()) {
    			buffer.append(tokenizer.nextToken());
    		}
    		this.value = buffer.toString();
    	} else {
    		this.value = line;
    	}
    }
    
    
    @Override
    public String toString(){
		// The line layout comes from the shared LineFormat.
		return formatter.format(name,value,separator);
    }

	/**
	 * Verify that this name is acceptable for the name of the field
	 * @param name field name
	 * @param separator symbol separator
	 * @return <code>true</code> the name is acceptable, <code>false</code> unacceptable
	 */
    private static boolean isValidName(String name, char separator) {
    	if (name.trim().equals("")) return false;
    	if (name.indexOf(separator)>=0) return false;
    	return true;
    }
}
