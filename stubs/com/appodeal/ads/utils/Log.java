/*
 * Stand-in for the Appodeal ads SDK (see com.appodeal.ads.Appodeal): its log levels.
 */
package com.appodeal.ads.utils;

public class Log {
	public enum LogLevel {
		debug
	}
}
