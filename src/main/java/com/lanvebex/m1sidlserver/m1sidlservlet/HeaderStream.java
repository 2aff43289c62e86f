package com.lanvebex.m1sidlserver.m1sidlservlet;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the fields of a SIDL packet header, little-endian as SidlOutputStream writes them, to
 * the stream it is given.
 */
final class HeaderStream extends SidlOutputStream
{
  private final OutputStream _out;


  public HeaderStream(OutputStream i_out)
  {
    _out = i_out;
  }


  public void open () throws IOException
  {
  }


  public void close () throws IOException
  {
    _out.flush();
  }


  public void write (byte[] i_data, int i_offset, int i_length) throws IOException
  {
    _out.write (i_data, i_offset, i_length);
  }

}
