package com.lanvebex.m1sidlserver.m1sidlservlet;

import com.lanvebex.m1sidlserver.m1sidlservlet.itf.IRequestRunner;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Keeps a chunked connection alive while a request is processed, using the streams and state held
 * in SidlChunkedSharedData. Until writing is finished, it reads the next incoming header and
 * chunk. Once reading is finished, it instead sends any queued output packets, plus a keep-alive
 * packet whenever nothing has been written for the timer period. Errors cancel the request runner
 * when one is given; otherwise they are logged with the processor name and session id. The finally
 * block drops the stream and shared-data references.
 */
public final class i3DXSidlChunkedPingThread implements java.lang.Runnable
{
	long minPrime;
	private SidlChunkedOutputStream _os;
	private SidlChunkedInputStream _is;
	private SidlChunkedSharedData _SharedData;
	private IRequestRunner _Requestrunner;
	private final SimpleDateFormat _DateFormat = new SimpleDateFormat("[yyyy.MM.dd HH:mm:ss:SS]");
	private int _nbRead = 0;

	public i3DXSidlChunkedPingThread(long minPrime, SidlChunkedSharedData in_SharedData) 
	{
		this.minPrime = minPrime;
		_os = in_SharedData._os;
		_is = in_SharedData._is;
		_SharedData = in_SharedData;
		_Requestrunner = null;
		_nbRead = 0;
	}

	public i3DXSidlChunkedPingThread(long minPrime, SidlChunkedSharedData in_SharedData,IRequestRunner in_Requestrunner) 
	{
		this.minPrime = minPrime;
		_os = in_SharedData._os;
		_is = in_SharedData._is;
		_SharedData = in_SharedData;
		_Requestrunner = in_Requestrunner;
		_nbRead = 0;
	}

	public void run()
	{
		// Length passed with buf on every keep-alive send.
		final int CHUNKED_ANSWER_HEADER_SIZE = 0;
		byte[] buf = new byte[1];
		long timer = _SharedData.GetPingThreadTimer();
		// The period is in milliseconds, since it is compared with currentTimeMillis differences;
		// any shorter setting is raised to 15000.
		if (timer<15000) timer = 15000;

		try
		{
			//	A first packet must be returned
			if (!_SharedData.GetCATComSidlNoPreAnswer())
			_os.SendInternalData(buf, CHUNKED_ANSWER_HEADER_SIZE);

			while(!_SharedData.IsWriteFinished())
			{
				// We stop if we are asked
				if (Thread.interrupted())
					return;
				if (_SharedData.IsReadFinished())
				{
					// Flush any packets still queued
					int noElem = 0;
					// The queue count is read under the _SafeIncNbElemQueue lock.
					synchronized(_os._SafeIncNbElemQueue)
					{
						noElem = _os._NbElemInQueue;
					}
					if (noElem > 0)
						_os.SendInternalDataPacketList();
					long currentTime = System.currentTimeMillis();
					long lastOutTime = _SharedData.GetLastWriteTime();
					long lastInTime = _SharedData.GetReadBeginTime();
					// Idle time counts from the later of the last write and the start of the last
					// read. For example, timer 15000, last write at 1000, read began at 4000, now
					// 10000: elapsed is 6000, so the thread waits 9000.
					if (lastOutTime < lastInTime)
						lastOutTime = lastInTime;// No use to send something before the last receive read
					long elapsedTime = currentTime-lastOutTime;

					if (elapsedTime >= timer)
					{
						_os.SendInternalData(buf, CHUNKED_ANSWER_HEADER_SIZE );
						if (Thread.interrupted())
							return;
					}
					else
					{
						_SharedData.ThreadPauseWait(timer-elapsedTime);
					}
				}
				else
				{
					_nbRead++;
					// While reading is unfinished, this thread pulls one header and one chunk per
					// pass.
					_is.getNextHeader();
					_is.getNextChunk();
				}
			}
		}
		catch(IOException ex)
		{
			try
			{
				// A last chunk is pushed to the input stream first, and any failure here is
				// ignored.
				_is.pushLastChunk();
			}
			catch(Exception in_Exception){} //Not important
			
			// With a runner, a broken pipe leads to cancel, and it is logged only if cancel itself
			// throws.
			if (_Requestrunner != null)
			
			{
				try
				{
					_Requestrunner.cancel();
				}
				catch(Exception in_Exception)
				{
					Date ld = new Date();
					StringWriter writer = new StringWriter();
					in_Exception.printStackTrace(new PrintWriter(writer));					
					System.out.println(_DateFormat.format(ld) + " OnBrokenPipe ThrId["+Thread.currentThread().getId() + "]Processor["+_SharedData.GetProcessorName()+"]SessionId[" + _SharedData.GetSessionId()+ "]" + " Exception:" + writer.toString());	
					return;
				}
				return;
			}			
			Date ld = new Date();
			StringWriter writer = new StringWriter();
			ex.printStackTrace(new PrintWriter(writer));					
			System.out.println(_DateFormat.format(ld) + " OnBrokenPipe ThrId["+Thread.currentThread().getId() + "]Processor["+_SharedData.GetProcessorName()+"]SessionId[" + _SharedData.GetSessionId()+ "]" + " Exception:" + writer.toString());	
		}
		catch (Exception e)
		{
			if (e==null)
				return;
			if (_Requestrunner != null)
			
			{
				try
				{
					_Requestrunner.cancel();
					return;
				}
				catch(Exception in_Exception)
				{
					Date ld = new Date();
					StringWriter writer = new StringWriter();
					in_Exception.printStackTrace(new PrintWriter(writer));					
					System.out.println(_DateFormat.format(ld) + " OnBrokenPipe ThrId["+Thread.currentThread().getId() + "]Processor["+_SharedData.GetProcessorName()+"]SessionId[" + _SharedData.GetSessionId()+ "]" + " Exception:" + writer.toString());	
					return;
				}
			}
				
			//The retry thread can be stopped if there is a problem in the main thread
			if (! "sleep interrupted".equals(e.getMessage()))
			{
				Date ld = new Date();
				StringWriter writer = new StringWriter();
				e.printStackTrace(new PrintWriter(writer));					
				System.out.println(_DateFormat.format(ld) + " ThrId["+Thread.currentThread().getId() + "]Processor["+_SharedData.GetProcessorName()+"]SessionId[" + _SharedData.GetSessionId()+ "]" + " Exception:" + writer.toString());	
			}
			else
			{
				return;
			}
		}
		finally
		{
			// Clearing these references means the ended thread no longer holds the shared streams
			// and state.
			_os=null;
			_is=null;
			_SharedData = null;
		}
	}
}
