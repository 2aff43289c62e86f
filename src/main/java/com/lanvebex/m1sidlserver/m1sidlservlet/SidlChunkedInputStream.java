/*
 * Reads a SIDL request from an HTTP input stream as a series of chunks. Each chunk starts with an
 * 8-byte length prefix and a header that sets compression, the processor name, the packet size and
 * mode flags. getNextHeader and getNextChunk read one chunk and queue it as a PacketInfo. read and
 * readFully take packets from that queue, inflate compressed ones into _data and copy bytes out,
 * fetching another chunk whenever _currentPos reaches _dataSize. readInt, readDouble and
 * readString are built on readFully and decode with the byte order held in SidlChunkedSharedData,
 * which also receives the end-of-read state, the ping settings and the response packet size.
 */
package com.lanvebex.m1sidlserver.m1sidlservlet;

import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATISidlInputStream;
import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATSidlException;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public final
class SidlChunkedInputStream implements CATISidlInputStream
{

   /**
    * The stream starts out expecting a SIDL header and holds no data, since _currentPos and
    * _dataSize are both 0. The first read therefore fetches a chunk.
    */
   public
   SidlChunkedInputStream(InputStream in,SidlChunkedSharedData pSharedData)
   {
       _httpInput = in;
       _SharedData=pSharedData;
       _dataSize = _currentPos = 0;
       _maxPacketSize = _compressionTrigger = 0;
       _processor = "";
       _inflater = new Inflater();
       _HasSIDLHeader=true;
       _isCompressed = false;
       _IsReadFinished=new AtomicBoolean(false);
       _IsLastPacketReaded = false;
       _tmpdataSize = _tmpdataLength = 0;
       // The queue is created with no set capacity, so offer in getNextChunk does not block and
       // take in read waits until a packet arrives.
       _QueuePacketList = new LinkedBlockingQueue();
   }

   @Override
   public void open() throws CATSidlException
   {
   }

   @Override
   public void close() throws CATSidlException
   {
   }

   /**
    * Reports the count of the raw HTTP input, not the bytes left in _data or in queued packets.
    */
   @Override
   @Deprecated
   public int available() throws CATSidlException
   {
       try
       {
           return _httpInput.available();
       }
       catch(IOException e)
       {
	                // Logging is skipped when the shared data reports IsUnAuthProcessor, but the
	                // exception is thrown either way.
	                if ( false == _SharedData.IsUnAuthProcessor() )
                        {
                         Date todayDate = new java.util.Date();
                         StringWriter exceptionWriter = new StringWriter();
                         e.printStackTrace(new PrintWriter(exceptionWriter));
                         System.out.println(_DateFormat.format(todayDate)+
                         " ThrId["+Thread.currentThread().getId()+
                         		    "]Processor["+
                                                    _SharedData.GetProcessorName()+
                                                    "]SessionId["+
                                                    _SharedData.GetSessionId()+
                				    "] Exception:"+exceptionWriter.toString());
                        }
               throw new CATSidlException(e,"available","error");
       }
   }

   /**
    * Builds the 64-bit pattern from two ints read in stream order: big-endian takes the first int
    * as the high word, otherwise the second. For example, big-endian ints 0x3FF00000 then 0 give
    * 0x3FF0000000000000, which is 1.0.
    */
   @Override
   public double readDouble() throws IOException
   {
     double value = 0;
     long valueL = 0, v1L = 0, v2L = 0;
     v1L = readInt();
     v2L = readInt();
     boolean bbe = _SharedData.IsBigEndian();
     if (bbe)
       valueL = v2L & 0x00000000FFFFFFFFL | v1L << 32 & 0xFFFFFFFF00000000L;
     else
       valueL = v1L & 0x00000000FFFFFFFFL | v2L << 32 & 0xFFFFFFFF00000000L;
     value = Double.longBitsToDouble(valueL);
     if (SidlTrace.isTracing(2)) 
       {
        SidlTrace.traceText("SidlChunkedInputStream.readDouble() returns " + value);
       }
     return value;
   }

