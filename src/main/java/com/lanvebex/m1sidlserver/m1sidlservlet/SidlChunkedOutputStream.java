/*
 * Turns bytes written through CATISidlOutputStream into framed packets on an HTTP output stream.
 * Writes collect in _Bufout until more than the shared response packet size has accumulated; the
 * buffer is then deflated if the shared data asks for compressed answers and is sent at once or
 * queued in _QueuePacketList, according to the main-thread-can-write and read-finished flags of
 * SidlChunkedSharedData. Each packet is an 8-byte prefix of two big-endian lengths, a HeaderStream
 * header and the body, the layout SidlChunkedInputStreamBridge parses. The shared ping mutex
 * serializes writers to the HTTP stream; close sends what remains and Sidlclose tears the stream
 * down.
 */
package com.lanvebex.m1sidlserver.m1sidlservlet;

import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATISidlOutputStream;
import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATSidlException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

/** 
 * Writes the HTTPSIDL chunked output stream protocol. 
 */ 
public final class SidlChunkedOutputStream
    implements CATISidlOutputStream  
{
    /**
     * Receives each packet's header and body bytes; _dataOutputStream wraps this same stream to
     * write the two prefix ints.
     */
    private OutputStream             _httpOutput;
    /**
     * Incremented before use in each header, so the first packet carries id 1; sendError uses -1
     * instead, which the reader treats as an error chunk.
     */
    private int                      _packetNumber = 0;
    /**
     * Uncompressed bytes written since the last packet was emitted; it drives the packet-size
     * trigger and becomes the header's uncompressed size.
     */
    private int                      _TotalSize = 0;
    /**
     * Lock object for _NbElemInQueue: each offer and poll on _QueuePacketList changes the counter
     * under this lock, so the counter tracks the queue length.
     */
    public  Object                   _SafeIncNbElemQueue = new Object();
    public  int                      _NbElemInQueue = 0;
    public  ConcurrentLinkedQueue    _QueuePacketList = null;
    /**
     * Holding null after Sidlclose makes CreateSidlHeader and sendError return without writing
     * anything.
     */
    private AtomicReference<DataOutputStream> _dataOutputStream;
  
    // Buffer storing one packet
    private ByteArrayOutputStream	 _Bufout;
  
    // All output stream information
    private SidlChunkedSharedData    _SharedData;
    /**
     * Timestamp prefix for the log lines printed to standard output on failures.
     */
    private final SimpleDateFormat _DateFormat = new SimpleDateFormat("[yyyy.MM.dd HH:mm:ss.SS]");
  
    /**
     * The packet size and the compression choice are read from SharedData on each write rather
     * than from these arguments.
     */
    public SidlChunkedOutputStream(OutputStream httpOut, SidlChunkedSharedData SharedData, int ResponsePacketSize, int DefaultTriggerCompressBuffer){
      _httpOutput = httpOut;
      _dataOutputStream = new AtomicReference<DataOutputStream>();
      _dataOutputStream.set(new DataOutputStream(_httpOutput));
      _SharedData = SharedData;
      _Bufout = new ByteArrayOutputStream();
    }
    
    @Override
    public void open()
	throws IOException
    {
      			/* Nothing to do */
    }

    /*
     * Force disconnect all thread (if any) that wait at this time
     * on this stream
     */
    public void Sidlclose() throws IOException {
    	/*
         * To ensure that we don't call TreadNotify which we disconnect
         */
        synchronized ( _SharedData.GetPingMutex() ) {
        	// Both finished flags are set before ThreadNotify and under the ping mutex, so a woken
        	// thread sees the stream as done and no packet write can interleave with the teardown
        	// below.
        	_SharedData.SetWriteFinished(true);
        	_SharedData.SetReadFinished(true);
            try{
                _SharedData.ThreadNotify();
            }
            catch(InterruptedException ie)
            {
            	Date date = new Date();
            	StringWriter sw = new StringWriter();
            	ie.printStackTrace(new PrintWriter(sw));
            	// Log lines carry the timestamp, thread id, processor name and session id so a
            	// failure can be tied to its session.
            	System.out.println(_DateFormat.format(date)+" ThrId["+Thread.currentThread().getId()+"]"
                            	+"Processor["+_SharedData.GetProcessorName()+"]"
                            	+"SessionId["+_SharedData.GetSessionId()+"] Exception:"+sw.toString());
            }
            // With these references cleared, SendPacketList skips the queue, and CreateSidlHeader
            // and sendError write nothing.
            _QueuePacketList = null;
        	_Bufout = null;
        	_dataOutputStream.set(null);
        }
        return;
      }
      
    @Override
    public void close()
	throws IOException
    {
    	ByteArrayOutputStream bufOut = null;
    	
    	// Setting write-finished and main-thread-can-write first means SendOrStoreInList picks
    	// between direct send and queueing by the read-finished flag alone.
    	_SharedData.SetWriteFinished(true);
    	// After calling this function, the main thread can write on the output stream
        _SharedData.MainThreadCanWrite(true);
        
        // Before sending data, we need to compress the buffered data if needed
        // If the buffered data is empty, data have been sent before, so nothing will be done
        if (_TotalSize > 0) {
        	// Only a partly filled buffer can remain, because write emits a packet as soon as the
        	// count passes the limit; CompressBuffer returns null when compression is off or
        	// failed, and the raw buffer is then sent.
        	bufOut = CompressBuffer();
        	if (null == bufOut)
        		SendOrStoreInList(_Bufout);
        	else 
        		SendOrStoreInList(bufOut);
        	}
        // Packets still stored in the list are sent before disconnecting the output stream
        // To be sure that the main thread doesn't try to write on the output stream 
        // in the same time than reader thread, we need to synchronize it with ping mutex
        synchronized (_SharedData.GetPingMutex()) {
        	// Whatever is still queued, including the last packet if it was stored because reading
        	// had not finished, goes out in queue order.
        	SendPacketList();
        	}
        _TotalSize = 0;
    }
      
   @Override
   public void write(byte[] bytes)
     throws IOException
    {
      write(bytes, 0, bytes.length);
    }
    
    /**
     * Drains the queue in FIFO order, sending each packet with the uncompressed size recorded when
     * it was stored; callers hold the ping mutex, and the counter, not the queue itself, decides
     * when to stop.
     */
    private void SendPacketList() throws IOException {
    	PacketInfo  packetInfo = null;
    	int			nb;
    	if ( _QueuePacketList != null ) {
    		
   			synchronized (_SafeIncNbElemQueue) {
   				nb = _NbElemInQueue;
			}
    		if ( 0 < nb ) {
    			int     totalSize;
    			while (0 < _NbElemInQueue)
    				{
   					synchronized (_SafeIncNbElemQueue) {
   						packetInfo = (PacketInfo) _QueuePacketList.poll();
   	   					_NbElemInQueue--;
   	   				}
   	   				totalSize = packetInfo.GetSizeUncompressed();
   					SendData(packetInfo.GetOutputStream(), totalSize);
    			}
    		}
    	}
    }
    /**
     * Emits one packet from bufOut and _TotalSize: when the main thread may write and reading is
     * finished, queued packets are sent first to keep their order and then this one; with reading
     * unfinished it is only queued; when the main thread may not write it is queued and the
     * waiting thread is woken through ThreadNotify.
     */
    private void SendOrStoreInList(ByteArrayOutputStream bufOut) throws IOException{
    	PacketInfo	 packetInfo = null;   
        if (_SharedData.IsMainThreadCanWrite()) {
        	if (_SharedData.IsReadFinished()) {
        		synchronized ( _SharedData.GetPingMutex() ) {
        			// All packets stored on the list must be sent first,
        			// so we have to flush the list - in case, some packets are still stored on the queue
        			SendPacketList();
        			SendData(bufOut, _TotalSize);
        			}
        		}
        	else{
	        	// The compression flag and _TotalSize are captured now, because _TotalSize is
	        	// cleared at the end of this method.
	        	packetInfo = new PacketInfo(bufOut, _SharedData.IsCompressedAnswer(), _TotalSize);
				// The queue is created on the first store only.
				if (_QueuePacketList == null)
                	_QueuePacketList = new ConcurrentLinkedQueue();
				synchronized (_SafeIncNbElemQueue) {
					_QueuePacketList.offer(packetInfo);
					_NbElemInQueue++;
					}
				}
        }
    	else {
			packetInfo = new PacketInfo(bufOut, _SharedData.IsCompressedAnswer(), _TotalSize);
			if (_QueuePacketList == null)
            	_QueuePacketList = new ConcurrentLinkedQueue();
			synchronized (_SafeIncNbElemQueue) {
                   _QueuePacketList.offer(packetInfo);
                   _NbElemInQueue++;
               }
            try{
                _SharedData.ThreadNotify();
            }
            catch(InterruptedException ie)
            {
            	Date date = new Date();
            	StringWriter sw = new StringWriter();
            	ie.printStackTrace(new PrintWriter(sw));
            	System.out.println(_DateFormat.format(date)+" ThrId["+Thread.currentThread().getId()+"]"
            			+"Processor["+_SharedData.GetProcessorName()+"]"
            			+"SessionId["+_SharedData.GetSessionId()+"] Exception:"+sw.toString());
            	}
        }
        // Restarting the count at 0 makes the next packet cover only bytes written after this one.
        _TotalSize = 0;
        _Bufout.reset();
        _Bufout = new ByteArrayOutputStream();
    }

    /**
     * Returns a new buffer holding _Bufout deflated at level 1, or null when compressed answers
     * are off or deflating threw IOException; the shared compress mutex keeps deflates that use
     * the same shared data from running at once.
     */
    private ByteArrayOutputStream CompressBuffer() throws IOException {
    	SIDLDeflaterOutputStream deflaterOutput;
    	ByteArrayOutputStream	bufOut = new ByteArrayOutputStream();
    	
    	if (_SharedData.IsCompressedAnswer())
    		{	
    			synchronized (_SharedData.GetCompressMutex()) {
    				try {
    					deflaterOutput = new SIDLDeflaterOutputStream(bufOut);
    					deflaterOutput.SetCompressionLevel(1);
    					_Bufout.writeTo(deflaterOutput);
    					deflaterOutput.flush();
    					deflaterOutput.finish();
    					deflaterOutput.close();	
    					deflaterOutput = null;
					} catch (IOException e) {
                        // The failure is logged unless IsUnAuthProcessor is true; either way the
                        // caller receives null and falls back to the raw buffer.
                        if(!_SharedData.IsUnAuthProcessor()) {
                        	Date date = new Date();
                        	StringWriter sw = new StringWriter();
                        	e.printStackTrace(new PrintWriter(sw));
                        	System.out.println(_DateFormat.format(date)+" ThrId["+Thread.currentThread().getId()+"]"
                              +"Processor["+_SharedData.GetProcessorName()+"]"
                              +"SessionId["+_SharedData.GetSessionId()+"] Exception:"+sw.toString());
                        	}
                        bufOut = null;
					} 
    			}
    			return bufOut;
    		} 
    	else 
    		{
    		bufOut = null;
    		return null;
    		}
    }
    
    @Override
    public void write(byte[] bytes, int offset, int length)
      throws IOException
    {
      ByteArrayOutputStream  bufOut = null;
      // A packet is emitted only once _TotalSize exceeds GetResponsePacketSize, so packets can be
      // larger than the limit: with a limit of 1000, writes of 600 then 500 give one packet of
      // 1100 bytes.
      _Bufout.write(bytes, offset, length);
      _TotalSize += length;
      if (_TotalSize > _SharedData.GetResponsePacketSize()) {
          bufOut = CompressBuffer();
          if (null == bufOut)
    		   SendOrStoreInList(_Bufout);
          else
    		   SendOrStoreInList(bufOut);            		
      	}
      return;
    }
      
    @Override
    public void writeDouble(double theDouble)
      throws java.io.IOException
    {
      if( SidlTrace.isTracing(2) ) {
        SidlTrace.traceText("SidlChunkedOutputStream.writeDouble("+theDouble+")");
      }
      // The two 32-bit halves follow the shared byte order: big-endian sends the high word first,
      // little-endian the low word first, the order the bridge's readDouble reads.
      long	dargs = Double.doubleToLongBits(theDouble);
      if (_SharedData.IsBigEndian()) {
        writeInt((int)((dargs >> 32) & 0xFFFFFFFFL));
        writeInt((int)(dargs & 0xFFFFFFFFL));
      }
      else {
        writeInt((int)(dargs & 0xFFFFFFFFL));
        writeInt((int)((dargs >> 32) & 0xFFFFFFFFL));
      }
    }
    
    /**
     * Reused by every writeInt; write copies its four bytes into _Bufout before returning, so the
     * next call may overwrite it.
     */
    private byte[] tempIntBuff = new byte[4];
    @Override
    public void writeInt(int theInt)
	throws java.io.IOException
    {	
      if( SidlTrace.isTracing(2) ) {
        SidlTrace.traceText("SidlChunkedOutputStream.writeInt("+theInt+")");
      }
      // For 0x01020304 the bytes are 01 02 03 04 in big-endian order and 04 03 02 01 otherwise.
      if (_SharedData.IsBigEndian()) {
		tempIntBuff[3] = (byte) (theInt & 0xFF);	
		tempIntBuff[2] = (byte) (( theInt & 0xFF00 ) >> 8 );
		tempIntBuff[1] = (byte) (( theInt & 0xFF0000 ) >> 16 );
		tempIntBuff[0] = (byte) (( theInt & 0xFF000000 ) >> 24 );
		}
      else {
		tempIntBuff[0] = (byte) (theInt & 0xFF);
		tempIntBuff[1] = (byte) (( theInt & 0xFF00 ) >> 8 );
		tempIntBuff[2] = (byte) (( theInt & 0xFF0000 ) >> 16 );
		tempIntBuff[3] = (byte) (( theInt & 0xFF000000 ) >> 24 );
      }
      write(tempIntBuff);		
    }
        
    @Override
    public void writeString(String theString)
	throws java.io.IOException
    {	
      if( SidlTrace.isTracing(2) ) {
        SidlTrace.traceText("SidlChunkedOutputStream.writeInt("+theString+")");
      }
      // Null and empty strings are both written as length 0 with no bytes; the length counts UTF-8
      // bytes, not chars, so "é" gives length 2.
      if ((theString == null) || (theString.length() == 0))
      	{
      	  writeInt(0);
      	  return;
      	}
      byte[] bytes = theString.getBytes("UTF8");
      writeInt(bytes.length);
      write(bytes);
    }
      
    /**
     * Writes an error packet at once, bypassing _Bufout and the queue: a header with version 1, id
     * -1, no compression and size 0, then the streamed exception with its length (0 when stream
     * returns null) and a trailing 0; the prefix announces a body of 0, so everything travels in
     * the header, which the reader hands to CATSidlException.unstream.
     */
    public void sendError(CATSidlException theError)
      throws IOException {
    	// Nothing is sent once the stream has been disconnected by Sidlclose
    	synchronized ( _SharedData.GetPingMutex() ) {
            DataOutputStream tmp = _dataOutputStream.get();
            if (tmp == null)
            	return;
      if( SidlTrace.isTracing(2) ) 
        SidlTrace.traceText("SidlChunkedOutputStream.sendError("+theError+")");

      ByteArrayOutputStream SendedBuffer = new ByteArrayOutputStream();
      HeaderStream out = new HeaderStream(SendedBuffer);
      // send error code

        SendedBuffer.reset();
        out.open();
        out.writeInt(1); /* version number */
        out.writeInt(-1);          /* error */
        out.writeInt(0);  /* no compression */
        out.writeInt(0);
        // send error
        byte[] error = theError.stream();
        if (error != null)
        {
        	out.writeInt(error.length);
        	out.write(error);
        }
        else
        {
        	out.writeInt(0);
        }
        out.writeInt(0);
        out.close();
        // The prefix goes through tmp, which wraps _httpOutput, before the header bytes, giving
        // the order header length, body length, header.
        tmp.writeInt(SendedBuffer.size());
        tmp.writeInt(0);
        SendedBuffer.writeTo(_httpOutput);
        // Flush the http output stream
        _httpOutput.flush();
      SendedBuffer = null;
      out = null;
    	}
    }
    
    /**
     * Sends the bytes as a packet of their own, outside _Bufout and the queue, then flushes the
     * response held by the shared data; with size 0 only the prefix and header go out.
     */
    public void SendInternalData(byte[] bytes, int size)
	    	throws IOException {
		synchronized ( _SharedData.GetPingMutex() ) {
			SendData(bytes, size);
			_SharedData.GetResponse().flushBuffer();
		}
    }
    
    /**
     * Lets callers outside this class drain the queue under the same ping mutex as every other
     * packet writer.
     */
    protected void SendInternalDataPacketList()
	    	throws IOException {
		synchronized ( _SharedData.GetPingMutex() ) {
			SendPacketList();
		}
	}
      
    /**
     * Writes the prefix and header for one packet; the header fields are version 1, the next
     * packet number, the compression flag, the uncompressed size and two zeros.
     */
    private void CreateSidlHeader(int sizetosend, int sizetotal) throws IOException {
        DataOutputStream tmp = _dataOutputStream.get();
        if (tmp == null)
        	return;
    	ByteArrayOutputStream SendedBuffer = new ByteArrayOutputStream();
    	HeaderStream out = new HeaderStream(SendedBuffer);
    	// send the content of this buffer
    	SendedBuffer.reset();
    	out.open();
    	out.writeInt(1); // version number
    	out.writeInt(++_packetNumber);
    	out.writeInt( _SharedData.IsCompressedAnswer() ?  1 : 0 );
    	out.writeInt(sizetotal);
    	out.writeInt(0);
    	out.writeInt(0);
    	out.close();
    	tmp.writeInt(SendedBuffer.size());
    	// The prefix body length is sizetosend, the bytes that actually follow, or 0 when
    	// sizetotal is 0, which matches SendData skipping the body then; e.g. 5000 bytes deflated
    	// to 1200 give header size 5000 and prefix body length 1200, and the reader reads 1200
    	// bytes and inflates them to 5000.
    	if (sizetotal != 0)
    		{
                if( SidlTrace.isTracing(0) ) {
                    StringBuffer sb = new StringBuffer("SidlChunkedOutputStream compressDataAndSend ");
                    sb.append("isCompressed ");
                    sb.append(_SharedData.IsCompressedAnswer() ?  1 : 0 );
                    sb.append(" size ");
                    sb.append(sizetotal);
                    sb.append(" compressedSize ");
                    sb.append(sizetosend);
                    SidlTrace.traceText(sb.toString());
                  }

    			tmp.writeInt(sizetosend);
    		}
    	else
    		tmp.writeInt(0);
    	SendedBuffer.writeTo(_httpOutput);
      	SendedBuffer = null;
      	out = null;
      	tmp = null;
    }
    
    /**
     * Sends one packet from a buffer and records the write time in the shared data once flushed;
     * I/O failures are logged unless IsUnAuthProcessor is true, then rethrown to the caller.
     */
    private void SendData(ByteArrayOutputStream bufOut, int sizetotal) throws IOException {
    	CreateSidlHeader(bufOut.size(), sizetotal);
    	try {
    			if (sizetotal != 0)
    				{
    				bufOut.writeTo(_httpOutput);		
    				}
    			_httpOutput.flush();
    			_SharedData.SetLastWriteTime();
    			bufOut = null;
    	} catch (InterruptedIOException e) {
                if(!_SharedData.IsUnAuthProcessor()) {
                	Date date = new Date();
                	StringWriter sw = new StringWriter();
                	e.printStackTrace(new PrintWriter(sw));
                	System.out.println(_DateFormat.format(date)+" ThrId["+Thread.currentThread().getId()+"]"
        				+"Processor["+_SharedData.GetProcessorName()+"]"
        				+"SessionId["+_SharedData.GetSessionId()+"] Exception:"+sw.toString());
                	}
        		bufOut = null;
        		throw e;
    	} catch (IOException ioe) {
            if(!_SharedData.IsUnAuthProcessor()) {
            	Date date = new Date();
            	StringWriter sw = new StringWriter();
            	ioe.printStackTrace(new PrintWriter(sw));
            	System.out.println(_DateFormat.format(date)+" ThrId["+Thread.currentThread().getId()+"]"
        				+"Processor["+_SharedData.GetProcessorName()+"]"
        				+"SessionId["+_SharedData.GetSessionId()+"] Exception:"+sw.toString());
            	}
        		bufOut = null;
        		throw ioe;
    	}
    }

    /**
     * Same framing for a raw byte array; the whole array is the body, so bytes.length becomes the
     * prefix body length.
     */
    private void SendData(byte[] bytes, int sizetotal) throws IOException {
    	CreateSidlHeader(bytes.length, sizetotal);
    	try {
    			if (sizetotal != 0)
    				{
    				_httpOutput.write(bytes, 0, bytes.length);		
    				}
    			_httpOutput.flush();
    			_SharedData.SetLastWriteTime();
    			bytes = null;
		} catch (InterruptedIOException x) {
            if( !_SharedData.IsUnAuthProcessor() ) {
            	Date date = new Date();
            	StringWriter sw = new StringWriter();
            	x.printStackTrace(new PrintWriter(sw));
            	System.out.println(_DateFormat.format(date)+" ThrId["+Thread.currentThread().getId()+"]"
        				+"Processor["+_SharedData.GetProcessorName()+"]"
        				+"SessionId["+_SharedData.GetSessionId()+"] Exception:"+sw.toString());
            	}
			throw x;
		} catch (IOException x) {
            if( !_SharedData.IsUnAuthProcessor() ) {
            	Date date = new Date();
            	StringWriter sw = new StringWriter();
            	x.printStackTrace(new PrintWriter(sw));
            	System.out.println(_DateFormat.format(date)+" ThrId["+Thread.currentThread().getId()+"]"
        				+"Processor["+_SharedData.GetProcessorName()+"]"
        				+"SessionId["+_SharedData.GetSessionId()+"] Exception:"+sw.toString());
            	}
			throw x;
		}
    }


	}
