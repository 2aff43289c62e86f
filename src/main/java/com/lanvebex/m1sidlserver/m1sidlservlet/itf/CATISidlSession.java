package com.lanvebex.m1sidlserver.m1sidlservlet.itf;

/**
 * <font face="Arial" color="Blue" size="+2">Role: </font> This interface represents 
 * a client connection session.
 */
public interface CATISidlSession 
{
    /**
     * Method that allows retrieving a session attribute from its name.
     */
    public Object getAttribute(String key);

    /**
     * Method for storing a session attribute. For example, if 
     * you add an attribute named "X509UserName", it is the name with which the
     * certificate will be mapped and authenticated on the client side. 
     */
    public void setAttribute(String key, Object object);

    /**
     * Attribute removal by its name. 
     */
    public void removeAttribute(String key);
    
    /**
     * This method is the one that will contain the implementation for verifying the
     * X509 certificate received on the client side ("X509UserName" attribute of the 
     * session). In case of success, you will need to fill the session "X509_E_O" attribute 
     * with the distinguished name of the certificate elements. 
     */
    public void CheckX509UserName(String clientData) throws Exception;
    
    /**
     * Returns this session's identifier. This interface sets no rule on its format or uniqueness,
     * so callers should treat it as an opaque string.
     */
    public String getId();
}