   /**
    * Reads exactly four bytes through readFully. Big-endian treats bv[0] as the most significant
    * byte and little-endian treats bv[3] that way. Bytes 00 00 01 02 give 258 big-endian and
    * 0x02010000 little-endian.
    */
   @Override
   public int readInt() throws IOException
   {
     int value = 0;
     byte bv[] = new byte[4];
     readFully(bv);
     boolean bbe = _SharedData.IsBigEndian();
     if (bbe)
       value = bv[3] & 0xff | (bv[2] << 8) & 0xff00 | (bv[1] << 16) & 0x00ff0000 | (bv[0] << 24) & 0xff000000;
     else
       value = bv[0] & 0xff | (bv[1] << 8) & 0xff00 | (bv[2] << 16) & 0x00ff0000 | (bv[3] << 24) & 0xff000000;
     if (SidlTrace.isTracing(2)) 
       {
        SidlTrace.traceText("SidlChunkedInputStream.readInt() returns " + value);
       }
     return value;
   }

   @Override
   public String readString() throws IOException
   {
     // returns a null string if length = -1, empty string is length = 0;
     int nb = 0;
     String value = null;
     nb = readInt();
    // Lengths below -1 or above MAXSTR_SECURITY_SZ (5242880) are rejected before the array is
    // allocated, so a bad prefix cannot size an array past that limit.
    if ( nb > MAXSTR_SECURITY_SZ || nb < -1 ) { throw new IOException("Invalid SIDL"); }
     if (nb == -1)
       value = null;
     else
       if (nb == 0)
         value = "";
       else
         {
           byte bv[] = new byte[nb];
           readFully(bv);
           // The bytes are decoded as UTF-8.
           value = new String(bv, "UTF8");
         }
     if (SidlTrace.isTracing(2)) 
       {
        SidlTrace.traceText("SidlChunkedInputStream.readString() returns " + value);
       }
     return value;
   }

   @Override
   public int read(byte buffer[])
               throws IOException
   {
         return read(buffer, 0, buffer.length);
   }

