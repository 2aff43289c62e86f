/*
 * Reads from an in-memory byte array, with a position that open resets to zero. Open and close
 * must alternate or they throw. Close drops the array, so a later open succeeds but every read
 * after it throws STREAMNOTOPEN.
 */
package com.lanvebex.m1sidlserver.m1sidlservlet;

import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATSidlException;

import java.io.IOException;

final class SidlInputStreamBytes extends SidlInputStream
{
  private byte[] _buffer;
  private boolean _isOpen;
  private int _pos;


  public SidlInputStreamBytes (byte[] i_data)
  {
    _buffer = i_data;
    _isOpen = false;
  }   


  public void open () throws IOException
  {
    if(_isOpen)
        throw new CATSidlException("CATComSidlTubeException", "STREAMALREADYOPEN");
        
    _isOpen = true ;
    _pos = 0 ;
  }


  public void close () throws IOException
  {
    if(! _isOpen)
        throw new CATSidlException("CATComSidlTubeException", "STREAMNOTOPEN");
        
    _isOpen = false ;
    _buffer = null ;
  }
  
    /**
     * All or nothing: asking for more bytes than remain throws NOTENOUTHDATA and leaves the
     * position unchanged.
     */
    public void readFully (byte[] o_buffer, int i_offset, int i_length) throws IOException
  {
    if(! _isOpen)
        throw new CATSidlException("CATComSidlTubeException", "STREAMALREADYOPEN");
        
    if(_buffer==null)
        throw new CATSidlException("CATComSidlTubeException", "STREAMNOTOPEN");
        
    if(i_length > (_buffer.length - _pos))
        throw new CATSidlException("CATComSidlTubeException", "NOTENOUTHDATA");
        
    System.arraycopy (_buffer, _pos, o_buffer, i_offset, i_length);
    _pos += i_length ;
  }
  
  
  /**
   * Copies at most what remains and returns -1 when it can copy nothing. With 3 bytes left, a
   * request for 10 copies 3 and returns 3, the next call returns -1, and a request for 0 bytes
   * also returns -1.
   */
  public int read (byte[] o_buffer, int i_offset, int i_length) throws IOException
  {
    if(! _isOpen)
        throw new CATSidlException("CATComSidlTubeException", "STREAMALREADYOPEN");
        
    if(_buffer==null)
        throw new CATSidlException("CATComSidlTubeException", "STREAMNOTOPEN");
        
    int lLength = i_length;
    
    if (lLength > (_buffer.length - _pos))
        lLength = _buffer.length - _pos ;
        
    if (lLength <= 0)
        return -1 ;
    
    System.arraycopy (_buffer, _pos, o_buffer, i_offset, lLength);
    _pos += lLength ;
    
    return lLength ;
  }
  
  
  /**
   * Counts the bytes not yet read, so it falls to 0 once read or readFully has reached the end of
   * the array.
   */
  public int available () throws CATSidlException
  {
    if(!_isOpen)
        throw new CATSidlException("CATComSidlTubeException", "STREAMNOTOPEN");
        
    return (_buffer.length - _pos);
  }
  
}
