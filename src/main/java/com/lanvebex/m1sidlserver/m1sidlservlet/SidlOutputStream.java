/*
 * Encodes ints, doubles and strings in the little-endian, length-prefixed layout that
 * SidlInputStream decodes, handing bytes to the write method that subclasses supply.
 */
package com.lanvebex.m1sidlserver.m1sidlservlet;

import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATISidlOutputStream;

import java.io.IOException;

abstract class SidlOutputStream implements CATISidlOutputStream
{
    
    /**
     * Writes the low 32 bits first and the high 32 bits second.
     */
    public final void writeDouble(double value) throws IOException
    {
      long longValue = Double.doubleToLongBits (value);
      int lsbInt = (int)(longValue & 0xFFFFFFFF);
      int msbInt = (int)((longValue>>32) & 0xFFFFFFFF);
      writeInt(lsbInt);
      writeInt(msbInt);
    }


    /**
     * Least significant byte first, so 258 is written as 02 01 00 00.
     */
    public void writeInt (int i_value) throws IOException
    {
      byte[] i = new byte[4];
      i[0] = (byte)(0x000000FF & i_value);
      i[1] = (byte)((0x0000FF00 & i_value) >> 8);
      i[2] = (byte)((0x00FF0000 & i_value) >> 16);
      i[3] = (byte)((0xFF000000 & i_value) >> 24);
      write (i) ;
    }


    /**
     * Null is written as length -1, and the empty string as length 0 with no bytes after it.
     * Otherwise the UTF-8 byte count, not the char count, comes first, so "é" has length 2.
     */
    public void writeString (String i_string) throws IOException
    {
      if (i_string == null)
        writeInt(-1);
      else if (i_string.length () == 0)
        writeInt(0);
      else
      {
        byte[] data = i_string.getBytes ("UTF8");
        writeInt(data.length);
        write (data) ;
      }
    }


    public void write (byte[] i_data) throws IOException
    {
      write (i_data, 0, i_data.length);
    }

}
