/*
 * Runs the ping thread's run method directly on shared data whose input stream ends after three
 * bytes, and checks that the thread cancels the request runner and leaves the input stream
 * answering end of data instead of blocking.
 */
package com.lanvebex.m1sidlserver.m1sidlservlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.m1sidlserver.m1sidlservlet.itf.IRequestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class i3DXSidlChunkedPingThreadTest
{
  @Test
  void brokenInputPushesTheLastChunkAndCancelsTheRunner() throws Exception
  {
    SidlChunkedSharedData shared = new SidlChunkedSharedData();
    shared.SetPingMutex(new Object());
    shared.SetPingThreadMode(true);
    shared.SetCATComSidlNoPreAnswer(true);
    // three bytes of an eight-byte chunk prefix, then the input ends
    shared._is = new SidlChunkedInputStream(new ByteArrayInputStream(new byte[3]), shared);
    shared._os = new SidlChunkedOutputStream(new ByteArrayOutputStream(), shared, 1024, 1);
    boolean[] cancelled = {false};
    // run is called on this thread rather than started, so it has finished before the assertions.
    new i3DXSidlChunkedPingThread(143L, shared, new IRequestRunner()
    {
      public void execute()
      {
      }

      public void cancel()
      {
        cancelled[0] = true;
      }
    }).run();
    assertTrue(cancelled[0]);
    // The timeout guards against a read that blocks; -1 shows the thread pushed a last chunk into
    // the input stream.
    assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertEquals(-1, shared._is.read(new byte[1])));
  }
}
