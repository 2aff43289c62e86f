package com.lanvebex.m1sidlserver.m1sidlservlet.itf;

import jakarta.servlet.http.HttpSessionActivationListener;
import jakarta.servlet.http.HttpSessionEvent;

/** Role: This abstract class represents an activation adapter of a session in the framework (You 
 * are informed by the sessionDidActivate method by the iManager manager session 
 * that the session is activated/inactivated on the memory). 
 * The class allows you to create a Listener to the session activation and to afterwards create an adapter of type
 * CATISidlSessionActivationAdapter by overriding sessionDidActivate and sessionWillPassivate methods.
 * Then you can call the main API method <b>attachActivationListenerToSession</b>(The adapter is added in the session).
 * The API <b>detachActivationListenerFromSession</b> method exists for detaching activation adapter from the session.
 */
public abstract class CATISidlSessionActivationAdapter {
  /**
   * The default does nothing. Subclasses override only the callbacks they need.
   */
  public void sessionDidActivate(CATISidlSession session) {
  }

  public void sessionWillPassivate(CATISidlSession session) {
  }
  
  /**
   * Does nothing if any argument is null. If the name already holds any attribute, that value is
   * kept and this adapter is not attached, so the first attach under a name wins.
   */
  public static void attachActivationListenerToSession(final CATISidlSession iSession, final String attachementName, final CATISidlSessionActivationAdapter iAdapter) {
    if (null!=iSession && null!=attachementName && null!=iAdapter) {
      if (null==iSession.getAttribute(attachementName)) {
        // The wrapper is an HttpSessionActivationListener so that, once stored as an HttpSession
        // attribute, the container calls it on activation and passivation. The adapter always
        // receives the same CATISidlSession it was attached with.
        HttpSessionActivationListener httpSessionActivationListener = new HttpSessionActivationListener() {
          public void sessionDidActivate(HttpSessionEvent event) {
            iAdapter.sessionDidActivate(iSession);
          }
  
          public void sessionWillPassivate(HttpSessionEvent event) {
            iAdapter.sessionWillPassivate(iSession);
          }
        };
        iSession.setAttribute(attachementName, httpSessionActivationListener);
      }
    }
  }
  
  public static void detachActivationListenerFromSession(final CATISidlSession iSession, final String attachementName) {
    // Unlike attach, there is no null check. It removes whatever value is stored under the name,
    // even if it is not a listener.
    iSession.removeAttribute(attachementName);
  }
}
