package com.lanvebex.m1sidlserver.m1sidlservlet;

/**
 * Prints trace messages to standard output only when the SIDLTube environment variable is set; it
 * is read once, when the class loads.
 */
public final class SidlTrace 
{
	public	static String trace;

	static
	{
		trace = System.getenv("SIDLTube");
	}

	public static void traceText(String message)
	{
		if (trace != null)
			System.out.println(message);
	}
	/**
	 * The level argument is ignored.
	 */
	public static boolean isTracing(int level)
	{
		if (trace != null)
			return true;
		else
			return false;
	}
}
