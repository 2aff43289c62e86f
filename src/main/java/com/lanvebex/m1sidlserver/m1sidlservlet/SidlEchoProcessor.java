/*
 * Copies the request's SIDL input stream into the response's output stream unchanged, in blocks of
 * up to 4096 bytes, and ignores a broken pipe; the servlet tests declare it as a processor and
 * expect their strings back verbatim.
 */
package com.lanvebex.m1sidlserver.m1sidlservlet;

import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATISidlInputStream;
import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATISidlOutputStream;
import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATISidlRequest;
import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATISidlResponse;
import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATISidlStreamProcessor;

/**
 * Example processor: echoes every byte of the request back.
 */
public class SidlEchoProcessor implements CATISidlStreamProcessor
{
  public void execute(CATISidlRequest i_request, CATISidlResponse i_response) throws Exception
  {
    CATISidlInputStream in = i_request.getInputStream();
    CATISidlOutputStream out = i_response.getOutputStream();
    byte[] buffer = new byte[4096];
    int nb;
    // Stops on the first read that returns zero or less; each positive count is written back at
    // once, so the answer keeps the request's byte order.
    while ((nb = in.read(buffer)) > 0)
      out.write(buffer, 0, nb);
  }

  public void OnBrokenPipe(CATISidlRequest i_request) throws Exception
  {
  }
}
