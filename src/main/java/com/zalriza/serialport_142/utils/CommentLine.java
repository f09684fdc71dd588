/*
 * Keeps one comment line trimmed and prints it back as the prefix character, a space, then the
 * text.
 */
package com.zalriza.serialport_142.utils;

class CommentLine implements IniElement{

	private String text;
	private char prefix;

	public CommentLine(String comment, char commentPrefix){
		text = comment.trim();
		prefix = commentPrefix;
	}

	@Override
	public String toString(){
		return prefix+" "+text;
	}
}
