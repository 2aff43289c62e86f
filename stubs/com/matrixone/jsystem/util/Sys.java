/*
 * Stand-in for the maker's com.matrixone.jsystem.util.Sys, which is not served: only the member
 * that SidlChunkedServlet calls, reading the process environment.
 */
package com.matrixone.jsystem.util;

public final class Sys
{
    /**
     * Returns the named environment variable, or null when it is unset.
     */
    public static String getEnvEx(String i_name)
    {
        return System.getenv(i_name);
    }
}
