/*
 * Reads bytes from a SidlTabPacket through its GetBytes, and counts what remains as GetLength
 * minus GetPos. The stream must be opened before reading; opening twice, or closing when not open,
 * throws. Every failure throws CATSidlException with the same catalog and message id and writes a
 * trace line. A null packet marks the stream invalidated; after that open, read, readFully and
 * close all throw and available returns 0.
 */
package com.lanvebex.m1sidlserver.m1sidlservlet;

import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATSidlException;

import java.io.IOException;

final class SidlInputStreamPacket extends SidlInputStream
{
  private static final String _msgCatalog = "CATComSidlError";
  private static final String _msgId = "CATComSidl_151006";
  /**
   * Set only when the packet is found to be null and never cleared, so an invalidated stream stays
   * unusable.
   */
  private boolean _invalidated;
  private boolean _open;
  private SidlTabPacket _tabPacket;
  
  public SidlInputStreamPacket(SidlTabPacket iTabPacket)
  {
    _tabPacket=iTabPacket;
  }
  
  /**
   * Checks run in this order: invalidated, then null packet, then already open. A null packet
   * found here sets the invalidated flag, so later calls fail on that flag alone.
   */
  public void open() throws IOException
  {
    if(_invalidated==true)
    {
      SidlTrace.traceText("CATComSidlInputStreamPacket BeginStream: Invalidated stream");
      throw new CATSidlException(_msgCatalog,_msgId);
    }
        
    if(_tabPacket==null)
    {
      _invalidated=true;
      SidlTrace.traceText("CATComSidlInputStreamPacket BeginStream: input CATComSidlTabPacket null");
      throw new CATSidlException(_msgCatalog,_msgId);
    }
    
    if(_open==true)
    {
      SidlTrace.traceText("CATComSidlInputStreamPacket BeginStream: stream already opened");
      throw new CATSidlException(_msgCatalog,_msgId);
    }

    _open=true;
  }

  /**
   * Returns 0 instead of throwing when the stream is not open or is invalidated.
   */
  public int available() throws IOException
  {
    if(_open==false)
      return 0;

    if(_invalidated==true)
      return 0;
    
    int lBinLen;
    
    if(_tabPacket==null)
    {
      _invalidated=true;
      SidlTrace.traceText("CATComSidlInputStreamPacket GetAvailableBytes: input CATComSidlTabPacket null");
      throw new CATSidlException(_msgCatalog,_msgId);
    }

    lBinLen=_tabPacket.GetLength()-_tabPacket.GetPos();    
    
    return lBinLen;
  }

  /**
   * Copies exactly i_length bytes or throws. With 10 bytes left, asking for 12 throws before the
   * packet is touched.
   */
  public void readFully(byte[] o_buffer, int i_offset, int i_length) throws IOException
  {

   if(_invalidated==true)
    {
      SidlTrace.traceText("CATComSidlInputStreamPacket ReadBinary: Invalidated stream");
      throw new CATSidlException(_msgCatalog,_msgId);
    }
        
    if(_open==false)
    {
      SidlTrace.traceText("CATComSidlInputStreamPacket ReadBinary: stream not opened");
      throw new CATSidlException(_msgCatalog,_msgId);
    }
        
    if(o_buffer==null)
    {
      SidlTrace.traceText("CATComSidlInputStreamPacket ReadBinary: null buffer");
      throw new CATSidlException(_msgCatalog,_msgId);
    }
    
    if(i_length>available())        
    {
      SidlTrace.traceText("CATComSidlInputStreamPacket ReadBinary: buffer too large");
      throw new CATSidlException(_msgCatalog,_msgId);
    }

    if(_tabPacket==null)
    {
      _invalidated=true;
      SidlTrace.traceText("CATComSidlInputStreamPacket ReadBinary: input CATComSidlTabPacket null");
      throw new CATSidlException(_msgCatalog,_msgId);
    }
    
    _tabPacket.GetBytes(o_buffer,i_offset,i_length);
  }

  /**
   * Clamps the request to what remains. With 5 bytes left, asking for 8 returns 5, and the next
   * call returns -1; a request for 0 bytes also returns -1.
   */
  public int read(byte[] o_buffer, int i_offset, int i_length) throws IOException
  {
   
   if(_invalidated==true)
    {
      SidlTrace.traceText("CATComSidlInputStreamPacket ReadBinary: Invalidated stream");
      throw new CATSidlException(_msgCatalog,_msgId);
    }
        
    if(_open==false)
    {
      SidlTrace.traceText("CATComSidlInputStreamPacket ReadBinary: stream not opened");
      throw new CATSidlException(_msgCatalog,_msgId);
    }
  
    if(o_buffer==null)
    {
      SidlTrace.traceText("CATComSidlInputStreamPacket ReadBinary: null buffer");
      throw new CATSidlException(_msgCatalog,_msgId);
    }
    
    int lLength=i_length;
    if(lLength>available())
        lLength=available();
        
    if(lLength<=0)
        return -1;
    
    if(_tabPacket==null)
    {
      _invalidated=true;
      SidlTrace.traceText("CATComSidlInputStreamPacket ReadBinary: input CATComSidlTabPacket null");
      throw new CATSidlException(_msgCatalog,_msgId);
    }
    
    _tabPacket.GetBytes(o_buffer,i_offset,lLength);
    
    return lLength;
  }
  
  /**
   * Keeps the packet, so the stream can be opened again, because open only checks the flags.
   */
  public void close() throws IOException
  {
    if(_invalidated==true)
    {
      SidlTrace.traceText("CATComSidlInputStreamPacket EndStream: Invalidated stream");
      throw new CATSidlException(_msgCatalog,_msgId);
    }
        
    if(_open==false)
    {
      SidlTrace.traceText("CATComSidlInputStreamPacket EndStream: stream not opened");
      throw new CATSidlException(_msgCatalog,_msgId);
    }
        
    _open=false;
  }
  
}
