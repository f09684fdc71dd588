package com.zalriza.serialport_142.utils;

/**
 * The formatter for lines.
 * The pattern holds exactly three %s placeholders: name, separator and value,
 * for example "%s %s %s"
 */

class LineFormat {

	/** Broken pattern of line */
	private String[] parts;

	/**
	 * Constructor with line formats
	 * @param format The format, for example "%s %s %s"
	 */
	public LineFormat(String format) {
		parts = parsePattern(format);
	}
	
	/**
	 * Format the line by inserting the symbol separating the name from the value and include the row created with all spaces
	 * @param name field name
	 * @param value value of field
	 * @param separator symbol separator
	 * @return formatted line
	 */
	public String format(String name, String value, char separator) {
		// Example: the pattern "%s %s %s" gives parts {""," "," ",""}, so format("k","v",'=')
		// gives "k = v".
		return parts[0]+name+parts[1]+separator+parts[2]+value+parts[3];
	}
 
	/**
	 * Analyze the style and place the row into the array symbol formatter,
	 * marked special%s character. This method is for internal use.
	 * @param pattern String
	 * @return
	 */
	private String[] parsePattern(String pattern){
		// parts holds the text before the first %s, between each pair of %s, and after the last
		// one.
		String[] parts = {"","","",""};
		int pos = 0;
		boolean formatSpecifier = false;
		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < pattern.length(); i++)
		switch (pattern.charAt(i)) {
			case '%': 
				// "%%" becomes a literal '%'.
				if (formatSpecifier) {
					buffer.append("%");
					formatSpecifier = false;
				} else {
					formatSpecifier = true;
				}
				break;
			case 's': 
				if (formatSpecifier) {
					// This check stops an index past the four parts. The check after the loop then
					// requires exactly three %s.
					if (pos >= 4) {
						throw new IllegalArgumentException("Illegal option format. Too many %s placeholders.");
					}
					parts[pos] = buffer.toString();
					pos = pos + 1;
					buffer = new StringBuffer();
					formatSpecifier = false;
				} else {
					buffer.append("s");
				}
				break;
			default: 
				// After '%', only 's' or another '%' is accepted.
				if (formatSpecifier) {
					throw new IllegalArgumentException("Illegal option format. Unknown format specifier.");
				} else {
					buffer.append(pattern.charAt(i));
				}
		}

		if (pos != 3) {
			throw new IllegalArgumentException("Illegal option format. Not enough %s placeholders.");
		} else {
			parts[pos] = buffer.toString();
		}
		return parts;
	}
}
