package com.lanvebex.m1sidlserver.m1sidlservlet;

import static com.lanvebex.m1sidlserver.m1sidlservlet.SidlTestPackets.LAST;
import static com.lanvebex.m1sidlserver.m1sidlservlet.SidlTestPackets.body;
import static com.lanvebex.m1sidlserver.m1sidlservlet.SidlTestPackets.concat;
import static com.lanvebex.m1sidlserver.m1sidlservlet.SidlTestPackets.packet;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

class SidlChunkedInputStreamTest
{
  static final ByteOrder LE = ByteOrder.LITTLE_ENDIAN;

  /** Reads the request as doPost starts it, then everything through read. */
  static byte[] readAll(InputStream i_http) throws Exception
  {
    SidlChunkedInputStream in = new SidlChunkedInputStream(i_http, new SidlChunkedSharedData());
    in.getNextHeader();
    in.getNextChunk();
    ByteArrayOutputStream all = new ByteArrayOutputStream();
    byte[] buffer = new byte[5];
    int nb;
    while ((nb = in.read(buffer)) > 0)
      all.write(buffer, 0, nb);
    return all.toByteArray();
  }

  @Test
  void directModeReadGivesEveryPacket() throws Exception
  {
    byte[] first = body(LE, "alpha", "beta");
    byte[] second = body(LE, "gamma");
    byte[] one = packet(LE, "P", LAST, concat(first, second), false);
    assertArrayEquals(concat(first, second), readAll(new ByteArrayInputStream(one)));
    byte[] two = concat(packet(LE, "P", 0, first, false), packet(LE, "P", LAST, second, true));
    assertArrayEquals(concat(first, second), readAll(new ByteArrayInputStream(two)));
  }

  @Test
  void chunkWrittenAsOneBufferReadsThroughWSInputStream() throws Exception
  {
    WSInputStream ws = new WSInputStream();
    ws.write(ByteBuffer.wrap(packet(LE, "WSProcessor", LAST, body(LE, "alpha", 42), false)));
    SidlChunkedInputStream in = new SidlChunkedInputStream(ws, new SidlChunkedSharedData());
    in.getNextHeader();
    in.getNextChunk();
    assertEquals("WSProcessor", in.getProcessor());
    assertEquals("alpha", in.readString());
    assertEquals(42, in.readInt());
  }

  @Test
  void bridgeSkipsPingsAndInflatesAnswers() throws Exception
  {
    byte[] answer = concat(packet(LE, "", 0, new byte[0], false), packet(LE, "", 0, body(LE, "alpha"), true));
    assertEquals("alpha", new SidlChunkedInputStreamBridge(new ByteArrayInputStream(answer)).readString());
  }
}
