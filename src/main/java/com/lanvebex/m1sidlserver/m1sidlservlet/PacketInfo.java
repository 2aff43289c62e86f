/*
 * Holds one packet of stream data together with its compression flag, its uncompressed size and
 * whether it is the last packet to read. One constructor copies an outgoing ByteArrayOutputStream
 * into a buffer of its own and leaves the input array null. The other keeps a received byte array
 * by reference and leaves the output buffer null. Callers must therefore use the getter that
 * matches the constructor that built the packet.
 */
package com.lanvebex.m1sidlserver.m1sidlservlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

class PacketInfo
{

 private boolean             _IsCompressed;
 private boolean             _IsLastPacketToRead;
 private int                 _SizeUncompressed;
 private ByteArrayOutputStream  _TheOutputStream;
 private byte[]                 _TheInputStream;
 private final SimpleDateFormat  _DateFormat = new SimpleDateFormat("[yyyy.MM.dd HH:mm:ss:SS]");

 public PacketInfo(ByteArrayOutputStream pOutputStream, boolean pIsCompressed, int pSizeUncompressed)
 {
        // Copying into a fresh buffer keeps later writes to the caller's stream out of this
        // packet. A failed copy is only logged, so the packet is still built.
        _TheOutputStream = new ByteArrayOutputStream();
        try {
                pOutputStream.writeTo(_TheOutputStream);
              }
              catch (IOException e)
              {
	       Date todayDate = new java.util.Date();
               StringWriter exceptionWriter = new StringWriter();
               e.printStackTrace(new PrintWriter(exceptionWriter));
	       System.out.println(_DateFormat.format(todayDate)+
			" ThrId["+Thread.currentThread().getId()+
       			 "] Exception:"+exceptionWriter.toString());
              }

	_IsCompressed = pIsCompressed;
	_SizeUncompressed = pSizeUncompressed;
	// A packet built for output is never marked as the last one to read.
	_IsLastPacketToRead = false;
        _TheInputStream=null;
  }

 public PacketInfo(byte[] pInputStream, boolean pIsCompressed, int pSizeUncompressed,boolean pIsLastPacketToRead)
 {
	_TheInputStream   = pInputStream;
	_IsCompressed         = pIsCompressed;
	_SizeUncompressed      = pSizeUncompressed;
	_IsLastPacketToRead   = pIsLastPacketToRead;
        _TheOutputStream=null;
  }

	public ByteArrayOutputStream GetOutputStream() {return _TheOutputStream;}
	public byte[]                GetInputStream() {return _TheInputStream;}
	public boolean GetIsCompressed() {return _IsCompressed;}
	public int  GetSizeUncompressed() {return _SizeUncompressed;}
	public boolean IsLastPacketToRead() {return _IsLastPacketToRead;}
}
