/*
 * Decodes little-endian ints, doubles and length-prefixed UTF-8 strings, using the read and
 * readFully methods that subclasses supply.
 */
package com.lanvebex.m1sidlserver.m1sidlservlet;

import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATISidlInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

abstract class SidlInputStream implements CATISidlInputStream
{
    private static final int STRING_CHUNK_SIZE = 8192;
    /**
     * Byte 0 is the least significant, so bytes 01 00 00 00 give 1 and FF FF FF FF give -1.
     */
    public int readInt() throws IOException
    {
      byte[] buf = new byte[4];
      readFully (buf);
      return (0x000000FF & buf[0])
        | ((0x000000FF & buf[1]) << 8)
        | ((0x000000FF & buf[2]) << 16)
        | ((0x000000FF & buf[3]) << 24);
    }


    /**
     * The first int read gives the low 32 bits and the second gives the high 32 bits, the order
     * SidlOutputStream.writeDouble writes them.
     */
    public double readDouble() throws IOException
    {
      long toCheck = 0;
      long longLow = 0x00000000FFFFFFFFL & readInt();
      toCheck = ((0xFFFFFFFFL & (longLow << 32))|longLow);
      toCheck |= (0xFFFFFFFF00000000L & (((long)readInt()) << 32));
      return Double.longBitsToDouble(toCheck);
    }


    /**
     * A length of -1 means null, 0 means an empty string, and any other negative length throws.
     * Bytes are read in chunks of at most 8192, so a large stated length does not allocate that
     * much before the data arrives.
     */
    public String readString() throws IOException
    {
      int length = readInt();
      if (length == -1)
         return null;
      else if (length == 0)
        return "";
      else if (length < 0)
        throw new IOException("Invalid string length: " + length);

      int chunkSize = Math.min(length, STRING_CHUNK_SIZE);
      ByteArrayOutputStream data = new ByteArrayOutputStream(chunkSize);
      byte[] chunk = new byte [chunkSize];
      int remaining = length;
      while (remaining > 0)
      {
        int n = Math.min(remaining, chunk.length);
        readFully (chunk, 0, n);
        data.write(chunk, 0, n);
        remaining -= n;
      }
      return new String (data.toByteArray(), "UTF8");
    }


    public int read (byte[] i_buffer) throws IOException
    {
      return read (i_buffer, 0, i_buffer.length);
    }

    public void readFully (byte[] i_buffer) throws IOException
    {
      readFully (i_buffer, 0, i_buffer.length);
    }

}
