/*
 * Round-trips typed values through the in-memory SIDL streams: SidlOutputStreamBytes into a
 * SidlBytesHolder read by SidlInputStreamBytes, and SidlOutputStreamPacket into a SidlTabPacket
 * read by SidlInputStreamPacket. writeValues and readValues share one sequence of a long string,
 * an int, a double and a null string, and readValues checks nothing is left over. Other tests
 * cover reads at an offset and the failures for streams used before open, for short input and for
 * missing storage.
 */
package com.lanvebex.m1sidlserver.m1sidlservlet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATISidlInputStream;
import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATISidlOutputStream;
import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATSidlException;

import org.junit.jupiter.api.Test;

class SidlMemoryStreamsTest
{
  /**
   * 44 characters, so 48 bytes with its length, which fills several 8-byte packets.
   */
  static final String LONG = "a string long enough to take several packets";

  static void writeValues(CATISidlOutputStream i_out) throws Exception
  {
    i_out.open();
    i_out.writeString(LONG);
    i_out.writeInt(-7);
    i_out.writeDouble(2.5);
    // A null string must read back as null, not as an empty string.
    i_out.writeString(null);
    i_out.close();
  }

  static void readValues(CATISidlInputStream i_in, int i_times) throws Exception
  {
    i_in.open();
    for (int i = 0; i < i_times; i++)
    {
      assertEquals(LONG, i_in.readString());
      assertEquals(-7, i_in.readInt());
      assertEquals(2.5, i_in.readDouble());
      assertNull(i_in.readString());
    }
    // available() at 0 after the last value shows the reader consumed exactly what was written.
    assertEquals(0, i_in.available());
    i_in.close();
  }

  @Test
  void bytesRoundTrip() throws Exception
  {
    SidlBytesHolder holder = new SidlBytesHolder();
    writeValues(new SidlOutputStreamBytes(holder));
    readValues(new SidlInputStreamBytes(holder.value), 1);
  }

  @Test
  void packetsRoundTripCompressed() throws Exception
  {
    SidlTabPacket tab = new SidlTabPacket();
    SidlOutputStreamPacket out = new SidlOutputStreamPacket(tab, 8);
    writeValues(out);
    assertTrue(tab.GetNbPacket() > 3);
    // With 8 bytes per packet, the packets at index 1 and 2 must be flagged compressed.
    assertTrue(tab.IsCompressed(1) && tab.IsCompressed(2));
    // opened again after close
    writeValues(out);
    readValues(new SidlInputStreamPacket(tab), 2);
  }

  @Test
  void readsAtAnOffset() throws Exception
  {
    SidlTabPacket tab = new SidlTabPacket();
    // One stored packet holding 1 to 4, the same bytes as the array source, so both readers must
    // behave alike.
    tab.CompressDataAndStore(new byte[] {1, 2, 3, 4}, 0, 4);
    for (CATISidlInputStream in : new CATISidlInputStream[] {new SidlInputStreamBytes(new byte[] {1, 2, 3, 4}), new SidlInputStreamPacket(tab)})
    {
      byte[] buffer = new byte[6];
      in.open();
      // readFully puts 1 and 2 at indexes 1 and 2; read then asks for 5 but only 3 and 4 remain,
      // so it returns 2 and indexes 0 and 5 stay 0.
      in.readFully(buffer, 1, 2);
      assertEquals(2, in.read(buffer, 3, 5));
      assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 0}, buffer);
    }
  }

  @Test
  void notOpenedNotEnoughDataAndInvalidated() throws Exception
  {
    // Every stream throws when written or read before open.
    assertThrows(CATSidlException.class, () -> new SidlOutputStreamBytes(new SidlBytesHolder()).writeInt(1));
    assertThrows(CATSidlException.class, () -> new SidlOutputStreamPacket(new SidlTabPacket(), 8).writeInt(1));
    assertThrows(CATSidlException.class, () -> new SidlInputStreamBytes(new byte[4]).readInt());
    assertThrows(CATSidlException.class, () -> new SidlInputStreamPacket(new SidlTabPacket()).readInt());

    // Two bytes cannot hold a 4-byte int, so readInt fails with the NOTENOUTHDATA message id.
    SidlInputStreamBytes bytes = new SidlInputStreamBytes(new byte[2]);
    bytes.open();
    assertEquals("NOTENOUTHDATA", assertThrows(CATSidlException.class, bytes::readInt).getMsgId());
    SidlTabPacket tab = new SidlTabPacket();
    tab.CompressDataAndStore(new byte[2], 0, 2);
    SidlInputStreamPacket packets = new SidlInputStreamPacket(tab);
    packets.open();
    assertThrows(CATSidlException.class, packets::readInt);
    // The failed readInt consumed nothing: both bytes are still available.
    assertEquals(2, packets.available());

    // A packet stream with no table opens without error but fails on write and on close.
    SidlOutputStreamPacket noTab = new SidlOutputStreamPacket(null, 8);
    noTab.open();
    assertThrows(CATSidlException.class, () -> noTab.writeInt(1));
    assertThrows(CATSidlException.class, noTab::close);
    SidlInputStreamPacket noInput = new SidlInputStreamPacket(null);
    assertThrows(CATSidlException.class, noInput::open);
    // Opening over a null table fails on every call, not only the first.
    assertThrows(CATSidlException.class, noInput::open);
  }
}