   /**
    * Copies up to length bytes into buffer at offset, refilling _data from the next queued packet
    * whenever it is used up. Returns the count copied, and -1 when nothing was copied, so a
    * request for 0 bytes also returns -1. Copying stops early once the last packet has been
    * consumed.
    */
   @Override
   public int read(byte buffer[],
                   int   offset,
                   int   length)
               throws IOException
   {
      int dataInBuffer = 0;
      int toread = length;
      int totalread = 0;
      while (toread > 0)
      {
        // _data is used up, so another packet is needed unless the one marked last has already
        // been taken.
        if ( _currentPos==_dataSize )
        {
		if ( _IsLastPacketReaded )
        	{
			break;
 		}
		// With the ping thread on, or once a header has flagged reading finished, nothing is read
		// from the HTTP input here, and take() waits for a packet queued elsewhere.
		if ((!_SharedData.IsPingThreadOn()) && 
		    (!_IsReadFinished.get()))
 		{
	     		try
	     		{
	        		// Reads one chunk from the HTTP input and queues it, so the take below finds a
	        		// packet from this same thread.
	        		getNextHeader();
		       		getNextChunk();
			}
			catch (EOFException e)  // end of file
			{
                		if(SidlTrace.isTracing(3))
                		{
                 			SidlTrace.traceText("SidlChunkedInputStream.read reached EOF");
                		}
				// End of input yields -1 only if nothing has been copied yet; otherwise it yields
				// the partial count.
				return totalread==0?-1:totalread;
			}
     			catch (Throwable e) // other exception
     			{
				if ( false == _SharedData.IsUnAuthProcessor() )
				{
					Date todayDate = new java.util.Date();
					StringWriter exceptionWriter = new StringWriter();
					e.printStackTrace(new PrintWriter(exceptionWriter));
					System.out.println(_DateFormat.format(todayDate)+
				" ThrId["+Thread.currentThread().getId()+
             					"]Processor["+
							_SharedData.GetProcessorName()+
    							"]SessionId["+
        						_SharedData.GetSessionId()+
   								"] Exception:"+exceptionWriter.toString());
				}
				// Any other failure is rethrown as an IOException that carries the original
				// message.
				StringBuffer sExceptionMessage=new StringBuffer();
         			sExceptionMessage.append("SIDL Server ERROR: received an unexpected EXCEPTION : ");
         			sExceptionMessage.append(e.getMessage());
         			throw new IOException(sExceptionMessage.toString());
 			}
		}
		PacketInfo oPacketInfo=null;
       	 	try
	     	{
     		 	 // Blocks until a packet is queued, either by getNextChunk or pushLastChunk, which
     		 	 // another thread may call.
     		 	 oPacketInfo =(PacketInfo)_QueuePacketList.take();
   		}
     		catch (Exception e) // other exception
     		{
			 if ( false == _SharedData.IsUnAuthProcessor() )
			 {
			  Date todayDate = new java.util.Date();
			  StringWriter exceptionWriter = new StringWriter();
			  e.printStackTrace(new PrintWriter(exceptionWriter));
			  System.out.println(_DateFormat.format(todayDate)+
				  " ThrId["+Thread.currentThread().getId()+
					  		"]Processor["+
									_SharedData.GetProcessorName()+
									"]SessionId["+
									_SharedData.GetSessionId()+
									"] Exception:"+exceptionWriter.toString());
		    	 }
			 throw new CATSidlException(e,"available","error");
    		 }
		// Once the packet taken is marked last, later refills stop and read returns what it has.
		_IsLastPacketReaded=oPacketInfo.IsLastPacketToRead();
		int oSizeUncompressed=oPacketInfo.GetSizeUncompressed();
		byte[] oFillData=oPacketInfo.GetInputStream();
		// A compressed packet is inflated into a fresh array of its declared uncompressed size.
		// finished() is false when the deflate stream did not end within that many bytes, for
		// example when input is truncated or the size is too small, and the packet is then
		// rejected.
		if ( oPacketInfo.GetIsCompressed() )
		{
		        _data = new byte[oSizeUncompressed];
            	      _inflater.setInput(oFillData);
                    try
                    {
	                 _inflater.inflate(_data);
                    }
                    catch(DataFormatException e)
                    {
				  Date todayDate = new java.util.Date();
				  StringWriter exceptionWriter = new StringWriter();
				  e.printStackTrace(new PrintWriter(exceptionWriter));
				  System.out.println(_DateFormat.format(todayDate)+
					  " ThrId["+Thread.currentThread().getId()+
						  		"]Processor["+
										_SharedData.GetProcessorName()+
										"]SessionId["+
										_SharedData.GetSessionId()+
										"] Exception:"+exceptionWriter.toString());

                     throw new IOException("zip error "+e.getMessage());
                    }
         	       if (!_inflater.finished())
          	      {
                	   throw new IOException("zip error : missing data");
                    }
           	// The reset clears the inflater for the next packet, which must be a complete deflate
           	// stream of its own.
           	_inflater.reset();
           	_currentPos = 0;
          	_dataSize = oSizeUncompressed;
		 oPacketInfo=null;
  		}
		else
  		{
			 // An uncompressed packet is used by reference, and _dataSize comes from the packet's
			 // size, not the array length. The empty last packet from pushLastChunk has null data
			 // and size 0, so nothing is copied and the next pass breaks on the last flag.
			 _data=oFillData;
           	 	_currentPos = 0;
                 	_dataSize = oSizeUncompressed;
  		}
         }
	 // Copies the smaller of what remains in _data and what is still wanted. With 100 bytes left
	 // and 30 wanted, it copies 30 and moves _currentPos forward by 30.
	 dataInBuffer = _dataSize-_currentPos;
	 if (dataInBuffer>toread)
		dataInBuffer = toread;
	 if (dataInBuffer>0)
	 {
	         System.arraycopy(_data, _currentPos, buffer, offset + totalread, dataInBuffer);
	         _currentPos += dataInBuffer;
	         totalread += dataInBuffer;
	         toread = toread - dataInBuffer;
	  }
      }
       if (0==totalread)
       {
	         totalread=-1;
       }
      return totalread;
   }

