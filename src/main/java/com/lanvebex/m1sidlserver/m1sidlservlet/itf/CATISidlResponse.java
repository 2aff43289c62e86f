package com.lanvebex.m1sidlserver.m1sidlservlet.itf;

/**
 * Role: This interface offers a method for writing in response.
 */
public interface CATISidlResponse 
{
    /**
     * Method for obtaining the OutputStream of the response returned
     * to the client.
     * <br>At this stage, you can use it to write and return data to 
     * a calling client.
     */
	public CATISidlOutputStream getOutputStream();
}
