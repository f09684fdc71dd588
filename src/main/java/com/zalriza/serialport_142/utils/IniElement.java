package com.zalriza.serialport_142.utils;

/**
 * Marker interface for the elements of a configuration file
 */

interface IniElement {
}
