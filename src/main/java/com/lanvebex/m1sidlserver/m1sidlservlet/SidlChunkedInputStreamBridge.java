/*
 * Rebuilds one continuous byte stream from the framed chunks an HTTP input stream delivers, and
 * decodes little-endian ints, doubles and UTF-8 strings from it. Each chunk starts with an 8-byte
 * prefix holding the big-endian header and body lengths. getNextChunk checks the header, then
 * loads the body into _data, inflating it when the header's flag is set. The read, readFully and
 * typed readers consume _data through _currentPos and call getNextChunk whenever _currentPos
 * reaches _dataSize, so callers never see chunk boundaries. One Inflater is reused for every chunk
 * and released by close.
 */
package com.lanvebex.m1sidlserver.m1sidlservlet;

import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATISidlInputStream;
import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATSidlException;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/** 
 * Reads the HTTPSIDL chunked input stream protocol. 
 */ 
public final class SidlChunkedInputStreamBridge 
    implements CATISidlInputStream
{
  /**
   * Only getNextChunk reads from this stream; every other reader works on the bytes already copied
   * into _data.
   */
  private InputStream _httpInput;
  /**
   * Holds the current chunk body after any decompression; bytes from _currentPos up to _dataSize
   * are still unread, and when the two are equal the next read fetches a new chunk.
   */
  private byte [] _data;
  private int _dataSize;
  private int _currentPos;
  private int _maxPacketSize;
  private int _compressionTrigger;
  private String _processor;
  
  /**
   * 8388608 is 8 * 1024 * 1024 bytes; it caps the header length, the body length and the
   * uncompressed length of a chunk before an array of that size is allocated, and being static it
   * applies to every instance at once.
   */
  public static int MAXCHUNCK_SECURITY_SZ = 8388608; /* 8 Mb */
  
  /**
   * Shared by all chunks of this stream; getNextChunk resets it after each chunk that inflates
   * completely, so the next compressed chunk starts a fresh zlib stream.
   */
  private Inflater _inflater = new Inflater(); 
  
    public String getProcessor() {
    	if ( SidlTrace.isTracing(1) ) {
    		SidlTrace.traceText("SidlChunkedInputStream.getProcessor() returns "+_processor);
    	}
    	return _processor;  
    }
  
    public int getCompressionTrigger() {
    	return _compressionTrigger;  
    }
    public int getMaxPacketSize() {
    	return _maxPacketSize;  
    }
  public SidlChunkedInputStreamBridge(InputStream httpIn) {
    _httpInput = httpIn;
  }
    private void readFully(InputStream input, byte[] bytes) 
    throws IOException {
      readFully(input, bytes, 0, bytes.length);
    }
  
    /**
     * Loops until exactly len bytes are stored at b[off..off+len), because one InputStream.read
     * may return fewer; end of stream before that raises EOFException, which read turns into an
     * end-of-data result.
     */
    private void readFully(InputStream input, byte []b, int off, int len) 
    throws IOException {
      if (len < 0)
	throw new IndexOutOfBoundsException();
      int n = 0;
      while (n < len) {
	try {
	  int count = input.read(b, off + n, len - n);
	  if (count < 0)
	    throw new EOFException();
	  n += count;
	} catch (InterruptedIOException x) {
		// An InterruptedIOException whose message is exactly "Read timed out" restarts the same
		// read with n unchanged, so a slow sender is waited on with no limit; any other one is
		// printed if it has a message, and it is rethrown.
		if ( x != null && x.getMessage() != null ) {
			/* a read timeout is retried */
			if ( x.getMessage().equals("Read timed out") ) {
				continue;
			}
			x.printStackTrace();
		}
	  throw x;
	}
      }
    }
  
    /**
     * Decodes a little-endian int from the header bytes, e.g. {0x18,0,0,0} gives 24; each shifted
     * byte is masked so its sign extension cannot spill into higher bits.
     */
    private final int readInt(InputStream input) 
    throws IOException {
      byte[] bytes = new byte[4];
      if (input.read(bytes) == -1)
        throw new EOFException();
      return ((bytes[0]  & 0xFF)      ) | 
             ((bytes[1]  << 8)  & 0xFF00) | 
             ((bytes[2]  << 16) & 0xFF0000) | 
             ((bytes[3]  << 24) & 0xFF000000);
    }
  
    private final String readString(InputStream input) 
    throws IOException {
      int len = readInt(input);
      byte[] bytes = new byte[len];
      readFully(input, bytes);
      return new String(bytes, "UTF8");
    }
  
    /**
     * Replaces _data outright and rewinds _currentPos, so callers invoke it only once the current
     * chunk is used up.
     */
    public void getNextChunk() 
    throws IOException {
      byte [] buff = new byte[8];
      readFully(_httpInput, buff); 
      // Unlike the header fields, the prefix lengths are big-endian: prefix bytes {0,0,0,24,
      // 0,0,4,0} give headerSize 24 and bodySize 1024.
      int headerSize = ((buff[3] & 0xFF)      ) | 
                 ((buff[2]  << 8)  & 0xFF00) | 
                 ((buff[1]  << 16) & 0xFF0000) | 
                 ((buff[0]  << 24) & 0xFF000000);
      int bodySize = ((buff[7]  & 0xFF)      ) | 
                 ((buff[6]  << 8)  & 0xFF00) | 
                 ((buff[5]  << 16) & 0xFF0000) | 
                 ((buff[4]  << 24) & 0xFF000000);

      StringBuffer errStr;
      InputStream in = null;

      /* check for strange sizes */
      if (headerSize <= 0 || bodySize < 0) {
    	  throw new IOException("Invalid SIDL Size");
      }
      /* 
       * Check against MAXCHUNCK_SECURITY_SZ 
       */
      else if (headerSize > MAXCHUNCK_SECURITY_SZ || bodySize > MAXCHUNCK_SECURITY_SZ) {
    	errStr = new StringBuffer("SIDL Server ERROR: received chunk of size ");
    	errStr.append( headerSize>MAXCHUNCK_SECURITY_SZ ? headerSize : bodySize );
    	errStr.append(" which is more than the 'security maximum chunk size' ");
    	errStr.append(MAXCHUNCK_SECURITY_SZ);
    	throw new IOException(errStr.toString());  
      }
      
      /* OK, seems valid */
      buff = new byte[headerSize];
      readFully(_httpInput, buff); 
      in = new ByteArrayInputStream(buff);
      // Header fields in order: version (at least 1), chunk id, a compression flag where any
      // non-zero value means compressed, and the uncompressed body size.
      int version = readInt(in);
      if ( version < 1 ) {
    	  throw new IOException("invalid version");
      }
      int id = readInt(in);
      boolean compressedData = readInt(in) != 0;
      int size = readInt(in);
      
      // A negative id marks an error chunk: the header bytes after the first 20 go to
      // CATSidlException.unstream and the resulting exception is thrown to the caller.
      if( id < 0 ) {
        /* this is an error */
        byte[] errorBuffer = new byte[headerSize];
        System.arraycopy(buff, 20, errorBuffer, 0, buff.length-20);
        throw CATSidlException.unstream(errorBuffer);
        /*
         *   we have nothing else to do here. CATSidlException causes
         * the bridge to consider that start() has failed, and so the SIDL client
         * must invoke close() next. We will clean up there.
         */
      }
      // An empty body leaves _data, _currentPos and _dataSize untouched; read and readFully call
      // here only when the chunk is used up, so they simply call again and move on to the
      // following chunk.
      if( bodySize == 0 )
        return ;
      
      in = null;
      buff = null;
            
    // If the chunk is flagged as compressed, decompress the stream
      if( compressedData ) {
            // For a compressed chunk, size is the inflated length and bodySize the compressed one,
            // so size gets its own range checks before _data is sized from it.
            if (size < 0) {
              throw new IOException("Invalid SIDL Size");
            }
            if (size > MAXCHUNCK_SECURITY_SZ) {
              errStr = new StringBuffer("SIDL Server ERROR: received chunk of uncompressed size ");
              errStr.append(size);
              errStr.append(" which is more than the 'security maximum chunk size' ");
              errStr.append(MAXCHUNCK_SECURITY_SZ);
              throw new IOException(errStr.toString());
            }
            buff = new byte[bodySize];
            readFully(_httpInput, buff); 
            // _data gets exactly the declared length, so inflate can fill no more than that;
            // finished() stays false if the deflate stream does not end within that room or the
            // compressed bytes stop early, e.g. a header claiming 1000 bytes for a body that
            // inflates to 1200, and the chunk is then rejected.
            _data = new byte[size];
            _inflater.setInput(buff);
            try {
              _inflater.inflate(_data);
            } catch(DataFormatException e) {
              throw new IOException("zip error "+e.getMessage()); 
            }
            if (!_inflater.finished()) {
              throw new IOException("zip error : missing data"); 
            }
            _inflater.reset();
            _currentPos = 0;
            _dataSize = size;
            buff = null;
      }
      else {
        /*
         * Uncompressed data is read directly into _data
         */
        _data = new byte[bodySize];
        readFully(_httpInput, _data); 
        _currentPos = 0;
        _dataSize = bodySize;
      }
    } 
    

  @Override
  public void open()
    throws CATSidlException
  {
    /* nothing to do */
  }
  
  @Override
  public void close()
    throws CATSidlException {
    // Frees the inflater's native resources, so compressed chunks cannot be read after close.
    _inflater.end();
  }

  /** @deprecated */
  @Override
  @Deprecated
  public int available()
    throws CATSidlException
  {
    // Always reports 0 whatever remains in _data; callers learn of remaining data only by reading.
    return 0;
  }
  
  @Override
  public double readDouble()
    throws java.io.IOException
  {
    // The low 32 bits come first, then the high 32 bits, matching the little-endian int order; the
    // first int is masked with 0xFFFFFFFFL so a negative low word cannot set high bits, and Java's
    // left-to-right evaluation fixes which readInt runs first.
    double answer = Double.longBitsToDouble(
               (readInt() & 0xFFFFFFFFL)       |
		           ((long)readInt() << 32) & 0xFFFFFFFF00000000L
	       );

    if ( SidlTrace.isTracing(2) ) {
	SidlTrace.traceText("SidlChunkedInputStream.readDouble() returns "+answer);
    }
    return answer;
  }
  
  @Override
  public int readInt()
    throws java.io.IOException
  {
    int i;
    byte []bytes = new byte[4];
    // Going through readFully rebuilds an int split across two chunks; bytes {0x10,0,0,0} yield 16
    // and {0xFF,0xFF,0xFF,0xFF} yield -1.
    readFully(bytes);
    i =
      ((bytes[0]  & 0xFF)     ) |
      ((bytes[1]  << 8)  & 0xFF00)    |
      
      ((bytes[2]  << 16) & 0xFF0000)  |
      ((bytes[3]  << 24) & 0xFF000000);
    if ( SidlTrace.isTracing(2) ) {
	SidlTrace.traceText("SidlChunkedInputStream.readInt() returns "+i);
    }
    return i;
  }

    
  @Override
  public String readString()
    throws java.io.IOException
  {
    String str;
    byte[] bytes = null;
    int length = readInt();
    // Length -1 means null and 0 the empty string; anything below -1 or above
    // SidlChunkedInputStream.MAXSTR_SECURITY_SZ is rejected before the byte array is allocated.
    if ( length < -1 || length > SidlChunkedInputStream.MAXSTR_SECURITY_SZ ) { throw new IOException("Invalid SIDL"); }

    /* null String (see CORBA walk over) is represented by a length of -1 */
    if ( length == -1 ){
	/* null String */
	str = null;
    } else if( length == 0 ) {
      /* empty String */
      str = "";
    } else {
      bytes = new byte[length];
      readFully(bytes);
      str = new String(bytes, "UTF8");
    }
    if( SidlTrace.isTracing(2) ) {
      SidlTrace.traceText("SidlChunkedInputStream.readString() returns "+str);
    }  
    return str;
  }
    
  @Override
  public int read(byte [] bytes)
    throws java.io.IOException 
    {
      return read(bytes, 0, bytes.length);
    }
      
   @Override
   public int read(byte [] bytes, int off, int len)
     throws java.io.IOException 
   {
     // Returns only after len bytes unless the stream ends: it then returns the bytes copied so
     // far, or -1 if the end came before the first byte.
     int length = len;
     int answer = 0;
     while(length >0){
       if ( _currentPos == _dataSize ) {
         try {
           getNextChunk();
         } catch(EOFException ex) {
    	   if( SidlTrace.isTracing(3) ) {
    	     SidlTrace.traceText("SidlChunkedInputStream.read reached EOF");
    	   }
           return ( answer==0 ) ? -1 : answer;
         } catch(CATSidlException ex) {
      	   // A CATSidlException carries an error chunk sent by the peer and passes through
      	   // unchanged; any other failure is printed and rewrapped as an IOException with its
      	   // message.
      	   throw ex; /* it has an internal meaning, let it be propagated ! */
         } catch(Throwable ex) {
             ex.printStackTrace();
             StringBuffer errorStr = new StringBuffer("SIDL Server ERROR: received an unexpected EXCEPTION : ");
             errorStr.append(ex.getMessage());
             throw new IOException(errorStr.toString());
         }  
       }
         
       // dif is the unread part of the chunk capped at what is still wanted; right after an empty
       // chunk it is 0 and the loop asks for another chunk.
       int dif = _dataSize - _currentPos;
       if ( dif > length ) {
         dif = length;     
       }
       if ( dif > 0 ) {
         System.arraycopy(_data, _currentPos, bytes, off+answer, dif);
         _currentPos+=dif;
         answer += dif;
         length -= dif;
       }
     }
     return answer;
   }
         
   @Override
   public void readFully(byte [] bytes)
     throws java.io.IOException
   {
    readFully(bytes, 0, bytes.length);
   }

   @Override
   public void readFully(byte [] bytes, int off, int len)
     throws java.io.IOException
   {
     // Same copy loop as read, but every exception from getNextChunk, EOFException included,
     // propagates unchanged, so a normal return means all len bytes were stored.
     int length = len;
     int answer = 0;
     while(length >0){
       int dif;
       if ( _currentPos  >= _dataSize ) {
         getNextChunk();
       }  
          
       dif = _dataSize - _currentPos;
       if ( dif > length ) {
         dif = length;     
       }
       if( dif > 0 ) {
         System.arraycopy(_data, _currentPos, bytes, off+answer, dif);
         _currentPos+=dif;
         answer += dif;
         length -= dif;
       }
     }
   }
         
}
