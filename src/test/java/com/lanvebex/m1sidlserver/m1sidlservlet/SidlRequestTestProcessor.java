/*
 * Acts as a processor for the servlet tests: it reads a command string and answers either computed
 * numbers or, for request, a fixed sequence of strings. That sequence reports the web app URL,
 * session user and id, context sameness, the stored table object, activation adapters, a request
 * header and two X509 checks, in the order SidlChunkedServletTest reads them. Any other command
 * throws, and PrintEvent keeps the event map in a static field for inspection.
 */
package com.lanvebex.m1sidlserver.m1sidlservlet;

import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATISidlInputStream;
import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATISidlOutputStream;
import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATISidlRequest;
import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATISidlResponse;
import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATISidlSession;
import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATISidlSessionActivationAdapter;
import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATISidlStreamProcessor;

import jakarta.servlet.http.HttpSessionActivationListener;

import java.util.Map;

/**
 * The tests' processor. "numbers" answers the int read plus one and the double read times two;
 * "request" answers what the request and session it is handed hold; any other command throws.
 */
public class SidlRequestTestProcessor implements CATISidlStreamProcessor
{
  /** The map PrintEvent last built with FillEventMap. */
  static volatile Map<String, Object> _LastEvent;

  public void execute(CATISidlRequest i_request, CATISidlResponse i_response) throws Exception
  {
    CATISidlInputStream in = i_request.getInputStream();
    CATISidlOutputStream out = i_response.getOutputStream();
    // The first string is the command; everything read after it depends on it.
    String command = in.readString();
    if ("numbers".equals(command))
    {
      // The int is read before the double, matching the order of the request body.
      out.writeInt(in.readInt() + 1);
      out.writeDouble(in.readDouble() * 2);
      return;
    }
    // Any other command, such as throw, ends in IllegalStateException with the command as its
    // message.
    if (!"request".equals(command))
      throw new IllegalStateException(command);

    CATISidlSession session = i_request.getSession();
    i_request.setDTMObjectInTable("CTX", "context object");
    session.setAttribute("user", i_request.getParameter("LogonUser"));
    // A one-element array lets the anonymous adapters record which one was activated.
    String[] activated = new String[1];
    CATISidlSessionActivationAdapter.attachActivationListenerToSession(session, "adapter", adapter(activated, "first"));
    // A second attach under the same name; the caller expects first afterwards, so this one must
    // not replace it.
    CATISidlSessionActivationAdapter.attachActivationListenerToSession(session, "adapter", adapter(activated, "second"));
    ((HttpSessionActivationListener) session.getAttribute("adapter")).sessionDidActivate(null);
    // Detached after activation, so the attribute is expected to be gone when written below.
    CATISidlSessionActivationAdapter.detachActivationListenerFromSession(session, "adapter");

    out.writeString(i_request.getWebAppURL());
    out.writeString((String) session.getAttribute("user"));
    out.writeString(session.getId());
    out.writeString(String.valueOf(i_request.getServletContext() == i_request.getRequest().getServletContext()));
    out.writeString((String) i_request.getDTMObjectInTable("CTX"));
    out.writeString(activated[0] + (session.getAttribute("adapter") == null ? " detached" : " attached"));
    out.writeString(i_request.getRequest().getHeader("X-Sidl-Test"));
    // bob and alice are checked against the session; each reports accepted or refused by whether
    // the check throws.
    out.writeString(checkX509(session, "bob") + " " + checkX509(session, "alice"));
  }

  static CATISidlSessionActivationAdapter adapter(final String[] o_activated, final String i_name)
  {
    return new CATISidlSessionActivationAdapter()
    {
      public void sessionDidActivate(CATISidlSession session)
      {
        o_activated[0] = i_name;
      }
    };
  }

  /**
   * Any exception from CheckX509UserName counts as refused.
   */
  static String checkX509(CATISidlSession i_session, String i_user)
  {
    try
    {
      i_session.CheckX509UserName(i_user);
      return "accepted";
    }
    catch (Exception e)
    {
      return "refused";
    }
  }

  public void OnBrokenPipe(CATISidlRequest i_request) throws Exception
  {
  }

  /**
   * Called with the failure the servlet reports; keeps FillEventMap's map, which holds the
   * processor, servlet type and error source.
   */
  public void PrintEvent(Throwable thr, String methodLabel, String id, Map<String, Object> metaData, int severityLevel, String payloadType)
  {
    _LastEvent = FillEventMap(thr, methodLabel, metaData);
  }
}
