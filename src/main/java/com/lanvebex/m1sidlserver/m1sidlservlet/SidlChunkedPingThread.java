/*
 * Keeps a chunked exchange alive until the shared data reports the write finished. While reads are
 * pending, each pass pulls the next header and chunk from the input stream. Once reads are
 * finished, it sends any queued internal packets, then either pings through the output stream or
 * waits out the rest of the period. An IOException ends the loop: it pushes the last chunk and
 * calls OnBrokenPipe, or logs the error. Every exit clears the references it holds.
 */
package com.lanvebex.m1sidlserver.m1sidlservlet;

import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATISidlStreamProcessor;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class 
	SidlChunkedPingThread
	implements
		Runnable
{
	long 
			minPrime;
	SidlChunkedPingThread
					(long argminPrime
							,SidlChunkedInputStream argInputStream
							,SidlChunkedOutputStream argOutputStream
							,SidlHttpRequest argRequest
							,SidlChunkedSharedData argSidlChunkedSharedData
							,CATISidlStreamProcessor argStreamProc
					)
	{
		minPrime		= argminPrime;
		_os						= argOutputStream;
		_is						= argInputStream;
		_SharedData	=argSidlChunkedSharedData;
		_SidlHttpRequest=argRequest;
		_theStreamProc=argStreamProc;
		_nbRead = 0;
	}

	@Override
	public void run() 
	{
		// The same array is passed to SendInternalData for the pre-answer and for every ping.
		byte[] packet = new byte[1];
		// ping period, never below 15 seconds
		long l_WaitingDelay = _SharedData.GetPingThreadTimer();
		// Example: a timer of 5000 becomes 15000, while 30000 is kept as it is.
		if (l_WaitingDelay < 15000)
			l_WaitingDelay = 15000;
		long l_currentTime = 0;
		long l_TheLastWriteTime = 0;
		try
    	{	
			// Runs once, before the loop, and only when the no-pre-answer flag is false.
			if (!_SharedData.GetCATComSidlNoPreAnswer())
			{
    			_os.SendInternalData(packet,0); //PreSendPing,no wait
			}
    		while (_SharedData.IsWriteFinished() == false)
    		{
    			if (Thread.interrupted()==true)
    			{
    				return;
    			}

    			if (_SharedData.IsReadFinished() == true)
    			{
    				//there is no more data to read
    				//Read can be stopped
    				int l_NbElemInQueue;
    				// Copies the count while holding _os._SafeIncNbElemQueue; the packet list is
    				// sent after the lock is released.
    				synchronized (_os._SafeIncNbElemQueue)
    				{
    					l_NbElemInQueue = _os._NbElemInQueue;
    				}
    				if (0 < l_NbElemInQueue)
    				{
    				//if the packet list is not empty
    					_os.SendInternalDataPacketList();
    				}



    				l_currentTime = System.currentTimeMillis();
    				l_TheLastWriteTime = _SharedData.GetLastWriteTime();
    				long l_ReadBeginTime = _SharedData.GetReadBeginTime();
    				// Example: last write at 1000 ms and read begin at 4000 ms gives a baseline of
    				// 4000, so with a 15000 delay the first ping goes at 19000 or later.
    				if (l_TheLastWriteTime < l_ReadBeginTime)
    					//to ensure that you don't ping before the call is finished
    					l_TheLastWriteTime = l_ReadBeginTime;

    				if ((l_currentTime - l_TheLastWriteTime) >= l_WaitingDelay)
    				{
    					_os.SendInternalData(packet,0);
    					// Checks interruption again after a ping, so an interrupt during the send
    					// ends the thread before it waits again.
    					if (Thread.interrupted()==true)
    					{
    						return;
    					}


    				}
    				else
    				{
    					// Example: at 10000 ms with baseline 4000 and delay 15000, the thread
    					// waits 9000 ms.
    					_SharedData.ThreadPauseWait(l_WaitingDelay-
    							(l_currentTime - l_TheLastWriteTime));
    				}

    			}
    			else
    			{

    				//something to read

    				_nbRead++;
    				// The header is read before its chunk on every pass; the counter above counts
    				// these passes.
    				_is.getNextHeader();
    				_is.getNextChunk();
  				}
    		}
    	}
    	catch (IOException e)
    	{
        	try
        	{
        		// Failures here are ignored so that broken-pipe handling still runs.
        		_is.pushLastChunk();
        	}
       		catch (Exception e3)
       		{
         	}
        	// OnBrokenPipe is called only when the request holds a "CTX" object; otherwise the
        	// original exception is logged with time, thread id, processor name and session id.
        	if (null!=_SidlHttpRequest.getDTMObjectInTable("CTX"))
       		{
           	try
           	{
           		_theStreamProc.OnBrokenPipe(_SidlHttpRequest);
           	}
        	    catch (Exception e2)
        	    {
        	    	Date dt = new Date();
        	    	java.io.StringWriter writer = new java.io.StringWriter();
        	    	e2.printStackTrace(new java.io.PrintWriter(writer));
        	    	System.out.println(_DateFormat.format(dt) + 
        	    		" OnBrokenPipe ThrId["+Thread.currentThread().getId()+"]Processor[" 
        	    		+ _SharedData.GetProcessorName()
        	    		+ "]SessionId[" + _SharedData.GetSessionId() +"]"
        	    		+ " Exception:" + writer.toString());
         	    }
        	}
        	else
        	{
        		Date dt = new Date();
        		java.io.StringWriter writer = new java.io.StringWriter();
        	    e.printStackTrace(new java.io.PrintWriter(writer));
        		System.out.println(_DateFormat.format(dt) + 
        				" OnBrokenPipe ThrId["+Thread.currentThread().getId()+"]Processor[" 
        		+ _SharedData.GetProcessorName()
        		+ "]SessionId[" + _SharedData.GetSessionId() +"]"
        		+ " Exception:" + writer.toString());
			}
		}
   		catch (Exception e)
   		{
   			if (e != null)
   			{
   				// An exception whose message is "sleep interrupted" ends the thread without
   				// logging.
   				if ("sleep interrupted".equals(e.getMessage()))
   				{
   					//do nothing
   				}
   				else
   				{
   					Date dt = new Date();
		  			java.io.StringWriter writer = new java.io.StringWriter();
   					e.printStackTrace(new java.io.PrintWriter(writer));
   					System.out.println(_DateFormat.format(dt) + 
   							" ThrId[" + Thread.currentThread().getId()+"]Processor[" 
   							+ _SharedData.GetProcessorName()
   							+ "]SessionId[" + _SharedData.GetSessionId() +"]"
   							+ " Exception:" + writer.toString());
   				}
   			}
   		}
   		finally
   		{
  			// Runs on every exit path, so the finished thread keeps no reference to the streams,
  			// shared data, request or processor.
  			_SidlHttpRequest=null;
   			_os=null;
   			_is=null;
   		    _SharedData=null;
   		 _theStreamProc=null;
   		}
	}
  private final SimpleDateFormat        _DateFormat           = new SimpleDateFormat("[yyyy.MM.dd HH:mm:ss:SS]");
	/////////////////////////////////////////////////////////////////////////////
	////////////////// Privates /////////////////////////////////////////////////
	private SidlChunkedOutputStream       _os;
	private SidlChunkedInputStream        _is;
	private SidlChunkedSharedData	      	_SharedData;
	private SidlHttpRequest								_SidlHttpRequest;
	private CATISidlStreamProcessor								_theStreamProc;
	private int																			_nbRead = 0;
}
