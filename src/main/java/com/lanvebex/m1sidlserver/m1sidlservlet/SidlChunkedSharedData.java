package com.lanvebex.m1sidlserver.m1sidlservlet;

import jakarta.servlet.http.HttpServletResponse;

import java.text.SimpleDateFormat;

/**
 * State shared by the threads serving one chunked exchange. The finish and ping flags are volatile
 * so that a change made by one thread is seen by the others without a lock.
 */
public class SidlChunkedSharedData
{
  private static final long serialVersionUID = 7623806715317590775L;

    // WORLD MUTEX TO PROTECT READING/WRITING COMPRESSION PROCESSES
  protected Object _WorldMutex;
   // PING MUTEX TO PROTECT READING/WRITING PING OF COMPRESSION
  protected Object _PingMutex;
   // RESPONSE TO WRITE
  protected HttpServletResponse _TheResponse;
   // UNAUTHENTICATED PROCESSOR
  protected boolean _IsUnAuthProcessor;
   // COMPRESS ASKED FROM CLIENT
  protected boolean _IsAnswerToCompress;
   // READ FINISHED
  protected volatile boolean _IsReadFinished;
   // CATCOMSIDL STATE - CHECKS POSSIBLE PREANSWER IN SERVLET CALL
  protected boolean _IsCATComSidlNoPreAnswer;
   // IMMEDIATE WRITE BY MAIN THREAD
  protected boolean _IsMainThreadCanWrite;
   // WRITE FINISHED
  protected volatile boolean _IsWriteFinished;
   // NEED PING THREAD INTO COMPRESS MODE
  protected volatile boolean _IsPingThreadOn;
   // MONITOR USED TO PAUSE / WAKE UP THE WAITING THREAD
  protected Object _ThreadPause;
   // IS LITTLE / BIG ENDIAN
  protected boolean _IsBigEndian;
   // READING BEGIN TIME MEASURE
  protected long _ReadBeginTime;
   // READING END TIME MEASURE
  protected long _ReadEndTime;
   // WRITING BEGIN TIME MEASURE
  protected long _WriteBeginTime;
   // WRITING END TIME MEASURE
  protected long _WriteEndTime;
   // LAST WRITING TIME (MAKE DIFFERENCE WITH LAST PING)
  protected long _LastWriteTime;
   // LAST PING THREAD TIME (MAKE DIFFERENCE WITH LAST WRITTEN PACKET)
  protected long _PingThreadTimer;
   // PROCESSOR NAME
  protected String _ProcessorName;
   // SESSION ID
  protected String _SessionId;
   // MAX RESPONSE SIZE
  protected int _maxResponsePacketSize;
  // OUTPUT AND TABPACKET HISTORY
  public SidlChunkedOutputStream _os;
   // INPUT AND TABPACKET HISTORY
  public SidlChunkedInputStream _is;
  
  // DATE FORMAT
  private final SimpleDateFormat _DateFormat;
  
  /**
   * The mutexes, the response and the streams stay null until a setter runs. All timestamps stay 0
   * until their setter runs. Compression of the answer is on by default.
   */
  public SidlChunkedSharedData()
  {
    _WorldMutex = null;
    _PingMutex = null;
    _TheResponse = null;
    _os = null;
    _is = null;
    _ReadBeginTime = 0;
    _ReadEndTime = 0;
    _WriteBeginTime = 0;
    _WriteEndTime = 0;
    _LastWriteTime = 0;
    _PingThreadTimer = 0;
    _IsUnAuthProcessor = false;
    _IsAnswerToCompress = true;
    _IsReadFinished = false;
    _IsWriteFinished = false;
    _IsPingThreadOn = false;
    _IsBigEndian = false;
    _IsCATComSidlNoPreAnswer = false;
    _IsMainThreadCanWrite = false;
    _ProcessorName = "";
    _SessionId = "";
    // The default cap is 1 << 20 = 1048576.
    _maxResponsePacketSize = (1 << 20);
    // Created here and never replaced, so ThreadPauseWait can always lock it.
    _ThreadPause = new Object();
    _DateFormat=new SimpleDateFormat("[yyyy.MM.dd HH:mm:ss:SS]");
  }

  public void SetSessionId(String sessionId)
  {
    _SessionId = sessionId;
  }
  public String GetSessionId()
  {
    return _SessionId;
  }

  public void SetProcessorName(String processorName)
  {
    _ProcessorName = processorName;
  }
  public String GetProcessorName()
  {
    return _ProcessorName;
  }

  public void MainThreadCanWrite(boolean iCanWrite)
  {
    _IsMainThreadCanWrite = iCanWrite;
  }
  public boolean IsMainThreadCanWrite()
  {
    return _IsMainThreadCanWrite;
  }

