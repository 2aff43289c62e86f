package com.lanvebex.m1sidlserver.m1sidlservlet;

import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATISidlOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Buffers written bytes in memory and sends them as packets. Each packet is two big-endian ints
 * (header length, payload length), then a header, then the payload. With a server URL the packets
 * go out in one chunked HTTP POST; without one they go to the stream given to the constructor.
 */
public final class 
		SidlChunkedOutputStreamBridge 
    implements 
    	CATISidlOutputStream
{
	/**
	 * Constructor to use with the HTTP streams<br>
	 * Server URL is the URL of this server for the HTTP ("http://&lt;host&gt;:&lt;port&gt;/ccitcp" for the CCITCP SERVLET)
	 * @param argHttpOutput The http output stream
	 * @param argMaxPacketSize An upper bound for the packet size sent
	 * @param argCompressionTrigger The maximum packet size for which packets are compressed
	 * @param argServletUrl The url to the servlet (child of the context path)
	 */
    public 
    	SidlChunkedOutputStreamBridge	
    		(OutputStream argHttpOutput
    				,int argMaxPacketSize
    				,int argCompressionTrigger
    				,URL argServletUrl
    				)
    {
    	_maxPacketSize			= argMaxPacketSize;
        _compressionTrigger = argCompressionTrigger;
        _httpOutput					= argHttpOutput;
        _ServerUrl					= argServletUrl;
    }
    /**
     * Constructor to use with the HTTP streams<br>
     * Or with local loop back streams. Client URL is null and no connection open are made
     * @param argHttpOutput The http output stream
     * @param argMaxPacketSize An upper bound for the packet size sent
     * @param argCompressionTrigger The maximum packet size for which packets are compressed
     * @param argServerUrl  Server URL is the URL of this server for the HTTP ("http://&lt;host&gt;:&lt;port&gt;/ccitcp" for the CCITCP SERVLET)
     */
    public 
    	SidlChunkedOutputStreamBridge	
    	(OutputStream argHttpOutput
    			,int argMaxPacketSize
    			,int argCompressionTrigger
    			 ,String argServerUrl
    			)
	{
		_maxPacketSize     = argMaxPacketSize;
		_compressionTrigger= argCompressionTrigger;
		_httpOutput        = argHttpOutput;
		try
		{
			// Appends the servlet command to the base URL. A malformed URL leaves _ServerUrl null,
			// so open() then writes to argHttpOutput with no connection.
			_ServerUrl=new URL(argServerUrl+"/SidlChunked?cmd=Sidl+Request");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

    public void 
    	setServerUrl(URL argServerUrl)
    {
    	URL l_Url = null;
    	try
    	{
    		// Rewrites the encoded space to '+' so the URL matches the form the String constructor
    		// builds. Any failure, including a null argument, leaves _ServerUrl null and disables
    		// the HTTP connection.
    		l_Url=new URL(argServerUrl.toString().replaceFirst("cmd=Sidl%20Request", "cmd=Sidl+Request"));
    	}
    	catch(Exception e){}
    	_ServerUrl = l_Url;
    }
    public URL  getServerUrl()
    {
    	return _ServerUrl;
    }

    public void setProcessorName(String theName){
            _StreamProc=theName;
    }
    public String getProcessorName(){
            return _StreamProc;
    }
    /**
     * Add a property to the HTTP connection open  (when the stream is used in an HTTP context)
     * @param argKey Property name
     * @param argValue Property value
     */
    public void
            addRequestProperty(String argKey, String argValue)
    {
            _extraHeaders.put(argKey, argValue);
    }
    public HttpURLConnection
            getConnection()
    {
            return _connection;
    }

    @Override
    public void open() throws IOException
    {

    	if (_ServerUrl != null)
    	{
    		try
    		{
    			if (SidlTrace.isTracing(2))
    				SidlTrace.traceText("SidlChunkedOutputStream.open(" + _ServerUrl.toString() + ")");
    			/******************************************/
    			/** Open the connection                   */
    			/******************************************/
    			// open the connection & direct the stream
    			_connection = (HttpURLConnection) _ServerUrl.openConnection();
    			_connection.setRequestMethod("POST");
    			_connection.setDoOutput(true);
    			/******************************************/
    			/** Set the different http headers        */
    			/******************************************/
    			_connection.setRequestProperty("Content-Type", "application/octetstream");
    			_connection.setRequestProperty("Accept", "*/*");
          _connection.setRequestProperty("User-Agent","CATIA HTTP CLIENT/v2.1-DS");
    			_connection.setInstanceFollowRedirects(true);
    			// Chunked mode sends the body without a known total length, in 8192-byte chunks.
    			// The connect timeout is 5 s and the read timeout 10 hours.
    			_connection.setChunkedStreamingMode(8192);
    			_connection.setConnectTimeout(5000);
    			_connection.setReadTimeout(36000000);
    			// Deliver also customized set of headers
    			for(Map.Entry<String,String> e : _extraHeaders.entrySet())
    				_connection.addRequestProperty(e.getKey(), e.getValue());
    			_connection.connect();
    			// From here on, the constructor's stream is replaced by the connection's stream.
    			_httpOutput = _connection.getOutputStream();
    		}
    		catch(IOException e)
    		{
    			throw e;
    		}
    		catch(Exception e)
    		{	
    			throw new 
    			IOException( "Unknown Exception",e);
    		}
    	}
    	// open() must run before any write. flush drops these buffers, so writing again after
    	// flush needs another open().
    	try
    	{
    		_headerCtrlOutputStream = new ByteArrayOutputStream();
    		_headerStream = new HeaderStream(_headerCtrlOutputStream );
    		_dataOutputStream = new DataOutputStream( _httpOutput );
    		_Bufout = new ByteArrayOutputStream(); 
    	}
    	catch(Exception e)
    	{	
    		throw new 
    		IOException( "Unknown Exception",e);
    	}
	}
	@Override
	public void close() throws IOException
    {
        // Only disconnects; buffered bytes are not sent, so flush must come first.
        if (_connection != null)
          _connection.disconnect();
        _connection		  = null;
	}
	public void flush() throws IOException
	{
		// The last packet carries the last-part flag; it is empty when write already sent every byte
		if (_Bufout != null)
		{
			_LastPart=true;
			// Compress data and send it
			try
			{
				SendData(_Bufout.toByteArray(), 0, _TotalSize);
			}
			catch(Exception e)
			{	
				throw new 
				IOException( "Unknown Exception",e);
			}
		}
		_Bufout.reset();
		_Bufout=null;
		_headerCtrlOutputStream=null;
		_headerStream=null;
		_dataOutputStream=null;
		_TotalSize = 0;
		_LastPart=false;
	}
	@Override
	public void write(byte[] argBuffer) throws IOException
	{
		write(argBuffer, 0, argBuffer.length);
	}
	@Override
	public void write(byte[] argBuffer, int argOffset, int argSize) throws IOException
	{
		try
		{
			_Bufout.write(argBuffer, argOffset, argSize);
			_TotalSize += argSize;
		}
		catch(Exception e)
		{	
			throw new 
			IOException( "Unknown Exception",e);
		}
		// A packet is sent only once the buffer exceeds the limit, so it can overshoot by up to
		// one write. For example, with a limit of 1000 and 900 buffered, a 200-byte write sends
		// 1100 bytes.
		if (_TotalSize > _maxPacketSize)
		{
			SendData(_Bufout.toByteArray(), 0, _TotalSize);
			_Bufout.reset();
			_TotalSize = 0;
		}
	}
	@Override
	public void writeDouble(double argValue) throws IOException
	{
		if (SidlTrace.isTracing(2))
			SidlTrace.traceText("SidlChunkedOutputStream.writeDouble(" + argValue + ")");
		long l_LongValue = Double.doubleToLongBits(argValue);
		// The low 32 bits of the IEEE 754 bits are written first, then the high 32 bits, each
		// through writeInt.
		writeInt((int) (l_LongValue & 0xFFFFFFFF));
		writeInt((int) ((l_LongValue >> 32) & 0xFFFFFFFF));
	}
  /**
   * Scratch buffer reused by every writeInt, so calls must not overlap across threads.
   */
  private byte[] tempIntBuff = new byte[4];
	@Override
	public void writeInt(int argValue) throws IOException
	{
		if (SidlTrace.isTracing(2))
			SidlTrace.traceText("SidlChunkedOutputStream.writeInt(" + argValue + ")");
		// Little-endian, unlike the big-endian length prefixes written through DataOutputStream:
		// writeInt(0x01020304) emits 04 03 02 01.
		tempIntBuff[0] = (byte) (argValue & 0x000000FF);
		tempIntBuff[1] = (byte) ((argValue & 0x0000FF00) >> 8);
		tempIntBuff[2] = (byte) ((argValue & 0x00FF0000) >> 16);
		tempIntBuff[3] = (byte) ((argValue & 0xFF000000) >> 24);
		write(tempIntBuff);
	}

  @Override
  public void writeString(String argStr) throws IOException
  {
    if (SidlTrace.isTracing(2))
      SidlTrace.traceText("SidlChunkedOutputStream.writeString(" + argStr + ")");
    // Null and empty strings both encode as length 0. The length counts UTF-8 bytes, not chars:
    // "é" gives 2.
    if (argStr == null || argStr.length() == 0)
    { 
      writeInt(0); 
    }
    else
    {
      byte[] l_Bytes = argStr.getBytes("UTF8");
      writeInt(l_Bytes.length);
      write(l_Bytes);
    }
  }

	private void 
		SendData(byte[] argBuffer, int argOffset, int argSize) 
			throws IOException
	{
		// The header buffer is reset so each packet carries only its own header. Pre-increment
		// makes the first packet number 1.
		_headerCtrlOutputStream.reset();
		_headerStream.open();
		_headerStream.writeInt(1); // Version
		_headerStream.writeInt(++_packetNumber);
		_headerStream.writeInt( 0 );    //no compression
		_headerStream.writeInt(argSize);
		_headerStream.writeInt(0);
	    _headerStream.writeString(_StreamProc);
	    // Flags word: 0x1000000 (last part) is set only on the packet flush sends, 0x2000000 asks
	    // for the ping thread and 0x4000000 for no pre-answer. The low 24 bits carry _maxPacketSize.
	    if(_LastPart)
	      _headerStream.writeInt( 0x1000000 | 0x2000000 | 0x4000000 | _maxPacketSize & 0xffffff );
	    else
	      _headerStream.writeInt( 0x2000000 | 0x4000000 | (_maxPacketSize & 0xffffff) );
	    _headerStream.writeInt(_compressionTrigger);
	    _headerStream.close();
	    if (SidlTrace.isTracing(0))
	    {
	    	StringBuffer l_Buf = new StringBuffer("SidlChunkedOutputStream compressDataAndSend isCompressed ");
	    	l_Buf.append(0);
	    	l_Buf.append(" size ");
	    	l_Buf.append(argSize);
	    	l_Buf.append(" compressedSize ");
	    	l_Buf.append(argBuffer.length);
	    	SidlTrace.traceText(l_Buf.toString());
	    }
	    try
	    {
	      // Order on the wire: header length, payload length, header bytes, payload. The output is
	      // flushed after every packet.
	      _dataOutputStream.writeInt(_headerCtrlOutputStream.size());
	      _dataOutputStream.writeInt(argBuffer.length);
	      _headerCtrlOutputStream.writeTo(_httpOutput);
	      _httpOutput.write(argBuffer, argOffset, argBuffer.length);
	      _httpOutput.flush();
	    }
	    catch(InterruptedIOException e)
	    {
	    	throw e;
	    }
	    catch(IOException e)
	    {
	    	throw e;
	    }
	    catch(Exception e)
	    {	
	    	throw new 
	    		IOException( "Unknown Exception",e);
	    }
	}
	  /////////////////////////////////////////////////////////////////////////////
	  ////////////////// Privates /////////////////////////////////////////////////
	  private int                               _maxPacketSize;
	  private int																						_compressionTrigger;
	  private int                               _packetNumber	= 0;
    private int																			 _TotalSize					  = 0;
	    private boolean																	_LastPart						= false;
	    private String																	 _StreamProc					= "CATComSidlStreamProcessor";
	  private final HashMap<String,String> 							_extraHeaders					= new LinkedHashMap<String,String>();
	    private DataOutputStream               				 _dataOutputStream;
	    private ByteArrayOutputStream														 _headerCtrlOutputStream;
	  private HeaderStream			                          _headerStream;
	  private ByteArrayOutputStream 															 _Bufout;
	  private OutputStream              																 _httpOutput;
	  private HttpURLConnection         _connection						= null;
	  private URL
	  	_ServerUrl = null;
}