   @Override
   public void readFully(byte buffer[])
               throws IOException
   {
         readFully(buffer, 0, buffer.length);
   }

   /**
    * Runs the same refill-and-copy loop as read but returns nothing. At end of input or after the
    * last packet it returns quietly and leaves the rest of buffer unfilled. Callers such as
    * readInt then keep the zeroed bytes.
    */
   @Override
   public void readFully(byte buffer[],
                         int   offset,
                         int   length)
               throws IOException
   {
         int dataInBuffer = 0;
         int toread = length;
         int totalread = 0;
      while (toread > 0)
      {
        if ( _currentPos>=_dataSize )
        {
		if ( _IsLastPacketReaded )
        	{
			return;
 		}
		// As in read, once a header has flagged reading finished, the HTTP input is no longer
		// read and packets come only from the queue.
		if ((!_SharedData.IsPingThreadOn()) && 
		    (!_IsReadFinished.get()))
 		{
	     		try
	     		{
		         	getNextHeader();
			 	getNextChunk();
			}
			catch (EOFException e)  // end of file
			{
				// End of input ends the call without an error, whereas read signals it with -1.
				return ;
			}
     			catch (Throwable e) // other exception
     			{
				if ( false == _SharedData.IsUnAuthProcessor() )
				{
					Date todayDate = new java.util.Date();
					StringWriter exceptionWriter = new StringWriter();
					e.printStackTrace(new PrintWriter(exceptionWriter));
					System.out.println(_DateFormat.format(todayDate)+
				" ThrId["+Thread.currentThread().getId()+
             					"]Processor["+
							_SharedData.GetProcessorName()+
    							"]SessionId["+
        						_SharedData.GetSessionId()+
   								"] Exception:"+exceptionWriter.toString());
				}
				StringBuffer sExceptionMessage=new StringBuffer();
         			sExceptionMessage.append("SIDL Server ERROR: received an unexpected EXCEPTION : ");
         			sExceptionMessage.append(e.getMessage());
         			throw new IOException(sExceptionMessage.toString());
 			}
		}
		PacketInfo oPacketInfo=null;
       	 	try
	     	{
     		 	 // Blocks on the queue as read does.
     		 	 oPacketInfo =(PacketInfo)_QueuePacketList.take();
   		}
     		catch (Exception e) // other exception
     		{
			 if ( false == _SharedData.IsUnAuthProcessor() )
			  {
			  Date todayDate = new java.util.Date();
			  StringWriter exceptionWriter = new StringWriter();
			  e.printStackTrace(new PrintWriter(exceptionWriter));
			  System.out.println(_DateFormat.format(todayDate)+
				  " ThrId["+Thread.currentThread().getId()+
					  		"]Processor["+
									_SharedData.GetProcessorName()+
									"]SessionId["+
									_SharedData.GetSessionId()+
									"] Exception:"+exceptionWriter.toString());
		    	 }
			 throw new CATSidlException(e,"available","error");
    		 }
		_IsLastPacketReaded=oPacketInfo.IsLastPacketToRead();
		int oSizeUncompressed=oPacketInfo.GetSizeUncompressed();
		byte[] oFillData=oPacketInfo.GetInputStream();
		// The inflation rules match read: the packet must decompress exactly within its declared
		// size.
		if ( oPacketInfo.GetIsCompressed() )
		{
		        _data = new byte[oSizeUncompressed];
            	      _inflater.setInput(oFillData);
                    try
                    {
	                 _inflater.inflate(_data);
                    }
                    catch(DataFormatException e)
                    {
				  Date todayDate = new java.util.Date();
				  StringWriter exceptionWriter = new StringWriter();
				  e.printStackTrace(new PrintWriter(exceptionWriter));
				  System.out.println(_DateFormat.format(todayDate)+
					  " ThrId["+Thread.currentThread().getId()+
						  		"]Processor["+
										_SharedData.GetProcessorName()+
										"]SessionId["+
										_SharedData.GetSessionId()+
										"] Exception:"+exceptionWriter.toString());

                     throw new IOException("zip error "+e.getMessage());
                    }
         	       if (!_inflater.finished())
          	      {
                	   throw new IOException("zip error : missing data");
                    }
           	_inflater.reset();
           	_currentPos = 0;
          	_dataSize = oSizeUncompressed;
		 oPacketInfo=null;
  		}
		else
  		{
			 _data=oFillData;
           	 	_currentPos = 0;
                 	_dataSize = oSizeUncompressed;
  		}
         }
	 dataInBuffer = _dataSize-_currentPos;
	 if (dataInBuffer>toread)
		dataInBuffer = toread;
	 if (dataInBuffer>0)
	 {
	         System.arraycopy(_data, _currentPos, buffer, offset + totalread, dataInBuffer);
	         _currentPos += dataInBuffer;
	         totalread += dataInBuffer;
	         toread = toread - dataInBuffer;
	  }
      }
   }

