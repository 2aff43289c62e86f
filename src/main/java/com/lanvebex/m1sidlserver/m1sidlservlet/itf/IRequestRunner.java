package com.lanvebex.m1sidlserver.m1sidlservlet.itf;

/**
 * This interface defines the methods required by the 
 * controller for handling a request.
 * <br><b>Role:</b> This interface offers methods responsible for the life cycle 
 * of the execution of a request.
 * <p>This interface is implemented by the framework.<br>
 * If this interface is implemented by the customer,the implementation 
 *  must have a public empty constructor
 * @see         CATISidlRequest
 * @see         CATISidlResponse
 */
public interface IRequestRunner {

	/**
	 * This method launches the framework processing.
	 * <br>It manages the run-time of the processing action.
	 * @exception Exception if execution has aborted
	 */
	public void execute() throws Exception ;
	
	/**
	 * This method allows stopping the framework processing.
	 * @exception Exception if execution has aborted
	 */
	public void cancel() throws Exception ;
}
