/*
 * Checks the byte form of CATSidlException: stream then unstream must keep the component, the
 * message id and the parameters of each message scope, while truncated or corrupted bytes must
 * give null. The diagnostic scope comes back with the cause's message and stack trace added after
 * its own parameters.
 */
package com.lanvebex.m1sidlserver.m1sidlservlet.itf;

import static com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATSidlException.ADVICE_MESSAGE;
import static com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATSidlException.BASE_MESSAGE;
import static com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATSidlException.DIAGNOSTIC_MESSAGE;
import static com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATSidlException.REQUEST_MESSAGE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CATSidlExceptionTest
{
  static CATSidlException withParameters()
  {
    // The cause is never set as a parameter, yet it comes back as two extra diagnostic parameters.
    CATSidlException error = new CATSidlException(new IllegalStateException("the cause"), "CATComSidlError", "CATComSidl_151006");
    error.setNbParam(BASE_MESSAGE, 1);
    error.setNbParam(REQUEST_MESSAGE, 2);
    error.setNbParam(DIAGNOSTIC_MESSAGE, 1);
    error.setMessageParam(BASE_MESSAGE, 1, "[dctr]no server");
    error.setMessageParam(REQUEST_MESSAGE, 1, "[call]META 22");
    // A non-ASCII parameter checks that the text encoding survives the round trip.
    error.setMessageParam(REQUEST_MESSAGE, 2, "été");
    error.setMessageParam(DIAGNOSTIC_MESSAGE, 1, "errno 2");
    return error;
  }

  @Test
  void parametersOfAllScopesComeBackFromTheStream()
  {
    CATSidlException back = CATSidlException.unstream(withParameters().stream());
    assertEquals("CATComSidlError", back.getComponent());
    assertEquals("CATComSidl_151006", back.getMsgId());
    assertEquals(1, back.getNbParam(BASE_MESSAGE));
    assertEquals(2, back.getNbParam(REQUEST_MESSAGE));
    // A scope never sized comes back with 0 parameters.
    assertEquals(0, back.getNbParam(ADVICE_MESSAGE));
    // The one parameter set plus the cause's message and its stack trace text make 3.
    assertEquals(3, back.getNbParam(DIAGNOSTIC_MESSAGE));
    assertEquals("[dctr]no server", back.getMessageParam(BASE_MESSAGE, 1));
    assertEquals("été", back.getMessageParam(REQUEST_MESSAGE, 2));
    assertEquals("errno 2", back.getMessageParam(DIAGNOSTIC_MESSAGE, 1));
    assertEquals("the cause", back.getMessageParam(DIAGNOSTIC_MESSAGE, 2));
    assertTrue(back.getMessageParam(DIAGNOSTIC_MESSAGE, 3).startsWith("java.lang.IllegalStateException: the cause"));
    // An exception built from the component alone also round-trips.
    assertEquals("CATComSidlError", CATSidlException.unstream(new CATSidlException("CATComSidlError").stream()).getComponent());
  }

  @Test
  void malformedBytesGiveNull()
  {
    byte[] bytes = withParameters().stream();
    // Half the bytes end inside a field, and unstream answers null instead of throwing.
    assertNull(CATSidlException.unstream(Arrays.copyOf(bytes, bytes.length / 2)));
    // the first parameter's length, after the header, catalog and message id, beyond the end
    Arrays.fill(bytes, 20 + 16 + 18, 20 + 16 + 18 + 4, (byte) 0x7f);
    // 0x7f7f7f7f as a length reaches far past the end of the array, so parsing fails and gives
    // null.
    assertNull(CATSidlException.unstream(bytes));
  }
}