   /**
    * Returns the processor name from the latest header, or an empty string until a header has been
    * read.
    */
   public
   String getProcessor()
   {
       if(SidlTrace.isTracing(1))
       {
        SidlTrace.traceText("SidlChunkedInputStream.getProcessor() returns " + _processor);
       }
       return _processor;
   }

   /**
    * Switches to headerless mode. getNextHeader then does nothing, and getNextChunk queues the
    * bytes the HTTP input reports as available, uncompressed. Call it before the first read for it
    * to apply to that read.
    */
   public
   void setNoSIDLHeader()
   {
       _HasSIDLHeader=false; 
       return;
   }

   /**
    * The compression trigger from the latest header, or 0 until a header is read.
    */
   public
   int getCompressionTrigger()
   {
       return _compressionTrigger;
   }

   /**
    * The low 24 bits of the header's size-and-flags word, or 0 until a header is read.
    */
   public
   int getMaxPacketSize()
   {
       return _maxPacketSize;
   }

   private void
   readFully(InputStream in,
             byte        bv[])
       throws IOException
   {
       readFully(in, bv, 0, bv.length);
   }

   /**
    * Loops until length bytes have arrived from in. End of stream, any IOException other than an
    * interrupted one, or any other Throwable marks reading finished in the shared data and comes
    * out as EOFException. read and readFully treat that EOFException as the end of input.
    */
   private void
   readFully(InputStream in,
             byte        bv[],
             int         offset,
             int         length)
       throws IOException
   {
       int i = 0, r = 0;
       if(length < 0)
       {
           throw new IndexOutOfBoundsException();
       }
       while(i < length) 
       {
         try
	  {
           r = in.read(bv, offset + i, length - i);
           if(r < 0)
           {
		       _SharedData.SetReadFinished(true);
               throw new EOFException(); // Failure
           }
           i += r;
          } 
         catch (InterruptedIOException e) 
         {
         if ( false == _SharedData.IsUnAuthProcessor() )
               {
                Date todayDate = new java.util.Date();
                StringWriter exceptionWriter = new StringWriter();
                e.printStackTrace(new PrintWriter(exceptionWriter));
                System.out.println(_DateFormat.format(todayDate)+
                       " Continuing on ThrId["+Thread.currentThread().getId()+
                       		    "]Processor["+
                                                    _SharedData.GetProcessorName()+
                                                    "]SessionId["+
                                                    _SharedData.GetSessionId()+
                				    "] Exception:"+exceptionWriter.toString());
                }
            if(e.bytesTransferred < 0) 
            {
		       _SharedData.SetReadFinished(true);
               throw new EOFException(); // Failure
            }
            i += e.bytesTransferred;
        } 
         catch (IOException e) 
         {
         // Unlike the interrupted case, this log is written whatever IsUnAuthProcessor reports.
         Date todayDate = new java.util.Date();
               StringWriter exceptionWriter = new StringWriter();
               e.printStackTrace(new PrintWriter(exceptionWriter));
               System.out.println(_DateFormat.format(todayDate)+
                      " ThrId["+Thread.currentThread().getId()+
                      		    "]Processor["+
                                                    _SharedData.GetProcessorName()+
                                                    "]SessionId["+
                                                    _SharedData.GetSessionId()+
                     		    "] Exception:"+exceptionWriter.toString());
		_SharedData.SetReadFinished(true);
                throw new EOFException(); // Failure
        } 
         catch (Throwable e) 
         {
         Date todayDate = new java.util.Date();
               StringWriter exceptionWriter = new StringWriter();
               e.printStackTrace(new PrintWriter(exceptionWriter));
               System.out.println(_DateFormat.format(todayDate)+
                      " ThrId["+Thread.currentThread().getId()+
                      		    "]Processor["+
                                                    _SharedData.GetProcessorName()+
                                                    "]SessionId["+
                                                    _SharedData.GetSessionId()+
                     		    "] Exception:"+exceptionWriter.toString());
		_SharedData.SetReadFinished(true);
                throw new EOFException(); // Failure
        }
       }
    }

