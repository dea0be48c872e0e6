package com.zenrarix.virtualchampagne;

/**
 * No-op sink. Calls and their string arguments are still evaluated.
 */
public class DebugLog
{
	// logging is disabled
	public static final void log(String message)
	{
	}
}
