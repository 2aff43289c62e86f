package com.lanvebex.m1sidlserver.m1sidlservlet.itf;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;

/**
 * Role: This interface proposes a general method that sets up, for 
 * any incoming request, a contact with the client and allows to fill a response 
 * with the processing result(a stream and a session).
 * <p><b>Warning:</b> If CATISidlRequest implemented by third party software, this one needs
 * to have a public empty constructor.
 * @see CATISidlSession
 */
public interface CATISidlRequest {
    /**
     * This method allows you to get an input stream on the incoming request
     * @see CATISidlInputStream
     */
    public CATISidlInputStream getInputStream();
    
    /**
     * This method returns the session.
     * @see CATISidlSession
     */
    public CATISidlSession getSession();
    
    /**
     * This method returns the real URL when you call the application 
     * (for example: "http://&quot;...).
     * A single application can be called by several URLs, it will return the 
     * URL used in this occurrence
     */
    public String getWebAppURL();
    
    /**
     * This method returns the value of one of the &lt;InitParm&gt; tags contained in 
     * webapp.xml.
     */
    public String getParameter(String name);
    /**
     * Get the HttpServletRequest<br>
     */
    public HttpServletRequest getRequest();
    
    /**
     * This method allows you to get all Servlet initialization configurations
     * from webapp.xml, you then get data coming from &lt;init-param&gt;, not
     * realized with &lt;InitArg&gt;.
     */
    public ServletContext getServletContext();
    
    /**
     * Method called to store a Java object referenced by its reference ID, instead
     * of transporting it back and forth between client and server.
     * @param refid reference ID
     * @param instance object
     */
    public void setDTMObjectInTable(String refid, Object instance);
    /**
     * Method called by the framework to get from the web application context a Java
     * object form its reference ID.
     * @param refid
     * @return the object referenced by refid
     */
    public Object   getDTMObjectInTable(String refid);
}