   /**
    * Reads four bytes with a single read call, and only a -1 result is an error. On the in-memory
    * header streams it is used with, one call returns every byte still present. ~0xffffff is the
    * same mask as 0xff000000.
    */
   private final int
   readInt(InputStream in)
       throws IOException
   {
       byte bv[] = new byte[4];
       if(in.read(bv) < 0) 
       {
	       _SharedData.SetReadFinished(true);
           throw new EOFException(); // Failure
       }
       if (_SharedData.IsBigEndian())
           return (bv[3] & 0xff | (bv[2] << 8) & 0xff00 | (bv[1] << 16) & 0x00ff0000 | (bv[0] << 24) & ~0xffffff);
       else
           return (bv[0] & 0xff | (bv[1] << 8) & 0xff00 | (bv[2] << 16) & 0x00ff0000 | (bv[3] << 24) & ~0xffffff);
   }

   /**
    * Reads header strings such as the processor name. Unlike the public readString there is no
    * null case, so a negative length fails when the array is allocated.
    */
   private final String
   readString(InputStream in)
       throws IOException
   {
       int nb = 0;
       String value = null;
       nb = readInt(in);
       if ( nb > MAXSTR_SECURITY_SZ ) { throw new IOException("Invalid SIDL"); }
       byte bv[] = new byte[nb];
       readFully(in, bv);
       value = new String(bv, "UTF8");
       return value;
   }

