package com.lanvebex.m1sidlserver.m1sidlservlet.itf;

import java.io.IOException;

/**
 * This interface defines methods required by the framework for writing 
 * data to the stream.
 * <br>A CATISidlOutputStream is created by the framework when it sends 
 *     a request to the client
 * <br><b>Role:</b> 
 * <br>Gives the basic methods to write data in stream.
 * <p><b>Warning:</b> if this interface is implemented by the customer, the
 * implementation must have a public empty constructor
 * @see     CATISidlRequest
 * @see     CATISidlInputStream
 */
public interface CATISidlOutputStream {

    /**
     * Opening the output stream.
     * <br>This method is called at the beginning of the processing, typically right after 
     *  a call to  <tt>CATISidlStreamProcessor::execute</tt>
     * @throws IOException raised 
     * @see         CATISidlRequest
     * @see         CATISidlStreamProcessor
     * @see         CATISidlInputStream
     */
	void open() throws IOException ;
	
    /**
     * Write a double in stream.
     * @param data the double to write
     * @throws IOException raised
     */
	void writeDouble(double data) throws IOException ;

	/**
     * Write an int in stream.
     * @param data the integer to write
     * @throws IOException raised 
     */
	public void writeInt(int data) throws IOException ;
	
    /**
     * Write a string in stream.
     * @param str the string to write
     * @throws IOException raised 
     */
	void writeString (String str) throws IOException ;
	
    /**
     * Write a set of data in the stream.
     * @param buff data to write
     * @throws IOException raised
     */
	void write(byte[] buff) throws IOException ;

    /**
     * Write <tt>nbBytes</tt> bytes and starts at the <tt>offset</tt> of the <tt>buff</tt>
     * @param buff byte array
     * @param offset the start offset in data
     * @param nbBytes  the number of bytes to write
     * @throws IOException raised 
     */
	void write(byte[] buff, int offset, int nbBytes) throws IOException ;
	
    /**
     * Closing the output stream.
     * <br>Needed when you have fully written all my data in the stream.
     * @throws IOException raised 
     * @see             CATISidlRequest
     * @see             CATISidlStreamProcessor
     * @see             CATISidlInputStream
     */
	void close() throws IOException ;

}
