/*
 * Forwards attribute and id calls to the request's servlet session. When the variable
 * DSYSysStrongAuthenticationSupport equals "x509", it also checks that the LogonUser request
 * parameter matches a given certificate user.
 */
package com.lanvebex.m1sidlserver.m1sidlservlet;

import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATISidlSession;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

class SidlHttpSession implements CATISidlSession
{
  private final HttpSession session ;
  private HttpServletRequest _Request;
  private static boolean _modeX509;

  /**
   * Read once, when the class loads, so a later change to the environment variable has no effect
   * on this process.
   */
  static
  {
    String sysStrongSpt = System.getenv("DSYSysStrongAuthenticationSupport");
    _modeX509 = false;
    if (sysStrongSpt != null) {
      if (sysStrongSpt.equals("x509")) {
        _modeX509 = true;
        System.out.println("Info: DSYSysStrongAuthenticationSupport is activated");
      }
    }
  }

  public SidlHttpSession(HttpServletRequest i_request)
  {
    _Request = i_request;
    session = i_request.getSession () ;
  }


  public Object getAttribute(String i_name)
  {
    return session.getAttribute(i_name) ;
  }


  public void setAttribute(String i_name, Object i_value)
  {
    session.setAttribute(i_name, i_value);
  }


  public void removeAttribute(String i_name)
  {
    session.removeAttribute(i_name) ;
  }

  /**
   * Returns quietly when x509 mode is off. Otherwise it returns when LogonUser equals the
   * certificate user, and logs and throws a plain Exception when they differ.
   */
  public void CheckX509UserName(String iUserInCertificate) throws Exception
  {
    if(_modeX509)
    {
        if(_Request.getParameter("LogonUser").equals(iUserInCertificate))
        {
            return;//Logon user match user into certificate
        }
        System.out.println("Security Warning: Certificate user different from logon user");
        throw new Exception();
    }
  }

  public String  getId()
  {
    return session.getId();
  }

}
