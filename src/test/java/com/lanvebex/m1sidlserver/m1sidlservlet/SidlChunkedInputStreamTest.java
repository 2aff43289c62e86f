/*
 * Drives SidlChunkedInputStream over byte arrays and over a WSInputStream, and checks the two
 * bridge classes against each other, using packets built by SidlTestPackets with little-endian
 * headers. Bodies in one packet or split over several, some deflated, must read back as one
 * continuous stream. readAll starts the stream the way a request is started, with the next header
 * and then the next chunk, before its plain reads. The bridge tests check that an empty first
 * packet is passed over, that a negative string length fails, and that a multi-packet message ends
 * on a packet the reader sees as finished.
 */
package com.lanvebex.m1sidlserver.m1sidlservlet;

import static com.lanvebex.m1sidlserver.m1sidlservlet.SidlTestPackets.LAST;
import static com.lanvebex.m1sidlserver.m1sidlservlet.SidlTestPackets.body;
import static com.lanvebex.m1sidlserver.m1sidlservlet.SidlTestPackets.concat;
import static com.lanvebex.m1sidlserver.m1sidlservlet.SidlTestPackets.packet;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class SidlChunkedInputStreamTest
{
  static final ByteOrder LE = ByteOrder.LITTLE_ENDIAN;

  /** Reads the request as doPost starts it, then everything through read. */
  static byte[] readAll(InputStream i_http) throws Exception
  {
    // The header and first chunk are taken before any read; read then carries on into the
    // following packets by itself, as the two-packet case shows.
    SidlChunkedInputStream in = new SidlChunkedInputStream(i_http, new SidlChunkedSharedData());
    in.getNextHeader();
    in.getNextChunk();
    ByteArrayOutputStream all = new ByteArrayOutputStream();
    // A 5-byte buffer forces several reads per packet, and some reads straddle the join between
    // two packets.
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
    // One LAST packet holding both bodies: alpha is 9 bytes (4-byte length plus 5 characters) and
    // beta 8, then gamma adds 9, so 26 bytes in all.
    byte[] one = packet(LE, "P", LAST, concat(first, second), false);
    assertArrayEquals(concat(first, second), readAll(new ByteArrayInputStream(one)));
    // The same 26 bytes split over two packets, the second deflated and flagged LAST, must read
    // back identically.
    byte[] two = concat(packet(LE, "P", 0, first, false), packet(LE, "P", LAST, second, true));
    assertArrayEquals(concat(first, second), readAll(new ByteArrayInputStream(two)));
  }

  @Test
  void readWithoutSidlHeaderGivesTheBytesAvailable() throws Exception
  {
    SidlChunkedInputStream in = new SidlChunkedInputStream(new ByteArrayInputStream(body(LE, "alpha")), new SidlChunkedSharedData());
    in.setNoSIDLHeader();
    byte[] buffer = new byte[16];
    // The 9 bytes of body(LE, "alpha") come back raw in one read when there is no SIDL header; the
    // timeout catches a read that would block waiting for more.
    assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertEquals(9, in.read(buffer)));
    // Once the array input is drained, read answers -1.
    assertEquals(-1, in.read(buffer));
  }

  @Test
  void chunkWrittenInTwoBuffersReadsThroughWSInputStream() throws Exception
  {
    WSInputStream ws = new WSInputStream();
    byte[] chunk = packet(LE, "WSProcessor", LAST, body(LE, "alpha", 42), false);
    // split inside the sizes
    ws.write(ByteBuffer.wrap(chunk, 0, 5));
    // slice() gives a buffer with position 0 that starts at array offset 5, so the data read must
    // begin at the slice rather than at the start of the backing array.
    ws.write(ByteBuffer.wrap(chunk, 5, chunk.length - 5).slice());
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
    // An empty uncompressed packet followed by a deflated one holding alpha; readString must pass
    // over the empty one.
    byte[] answer = concat(packet(LE, "", 0, new byte[0], false), packet(LE, "", 0, body(LE, "alpha"), true));
    assertEquals("alpha", new SidlChunkedInputStreamBridge(new ByteArrayInputStream(answer)).readString());
    // A string length of -2 in the body must make readString throw IOException.
    byte[] badLength = packet(LE, "", 0, body(LE, -2), false);
    assertThrows(IOException.class, () -> new SidlChunkedInputStreamBridge(new ByteArrayInputStream(badLength)).readString());
  }

  @Test
  void bridgeFlagsTheLastPacketEvenWhenWriteSentAll() throws Exception
  {
    ByteArrayOutputStream sent = new ByteArrayOutputStream();
    // Packets of at most 16 bytes written into a byte array; the (URL) cast picks the constructor
    // overload that takes a URL, as the other tests pass a String address.
    SidlChunkedOutputStreamBridge out = new SidlChunkedOutputStreamBridge(sent, 16, 1024, (URL) null);
    out.open();
    // The string is 44 characters, so 48 bytes with its length, more than one 16-byte packet, and
    // flush sends several packets.
    out.writeString("a string long enough to take several packets");
    out.flush();
    SidlChunkedSharedData shared = new SidlChunkedSharedData();
    SidlChunkedInputStream in = new SidlChunkedInputStream(new ByteArrayInputStream(sent.toByteArray()), shared);
    // Headers and chunks are taken until the shared data reports the read finished, which must
    // happen on the last packet the bridge sent, or the loop would not end.
    do
    {
      in.getNextHeader();
      in.getNextChunk();
    } while (!shared.IsReadFinished());
    assertEquals("a string long enough to take several packets", in.readString());
  }
}