   /**
    * Parses one chunk header, in this order: version (at least 1), request type, compression flag,
    * uncompressed length, option block, processor name, size-and-flags word and compression
    * trigger. The fields after the prefix use the shared byte order. getNextChunk must run next to
    * read the body this header describes.
    */
   public void
   getNextHeader()
          throws IOException
   {
	if ( _HasSIDLHeader )
	{
         	// The prefix is always big-endian: bytes 00 00 00 40 00 00 10 00 mean a 64-byte header
         	// followed by 4096 bytes of data.
         	byte bv[] = new byte[8];
         	readFully(_httpInput, bv);
         	int headersize = 0;
         	headersize = bv[3] & 0xff | (bv[2] << 8) & 0xff00 | (bv[1] << 16) & 0x00ff0000 | (bv[0] << 24) & 0xff000000;
         	_tmpdataSize = bv[7] & 0xff | (bv[6] << 8) & 0xff00 | (bv[5] << 16) & 0x00ff0000 | (bv[4] << 24) & 0xff000000;
          // The header must not be empty, but the data size may be zero.
          if (headersize <= 0 || _tmpdataSize < 0)
          {
            throw new IOException("Invalid SIDL");
           }

          // Both sizes are capped at MAXCHUNCK_SECURITY_SZ (8388608) before any allocation, and
          // the message names whichever one exceeded the cap.
          if (headersize > MAXCHUNCK_SECURITY_SZ || _tmpdataSize > MAXCHUNCK_SECURITY_SZ)
          {
           StringBuffer sExceptionMessage=new StringBuffer();
           sExceptionMessage.append("SIDL Server ERROR: received chunk of size ");
           sExceptionMessage.append( headersize > MAXCHUNCK_SECURITY_SZ ? headersize : _tmpdataSize );
           sExceptionMessage.append(" which is more than the 'security maximum chunk size' ");
           sExceptionMessage.append( MAXCHUNCK_SECURITY_SZ );
           throw new IOException(sExceptionMessage.toString());
          }

         	byte headerdata[] = new byte[headersize];
         	readFully(_httpInput, headerdata);
         	// The rest of the header is parsed from memory, so these reads do not wait on the
         	// network.
         	ByteArrayInputStream headerIS = new ByteArrayInputStream(headerdata);
         	int idHeader = readInt(headerIS);
         	if (idHeader < 1)
	         {
	             throw new IOException("invalid version");
	         }
	         int requestType = readInt(headerIS);
	         int compression = readInt(headerIS);
         	 // A nonzero compression value means the chunk is deflated, and _tmpdataLength is then
         	 // its uncompressed size, checked against the same cap.
         	 _isCompressed = compression != 0;
         	 _tmpdataLength = readInt(headerIS);
          if ( _isCompressed && ( _tmpdataLength < 0 || _tmpdataLength > MAXCHUNCK_SECURITY_SZ ) ) { throw new IOException("Invalid SIDL"); }
         	 int optionsize = readInt(headerIS);
          // The option block is limited to MAXOPT_SECURITY_SZ (101400 bytes). Only its first int
          // is read, a ping timer, where -1 leaves the current timer unchanged.
          if ( optionsize > MAXOPT_SECURITY_SZ ) { throw new IOException("Invalid SIDL"); }
          if( optionsize>0)
         	 {
	         byte optionbuf[] = new byte[optionsize];
	         readFully(headerIS, optionbuf);
	         ByteArrayInputStream clientOptionsIS = new ByteArrayInputStream(optionbuf);

         	 long timer = readInt(clientOptionsIS);
         	 if (timer != -1)
         	 {
	           _SharedData.SetPingThreadTimer(timer);
         	 }
        	}
       	 	_processor = readString(headerIS);
   	 	// The low 24 bits give the response packet size and bits 24 to 26 are flags. For example,
   	 	// 0x03010000 gives size 65536 with the read-finished and ping flags set.
   	 	int sizeAndFlags = readInt(headerIS);
       	 	_maxPacketSize = sizeAndFlags & 0x00ffffff;
          if( _maxPacketSize>MAXCHUNCK_SECURITY_SZ ) { throw new IOException("Invalid SIDL"); }
       	 	_SharedData.SetResponsePacketSize(_maxPacketSize);
       	 	_compressionTrigger = readInt(headerIS);
       	 	headerdata = null;
       	 	headerIS = null;
		// Bit 24 marks this chunk as the last to read from the HTTP input. getNextChunk copies the
		// mark into the queued packet, and read stops fetching chunks.
		if ((sizeAndFlags & 0x1000000) != 0)
                {
                 _IsReadFinished.set(true);
                }
		if ((sizeAndFlags & 0x2000000) != 0)
		{
                 // Bit 25 passes ping mode to the shared data.
                 _SharedData.SetPingThreadMode(true);
		}
		if ((sizeAndFlags & 0x4000000) != 0)
		{  
                 // Bit 26 sets the CATComSidlNoPreAnswer option in the shared data.
                 _SharedData.SetCATComSidlNoPreAnswer(true);
		}
	}
         return;
  }

