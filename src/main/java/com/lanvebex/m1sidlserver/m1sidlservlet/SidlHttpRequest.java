/*
 * Wraps a servlet request for the SIDL layer, pairing it with an input stream built by the caller
 * and a session wrapper created once in the constructor. Callers read parameters, the raw request
 * and a base URL through it, and can keep objects by key for the life of this wrapper. The servlet
 * context stays null until setServletContext is called.
 */
package com.lanvebex.m1sidlserver.m1sidlservlet;

import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATISidlInputStream;
import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATISidlRequest;
import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATISidlSession;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Hashtable;

final class SidlHttpRequest implements CATISidlRequest
{
  
  private final HttpServletRequest request;
  private final CATISidlInputStream inputStream;
  private SidlHttpSession _Session;
  private ServletContext _ServletContext;
  private Hashtable _DTMTable;


  public SidlHttpRequest (HttpServletRequest i_request, CATISidlInputStream i_inputStream)
  {
    request = i_request ;
    inputStream = i_inputStream ;
    // The session wrapper is built at once, so the servlet session is fetched with getSession() as
    // soon as this object exists.
    _Session = new SidlHttpSession(request);
    _DTMTable = new Hashtable();
  }


  public CATISidlInputStream getInputStream ()
  {
    return inputStream ;
  }


  public CATISidlSession getSession ()
  {
    return _Session ;
  }


  public String getWebAppURL ()
   {
    StringBuffer urlBuffer = new StringBuffer(request.getScheme().toLowerCase());
    if (urlBuffer.indexOf("/") != -1) {
      urlBuffer = new StringBuffer(urlBuffer.substring(0, urlBuffer.indexOf("/")));
    }
    urlBuffer.append("://");
    urlBuffer.append(request.getServerName());
    urlBuffer.append(':');
    urlBuffer.append(request.getServerPort());
    urlBuffer.append(request.getContextPath());

    return urlBuffer.toString() ;
  }


  public String getParameter (String i_name)
   {
    return request.getParameter(i_name) ;
  }


  public HttpServletRequest getRequest ()
   {
    return request ;
  }

  public void setServletContext(ServletContext isc)
  {
     _ServletContext = isc;
  }

  public ServletContext getServletContext()
  {
     return _ServletContext;
  }

  /**
   * The table is a Hashtable, so a null key or value throws NullPointerException, and a repeated
   * key replaces the older value.
   */
  public void setDTMObjectInTable(String iKey, Object iValue)
  {
    _DTMTable.put(iKey, iValue);
  }

  public Object getDTMObjectInTable(String iKey)
  {
    return _DTMTable.get(iKey);
  }

}
