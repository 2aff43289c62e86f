package com.lanvebex.m1sidlserver.m1sidlservlet.itf;

import java.util.HashMap;
import java.util.Map;

/**
 * This interface defines the methods required by the framework for 
 * integrating your processing into the framework.
 * <br><b>Role:</b> This interface defines the methods required by the 
 * framework for integrating your processing into the framework.
 * <p><b>Warning:</b> if this interface is implemented by the customer, the
 * implementation must have a public empty constructor
 * @see         CATISidlRequest
 * @see         CATISidlResponse
 */
public interface CATISidlStreamProcessor {

    /**
     * Method called to process the request.
     * @param request of type CATISidlRequest containing a stream
     * @param response of type CATISidlResponse, in which you should fill
     *        the answers to request
     * @exception Exception to throw any error during run
     * @see     CATISidlRequest
     * @see     CATISidlResponse
     */
    public void execute(CATISidlRequest request, CATISidlResponse response) throws Exception;

    /**
     * This method is called when the server socket is too full.
     * <br>It allows notifying the client.
     * @param request of type CATISidlRequest containing a stream
     * @exception Exception to throw any error during run
     * @see     CATISidlRequest
     */
	public void OnBrokenPipe(CATISidlRequest request) throws Exception;
	
	/**
	 * The default does nothing. Implementations override it to emit events, typically with a map
	 * built by FillEventMap.
	 */
	public default void PrintEvent(Throwable thr, String methodLabel, String id, Map<String, Object> metaData, int severityLevel, String payloadType)
	{
	};

	/**
	 * A non-null metaData is changed in place and returned. If it is null, a new HashMap is
	 * returned.
	 */
	public default Map<String, Object> FillEventMap(Throwable thr, String methodLabel, Map<String, Object> metaData)
	{
		if (null==metaData)
		{
			metaData  = new HashMap<String, Object>();
		}
		// These keys overwrite any values the caller already put under the same names.
		metaData.put("servlet_type", "PLMQL");
		metaData.put("processor", methodLabel);
		if (null!=thr)
		{
			// The topmost frame is used and must exist: a throwable with an empty stack trace
			// makes this index throw. An example result is "Foo.java[42]".
			StackTraceElement element=thr.getStackTrace()[0];
			metaData.put("error_source", element.getFileName() + "[" + element.getLineNumber() + "]");
		}
		
		return (metaData);
	}
}
