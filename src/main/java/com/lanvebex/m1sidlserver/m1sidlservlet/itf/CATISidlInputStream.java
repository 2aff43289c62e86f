package com.lanvebex.m1sidlserver.m1sidlservlet.itf;

import java.io.IOException;

/**
 * This interface defines the methods required by the framework for 
 * reading data from a stream.
 * <br>A CATISidlInputStream is created by the framework when receiving a
 * request from the client
 * <br><b>Role:</b> 
 * <br>This interface offers methods for reading data from a stream.
 * <p><b>Warning:</b> if this interface is implemented by the customer, the
 * implementation must have a public empty constructor
 * @see         CATISidlRequest
 * @see         CATISidlOutputStream
 */
public interface CATISidlInputStream {

    /**
     * Opening the input stream.
     * <br>This method is called at the beginning of the processing, typically 
     *  after a call to <tt>CATISidlStreamProcessor::execute</tt>
     * @throws IOException raised 
     * @see     CATISidlRequest
     * @see     CATISidlStreamProcessor
     * @see     CATISidlOutputStream
     */
	void open() throws IOException ;
	
    /**
     * Gets the number of bytes that can be read.
     * <br>It is recommended that you use this method with a single thread.
     * @return the number of bytes available in the buffer
     * @throws IOException raised 
     */
	int available() throws IOException ;
	
    /**
     * Reads a double from the stream.
     * <br>The reading must be blocking (using the <b>available</b> method 
     *      before calling this method).
     * @return the next double
     * @throws IOException raised
     */
	double readDouble() throws IOException ;
	
    /**
     * Reads an integer from the stream.
     * <br>The reading must be blocking (using the <b>available</b> method 
     *     before calling this method).
     * @return the next integer
     * @throws IOException raised 
     */
	int readInt() throws IOException ;
	
    /**
     * Reads a string.
     * <br>The string reading must be blocking (using the <b>available</b> method
     *     before calling this method).
     * @return the string
     * @throws IOException raised 
     */
	String readString() throws IOException ;
	
	/**
     * Reads a set of data and places them in the indicated table.
     * <p><b>Warning:</b> this method is always called with parameters set as follows:
     * <ul><li>number of awaited bytes == bufferSize 
     * <li>size of the buffer == bufferSize</ul>
     * @param buff the indicated table
     * @return the size of the read data
     * @throws IOException raised 
     */
	int read(byte[] buff) throws IOException ;

	/**
     * Read up to <tt>maxSize</tt> data, and put them in <tt>buff</tt> in the <tt>offset</tt> position.
     * @param buff the indicated table
     * @param offset position in <tt>buff</tt> at which the data are copied
     * @param maxSize max number of bytes that can be read
     * @return the size of the data read
     * @throws IOException raised 
     */
	int read(byte[] buff, int offset, int maxSize) throws IOException ;
	
	/**
     * Read a data set allowing the initialization of <tt>buff</tt>.
     * <br>If all <tt>buff</tt> data are not read, the servlet waits until all 
     *     data are read.
     * @param buff the data to fill
     * @throws IOException raised 
     */
	void readFully(byte[] buff) throws IOException ;

	/**
     * Read no more than <tt>maxSize</tt> data and puts these data in <tt>buff</tt> at the <tt>offset</tt> position.
     * <br>If all <tt>maxSize</tt> data are not read, the servlet waits until all 
     *     data are read.
     * @param buff the data to fill
     * @param offset position into <tt>buff</tt> at which data are copied
     * @param maxSize max number of bytes that can be read
     * @throws IOException raised 
     */
	void readFully(byte[] buff, int offset, int maxSize) throws IOException ;
	
    /**
     * Closing the input stream.
     * <br>This method is called to finish the processing, typically after the call 
     *      to <tt>CATISidlOutputStream</tt>.
     * <p>Once called, the method <tt>available</tt> returns 0.
     * @throws IOException raised 
     * @see     CATISidlRequest
     * @see     CATISidlStreamProcessor
     * @see     CATISidlOutputStream
     */
	void close() throws IOException ;

}
