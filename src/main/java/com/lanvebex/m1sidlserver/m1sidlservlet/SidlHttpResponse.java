/*
 * Exposes only the SIDL output stream passed to the constructor; the servlet response argument is
 * not stored.
 */
package com.lanvebex.m1sidlserver.m1sidlservlet;

import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATISidlOutputStream;
import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATISidlResponse;

import jakarta.servlet.http.HttpServletResponse;

final class SidlHttpResponse implements CATISidlResponse
{
  private final CATISidlOutputStream outputStream ;


  public SidlHttpResponse(HttpServletResponse i_response, CATISidlOutputStream i_outputStream)
  {
    outputStream = i_outputStream ;
  }


  public CATISidlOutputStream getOutputStream ()
  {
    return outputStream ;
  }

}