   /**
    * Uses _tmpdataSize, _isCompressed and _tmpdataLength from the preceding getNextHeader to read
    * one chunk body and queue it.
    */
   public void
   getNextChunk()
          throws IOException
   {
	if ( _HasSIDLHeader )
	{
                 byte chdata[] = null;
	        // Reads exactly the data size given in the prefix, so a size of zero queues an empty
	        // packet.
	        chdata = new byte[_tmpdataSize];
	        readFully(_httpInput, chdata);

		 if(!_isCompressed) {
                  // For uncompressed data the size to use is simply the byte count read.
                  _tmpdataLength = _tmpdataSize;
                 }
		  // The packet carries the read-finished state, so the reader taking it knows it is the
		  // last.
		  PacketInfo  oPacketInfo=new PacketInfo(chdata, _isCompressed, _tmpdataLength,_IsReadFinished.get());
                 _QueuePacketList.offer(oPacketInfo);
	} 
	else
	{
  		// Without a SIDL header, the bytes available are queued as one plain packet; none left
  		// makes it the last one.
  		byte chdata[] = null;
                int toread = _httpInput.available();
		chdata = new byte[toread];
	        readFully(_httpInput, chdata);
                 _QueuePacketList.offer(new PacketInfo(chdata, false, toread, toread == 0));
                 _currentPos = 0;
                 _dataSize =   _tmpdataSize;
  	}
      // The header's finish flag reaches the shared data only after the packet has been queued.
      if (_IsReadFinished.get()) { _SharedData.SetReadFinished(true) ; }
  }

   /**
    * Queues an empty packet marked last unless a header has already flagged reading finished. A
    * reader blocked in take then wakes up and ends its read.
    */
   protected void
   pushLastChunk()
          throws Exception
   {
     if (!_IsReadFinished.get())
     {
        _QueuePacketList.offer(new PacketInfo(null,false,0 , true));
     }
  }

   private InputStream _httpInput;
   /**
    * Holds the current packet's bytes, inflated if they were compressed; the range from
    * _currentPos to _dataSize is the unread part.
    */
   private byte      _data[];
   private int       _dataSize;
   private int       _currentPos;
   private int       _maxPacketSize;
   private int       _compressionTrigger;
   private String    _processor;
   private Inflater  _inflater;
   private SidlChunkedSharedData  _SharedData;
   private boolean     _HasSIDLHeader;
   private boolean     _isCompressed;
   /**
    * Set by getNextHeader and checked by read, readFully, getNextChunk and pushLastChunk.
    */
   private AtomicBoolean _IsReadFinished;
   /**
    * Set once the packet marked last has been taken; after that reads return only what is left in
    * _data.
    */
   private boolean     _IsLastPacketReaded;
   /**
    * Values from the latest header, consumed by the following getNextChunk.
    */
   private int        _tmpdataSize;
   private int        _tmpdataLength;
   private final SimpleDateFormat _DateFormat = new SimpleDateFormat("[yyyy.MM.dd HH:mm:ss:SS]");
   private LinkedBlockingQueue _QueuePacketList;
   
   
   /**
    * These are the limits on chunk and header sizes (8 MiB), string length (5 MiB) and option
    * block size. They are public static and not final, so other code can change them.
    */
   public static int MAXCHUNCK_SECURITY_SZ = 8388608;
   public static int MAXSTR_SECURITY_SZ = 5242880;
   public static int MAXOPT_SECURITY_SZ = 102400 - 1000;
}