  /**
   * Returns on notify, on timeout, or spuriously, so callers must recheck the flag they wait for.
   * A time of 0 waits until notified; a negative time throws IllegalArgumentException.
   */
  public void ThreadPauseWait(long iWaitingTime) throws InterruptedException
  {
    synchronized(_ThreadPause)
    {
      _ThreadPause.wait(iWaitingTime);
    }
  }

  /**
   * Wakes at most one thread waiting in ThreadPauseWait. With no thread waiting, the signal is
   * lost.
   */
  public void ThreadNotify() throws InterruptedException
  {
    if(_ThreadPause != null)
    {
      synchronized(_ThreadPause)
      {
        _ThreadPause.notify();
	  }
    }
  }

  public boolean GetCATComSidlNoPreAnswer()
  {
    return _IsCATComSidlNoPreAnswer;
  }
  public void SetCATComSidlNoPreAnswer(boolean iSet)
  {
    _IsCATComSidlNoPreAnswer=iSet;
  }

  long GetPingThreadTimer()
  {
    return _PingThreadTimer;
  }
  void SetPingThreadTimer(long iTimer)
  {
    _PingThreadTimer=iTimer;
  }

  boolean IsBigEndian()
  {
    return _IsBigEndian;
  }
  public void SetBigEndian(boolean iBigEndian)
  {
    _IsBigEndian=iBigEndian;
  }

  public boolean IsPingThreadOn()
  {
    return _IsPingThreadOn;
  }

  public void SetPingThreadMode(boolean iOn)
  {
    _IsPingThreadOn=iOn;
  }

  public void SetResponse(HttpServletResponse iResponse)
  {
    _TheResponse=iResponse;
  }

  HttpServletResponse GetResponse()
  {
    return _TheResponse;
  }

  //MUTEX SETTERS/GETTERS
  public void SetCompressMutex(Object iMutex)
  {
    _WorldMutex = iMutex;
  }
  public Object GetCompressMutex()
  {
    return _WorldMutex;
  }

  public void SetPingMutex(Object iMutex)
  {
    _PingMutex = iMutex;
  }
  public Object GetPingMutex()
  {
    return _PingMutex;
  }

  public void SetUnAuthProcessor(boolean iSet)
  {
    _IsUnAuthProcessor=iSet;
  }
  public boolean IsUnAuthProcessor()
  {
    return _IsUnAuthProcessor;
  }


  public void SetCompressedAnswer(boolean iSet)
  {
    _IsAnswerToCompress=iSet;
  }
  public boolean IsCompressedAnswer()
  {
    return _IsAnswerToCompress;
  }

  /**
   * Signals a waiter only on the false-to-true transition, so repeated calls with true wake
   * nobody.
   */
  public void SetReadFinished(boolean iSet)
  {
    boolean wasReadFinished = _IsReadFinished;
    // Set before the notify, so a woken waiter sees it.
    _IsReadFinished = iSet;
    if(!wasReadFinished && iSet)
    {
      if(_ThreadPause != null)
      {
        try
        {
          ThreadNotify();
        }
        catch (InterruptedException lException)
        {
        }
      }
    }
  }
  public boolean IsReadFinished()
  {
    return _IsReadFinished;
  }

  public void SetWriteFinished(boolean iSet)
  {
    _IsWriteFinished = iSet;      
  }
  public boolean IsWriteFinished()
  {
    return _IsWriteFinished;
  }

  /**
   * Wall-clock milliseconds. Differences between these stamps can jump if the system clock is
   * changed.
   */
  public void SetReadBeginTime()
  {
    _ReadBeginTime=System.currentTimeMillis();
  }
  public long GetReadBeginTime()
  {
    return _ReadBeginTime;
  }

  public void SetReadEndTime()
  {
    _ReadEndTime=System.currentTimeMillis();
  }
  public long GetReadEndTime()
  {
    return _ReadEndTime;
  }
    
  public void SetWriteBeginTime()
  {
    _WriteBeginTime=System.currentTimeMillis();
  }
  public long GetWriteBeginTime()
  {
    return _WriteBeginTime;
  }

  public void SetWriteEndTime()
  {
    _WriteEndTime=System.currentTimeMillis();
  }
  public long GetWriteEndTime()
  {
    return _WriteEndTime;
  }

  public void SetLastWriteTime()
  {
    _LastWriteTime=System.currentTimeMillis();
  }
  public long GetLastWriteTime()
  {
    return _LastWriteTime;
  }

  /**
   * No range check is made; the value is stored as given.
   */
  public void SetResponsePacketSize( int iSize )
  {
    _maxResponsePacketSize = iSize;
  }

  public int GetResponsePacketSize()
  {
    return _maxResponsePacketSize;
  }
}
