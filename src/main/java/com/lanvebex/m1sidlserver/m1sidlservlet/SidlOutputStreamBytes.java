/*
 * Collects written bytes in memory and hands them over only when the stream is closed, by storing
 * the array in the holder's value field.
 */
package com.lanvebex.m1sidlserver.m1sidlservlet;

import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATSidlException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class SidlOutputStreamBytes extends SidlOutputStream
{
  private boolean _isOpen;
  private SidlBytesHolder _dataH;
  private ByteArrayOutputStream _buffer;


  public SidlOutputStreamBytes(SidlBytesHolder i_data)
  {
    _dataH = i_data;
    _isOpen = false;
  }


  public void open () throws IOException
  {
    if(_isOpen)
        throw new CATSidlException("CATComSidlTubeException", "STREAMALREADYOPEN");

    _isOpen=true;
    // Each open starts an empty buffer. The holder keeps the previous result until the next close
    // replaces it.
    _buffer=new ByteArrayOutputStream();    
  }


  public void close () throws IOException
  {
    if(_isOpen==false)
        throw new CATSidlException("CATComSidlTubeException", "STREAMNOTOPEN");
    
    _dataH.value = _buffer.toByteArray();
    _isOpen = false ;
    _buffer = null;
  }


  /**
   * Writing before open or after close throws STREAMNOTOPEN.
   */
  public void write (byte[] i_data, int i_offset, int i_length) throws IOException
  {
    if(_isOpen==false)
        throw new CATSidlException("CATComSidlTubeException", "STREAMNOTOPEN");
    
    _buffer.write (i_data, i_offset, i_length);
  }

}
