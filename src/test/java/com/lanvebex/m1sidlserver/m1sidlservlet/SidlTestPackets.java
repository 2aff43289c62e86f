/*
 * Builds raw SIDL request packets byte by byte and posts them over HTTP, so the servlet and the
 * streams can be fed exact bytes, including big-endian and deflated forms, without the client
 * bridge. body encodes values, packet wraps a body with its size prefix and header, concat joins
 * packets and post returns the whole response.
 */
package com.lanvebex.m1sidlserver.m1sidlservlet;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;

/**
 * Builds raw SIDL request packets and posts them, for the tests.
 */
final class SidlTestPackets
{
  /**
   * Flag bits that packet ORs into the header's flags word.
   */
  static final int LAST = 0x1000000;
  static final int PING_THREAD = 0x2000000;
  static final int NO_PRE_ANSWER = 0x4000000;

  /** The values written in the given byte order: Integer, Double or String. */
  static byte[] body(ByteOrder i_order, Object... i_values)
  {
    // A fixed 1024-byte buffer, so larger bodies overflow with BufferOverflowException.
    ByteBuffer buffer = ByteBuffer.allocate(1024).order(i_order);
    for (Object value : i_values)
    {
      if (value instanceof Integer)
        buffer.putInt((Integer) value);
      else if (value instanceof Double)
        buffer.putDouble((Double) value);
      else
      {
        byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
        // A string is a 4-byte length in the buffer's order then its UTF-8 bytes, so alpha takes 9
        // bytes.
        buffer.putInt(bytes.length).put(bytes);
      }
    }
    // Only the position bytes written so far are copied out.
    byte[] body = new byte[buffer.position()];
    buffer.flip().get(body);
    return body;
  }

  /** One packet: big-endian sizes, a header in the given order, the body, deflated if asked. */
  static byte[] packet(ByteOrder i_order, String i_processor, int i_flags, byte[] i_body, boolean i_compress)
  {
    byte[] data = i_body;
    if (i_compress)
    {
      Deflater deflater = new Deflater();
      deflater.setInput(i_body);
      deflater.finish();
      // Room for the body plus 64 bytes, so small bodies that do not shrink still fit in one
      // deflate call.
      byte[] out = new byte[i_body.length + 64];
      // Only the deflated bytes are kept as data, while the header below still records the
      // uncompressed length.
      data = java.util.Arrays.copyOf(out, deflater.deflate(out));
    }
    byte[] name = i_processor.getBytes(StandardCharsets.UTF_8);
    // 32 bytes for the eight ints plus the name bytes.
    ByteBuffer header = ByteBuffer.allocate(32 + name.length).order(i_order);
    header.putInt(1).putInt(1).putInt(i_compress ? 1 : 0).putInt(i_body.length).putInt(0);
    header.putInt(name.length).put(name).putInt(i_flags | 1024).putInt(1);
    // The outer buffer keeps ByteBuffer's default big-endian order, so both size ints are
    // big-endian whatever order the header uses; a 9-byte body for processor P makes 8 + 33 + 9 =
    // 50 bytes.
    return ByteBuffer.allocate(8 + header.capacity() + data.length)
      .putInt(header.capacity()).putInt(data.length).put(header.array()).put(data).array();
  }

  static byte[] concat(byte[]... i_parts)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (byte[] part : i_parts)
      out.writeBytes(part);
    return out.toByteArray();
  }

  /** Posts the request bytes to the servlet and returns the whole answer. */
  static byte[] post(String i_url, byte[] i_request) throws Exception
  {
    HttpURLConnection connection = (HttpURLConnection) new URL(i_url).openConnection();
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    // Closing the output stream ends the request body before the response is read.
    try (OutputStream out = connection.getOutputStream())
    {
      out.write(i_request);
    }
    try (InputStream in = connection.getInputStream())
    {
      return in.readAllBytes();
    }
  }
}
