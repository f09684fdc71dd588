/*
 * Stands for a blank line and prints as the empty string.
 */
package com.zalriza.serialport_142.utils;

class EmptyLine implements IniElement{
	@Override
	public String toString(){
		return "";
	}
}
