/*
 * Holds a static message string and version string, both mutable.
 */
package com.nornenex.app;

public class PatchInfo {
	public static String message = "I won't change with tinker patch!";
	public static String version ="1.0";
}
