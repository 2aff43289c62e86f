/*
 * Loads stream processors from the .XMLSidl resources under /WEB-INF/resources/sidlproc/ when the
 * servlet starts, and serves chunked SIDL exchanges over HTTP. init parses each definition file,
 * creates one instance of the named class, and stores it in the static _SidlProcessors table under
 * the file name without its extension. HEAD and GET act as probes: they answer 501 when nothing
 * loaded, and otherwise check only the "PLMSidlComServicesProcessor" entry. POST answers a
 * "cmd=Hello" query with fixed bytes. For any other query it reads the chunk header to find the
 * processor name, wraps the request and response in chunked streams sharing one
 * SidlChunkedSharedData, and calls the processor's execute. Failures in either phase are sent back
 * as a CATSidlException through the chunked output stream.
 */
package com.lanvebex.m1sidlserver.m1sidlservlet;

import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATISidlStreamProcessor;
import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATSidlException;
import com.matrixone.jsystem.util.Sys;

import jakarta.servlet.Servlet;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.UnavailableException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Servlet that dispatches chunked SIDL streams to the SIDL processors
 * declared under /WEB-INF/resources/sidlproc/.
 */
public class SidlChunkedServlet extends HttpServlet implements Servlet
{
    /**
     * Static, so every POST in this class loader passes the same lock object to its shared data as
     * the compress mutex.
     */
    protected static final Object _Mutex = new Object ();

    private static final long serialVersionUID = 7623806715317590775L;

    /**
     ** The message catalog containing the resources of the CATSidl module.
     */
    private static final String _msgCatalog = "CATComSidlError" ;

    /**
     ** The identifier for the "No Sidl Processor" error.
     */
    private static final String _msgId = "CATComSidl_151006" ;

    /**
     ** The file type of the SIDL processor definition files.
     */
    private static final String SidlFileType = ".XMLSidl";

    /**
     ** true when no SIDL processor could be loaded.
     */
    private boolean _NoSidlProcessor = false ;

    /**
      * The ServletContext associated with this servlet.
      */
    protected ServletContext _ServletContext = null ;

    /**
     * definitions of the SIDL processors.
     */
    protected static Hashtable _SidlProcessors = new Hashtable();

    /**
     * Set only from the CATComSidlNoPreAnswer environment variable in init, then copied into each
     * request's shared data in doPost.
     */
    protected Boolean _IsCATComSidlNoPreAnswer = false;
    /**
     * When true, init returns right after super.init() and skips the executor and processor
     * loading.
     */
    protected Boolean _IsFirstInitDone = false;

    /**
     * Formats the timestamp prefix on every log line written to System.out.
     */
    private final SimpleDateFormat _DateFormat = new SimpleDateFormat("[yyyy.MM.dd HH:mm:ss:SS]");

		/**
		 * Static pool created in init. doPost uses it to run ping tasks and destroy shuts it down,
		 * so each init call replaces the pool seen by every instance.
		 */
		protected static ExecutorService _MyExecutors = null ;

    public void init()
    throws ServletException
    {
		  super.init();

      SidlTrace.traceText("SidlChunkedServlet.init()");
		  if( _IsFirstInitDone )
				return;

			_MyExecutors = Executors.newCachedThreadPool();

    	// Only the exact string "True" enables the flag; values such as "true" or "TRUE" leave it
    	// false.
    	String IsCATComSidlNoPreAnswer = Sys.getEnvEx("CATComSidlNoPreAnswer");
    	if (null != IsCATComSidlNoPreAnswer && "True".equals(IsCATComSidlNoPreAnswer)){
    		_IsCATComSidlNoPreAnswer = true;
    	}

    	if(_IsCATComSidlNoPreAnswer)
    			System.out.println("CATComSidlNoPreAnswer set to True");
    	else
    		  System.out.println("CATComSidlNoPreAnswer set to False");

      // get the servlet context from the servlet config
      _ServletContext = getServletContext();

      // look at each resource available under the property root
      Set Resources = _ServletContext.getResourcePaths("/WEB-INF/resources/sidlproc/");
      SidlTrace.traceText("resources " + Resources);
      Iterator Itr = Resources.iterator();

      int nbloaded = 0;
      int nberrors = 0;
      // Holds the table's lock for the whole loading loop, so other threads calling the
      // synchronized Hashtable methods wait until every definition is registered.
      synchronized(_SidlProcessors)
      {
        while (Itr.hasNext())
        {
          String path = (String) Itr.next();

          // endsWith is case-sensitive, so a file ending in ".xmlsidl" is ignored.
          if(path.endsWith(SidlFileType) )
          {
            InputStream in = _ServletContext.getResourceAsStream(path);

            String className = null;
            // Strips the path and extension to get the table key:
            // "/WEB-INF/resources/sidlproc/PLMSidlComServicesProcessor.XMLSidl" loses everything
            // up to the last '/' and then its 8-character suffix, leaving
            // "PLMSidlComServicesProcessor". The backslash cut comes first so Windows-style
            // separators are also removed.
            String desc = path.substring(path.lastIndexOf('\\')+1 );
            desc = desc.substring(desc.lastIndexOf('/')+1 );
            desc = desc.substring(0,desc.length() - SidlFileType.length());
            SidlTrace.traceText("processor " + desc);

            try {
              try
              {
                // read the reference file
                DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
                fact.setValidating(false);
                DocumentBuilder dBuilder = fact.newDocumentBuilder();
                // Resolves every external entity, such as a DTD named in the file, to empty input,
                // so parsing never tries to fetch it.
                dBuilder.setEntityResolver(new EntityResolver(){
                    public InputSource resolveEntity(String publicId, String systemId)
                        throws SAXException, java.io.IOException {
                        return new InputSource(new StringReader(""));
                    }
                });
                Document doc = dBuilder.parse(in);
                Element root = doc.getDocumentElement();
                NamedNodeMap attr = root.getAttributes();
                // get the Description
                Node node = attr.getNamedItem("Description");
                String description = node.getNodeValue();
                // get the Class
                Node node1 = attr.getNamedItem("Class");
                className = node1.getNodeValue();
                SidlTrace.traceText("_description "+description);
                SidlTrace.traceText("_className "+className);
                // load and instantiate the processor class
                CATISidlStreamProcessor sidlprocessor = null;
                // Class.forName initializes the class, so static initializer failures surface here
                // as ExceptionInInitializerError, before nbloaded is incremented.
                Class cl = Class.forName(className);
                nbloaded++;
                if( null!=cl )
                {
                  // Requires a no-argument constructor. Exceptions thrown inside it arrive wrapped
                  // in InvocationTargetException. One instance is shared by all requests for this
                  // key, and a later file with the same key replaces it.
                  sidlprocessor = (CATISidlStreamProcessor)cl.getDeclaredConstructor().newInstance();
                  _SidlProcessors.put(desc, new SidlProcessorDefinition(description,className,sidlprocessor));
                }
                else
                {
                  nberrors++;
                }
              }
              catch (ExceptionInInitializerError e)
              {
								Date date = new Date();
								StringWriter sw = new StringWriter();
								e.printStackTrace(new PrintWriter(sw));
								System.out.println(_DateFormat.format(date)+" error initialization of "+ className + " with Class.forName:"+sw.toString());
              }
              catch (LinkageError e)
              {
								Date date = new Date();
								StringWriter sw = new StringWriter();
								e.printStackTrace(new PrintWriter(sw));
								System.out.println(_DateFormat.format(date)+" error linkage fails for "+ className+":"+sw.toString());
              }
              catch (ClassNotFoundException e)
              {
								Date date = new Date();
								StringWriter sw = new StringWriter();
								e.printStackTrace(new PrintWriter(sw));
								System.out.println(_DateFormat.format(date)+" error Class "+ className + " not found:"+sw.toString());
              }
              catch (Throwable e)
              {
                // Unwraps constructor failures so that a CATSidlException thrown by the processor
                // itself is recognised below.
                if(e instanceof InvocationTargetException)
                  e = e.getCause();
                if(e instanceof CATSidlException){
                  CATSidlException sie = (CATSidlException) e;
									Date date = new Date();
									StringWriter sw = new StringWriter();
									e.printStackTrace(new PrintWriter(sw));
									System.out.println(_DateFormat.format(date)+" Error in "+ className + " type " + sie.getComponent() + " message '" + sie.getMsgId() + "':"+sw.toString());
                  // Only a "PLMSidlInitException" component whose message id starts with "FATAL
                  // ERROR :" aborts init with UnavailableException; the finally block still closes
                  // the stream. Any other CATSidlException is logged but not counted in nberrors.
                  if("PLMSidlInitException".equals(sie.getComponent()) && sie.getMsgId().startsWith("FATAL ERROR :"))
                    throw (new UnavailableException("no available SidlServlet"));
                }
                else
                {
									Date date = new Date();
									StringWriter sw = new StringWriter();
									e.printStackTrace(new PrintWriter(sw));
									System.out.println(_DateFormat.format(date)+" error instantiating sidlproc "+ className+ ":"+sw.toString());
                  // A definition that fails before naming its class has loaded none.
                  if(null != className)
                    nberrors++;
                }
              }
            }
            finally
            {
              try
              {
                in.close();
              }
              catch (Exception e)
              {
								Date date = new Date();
								StringWriter sw = new StringWriter();
								e.printStackTrace(new PrintWriter(sw));
								System.out.println(_DateFormat.format(date)+" Catching the following Exception:"+sw.toString());
              }
            }
          }
        }
      }

    	// nbloaded counts classes that Class.forName loaded, and nberrors counts loaded classes whose
    	// instantiation then failed. If no .XMLSidl file is present, both stay 0, so the servlet
    	// still flags that it has no processor and GET and HEAD answer 501.
    	if(nbloaded == nberrors)
    		_NoSidlProcessor = true ;

    }

	/**
	 * shutdown stops the pool from accepting new ping tasks; tasks already running are not
	 * interrupted.
	 */
	public void destroy()
	{
        SidlTrace.traceText("SidlChunkedServlet.destroy()");
        if(null != _MyExecutors)
          _MyExecutors.shutdown();
	}

    private void initSendDefaultResponseSIDL( HttpServletResponse res_ )
    throws ServletException, java.io.IOException
    {
      res_.addHeader("X-SIDL", "true");
    }

    private void initSendDefaultResponseOK( HttpServletResponse res_ )
    throws ServletException, java.io.IOException
    {
      res_.setStatus(HttpServletResponse.SC_OK);
    }

    /**
     * Probe that answers 200 with the two-byte body "OK" when the com-services processor is
     * registered. The cmd parameter is only traced.
     */
    protected void doHead(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, java.io.IOException
    {
      SidlProcessorDefinition sidldef = null ;
      SidlTrace.traceText("SidlChunkedServlet.Headrequest command " + req.getParameter("cmd"));

      initSendDefaultResponseSIDL(res);

      // 501 means init found no processor it could use; see the nbloaded/nberrors check in init.
      if (_NoSidlProcessor)
      {
        res.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
      }
      else
      {
        // Looks up a fixed key rather than anything taken from the request.
        sidldef = (SidlProcessorDefinition)_SidlProcessors.get("PLMSidlComServicesProcessor");
        if(null!=sidldef)
        {
          // get the instance of the associated sidl processor
          CATISidlStreamProcessor sidlprocessor = sidldef.getInstance();
          if (null == sidlprocessor) {
            SidlTrace.traceText("SidlChunkedServlet doHead: cannot instantiate sidl processor " + "PLMSidlComServicesProcessor");
            res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
          }
          // The length 2 matches the two bytes of "OK" written below.
          res.setContentLength(2);
          initSendDefaultResponseOK(res);

          PrintWriter out = res.getWriter();
          try
          {
            out.print("OK");
          }
          finally
          {
            out.close();
          }
        }
        else
        {
          res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
      }
    }

    /**
     * Same checks as doHead, but a success answers 200 with an empty body.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, java.io.IOException
    {
      SidlProcessorDefinition sidldef = null ;
      SidlTrace.traceText("SidlChunkedServlet.Headrequest command " + req.getParameter("cmd"));

      initSendDefaultResponseSIDL(res);

      if (_NoSidlProcessor)
      {
        res.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
      }
      else
      {
        sidldef = (SidlProcessorDefinition)_SidlProcessors.get("PLMSidlComServicesProcessor");
        if(null!=sidldef)
        {
          // get the instance of the associated sidl processor
          CATISidlStreamProcessor sidlprocessor = sidldef.getInstance();
          if (null == sidlprocessor) {
            SidlTrace.traceText("SidlChunkedServlet doHead: cannot instantiate sidl processor " + "PLMSidlComServicesProcessor");
            res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
          }
          res.setContentLength(0);
          initSendDefaultResponseOK(res);
        }
        else
        {
          res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
      }
    }

    /*******************************
     * Post method servlet.
     *
     *******************************/
    protected void doPost(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, java.io.IOException
    {
      // Runs in two phases. The first try reads the stream header and sets up both chunked
      // streams. The second runs the processor, and the finally block reports any error and closes
      // the output.
      CATISidlStreamProcessor sidlprocessor = null ;
      CATSidlException  exception = null ;
      String processor = "" ;

      SidlChunkedInputStream in = null ;
      SidlChunkedOutputStream out = null ;

	    // The raw, undecoded query string; the checks below are plain substring tests on it.
	    String strRequest = req.getQueryString();

      SidlTrace.traceText("SidlChunkedServlet.request command " + strRequest);

      initSendDefaultResponseSIDL(res);

	    SidlChunkedSharedData sharedData = new SidlChunkedSharedData();

      try{
        if(strRequest!=null)
        {
          // indexOf == 0 means the query must start with "cmd=Hello". The reply is the 18 UTF-8
          // bytes of "ServerAnswersHello", written directly without chunk framing.
          if (strRequest.indexOf("cmd=Hello")==0)
          {
            initSendDefaultResponseOK(res);
            res.setContentType("application/octet-stream");
            final String txt = "ServerAnswersHello";
            final byte []txtBytes = txt.getBytes("UTF8");
            OutputStream os = res.getOutputStream();
            os.write(txtBytes,0,txtBytes.length);
            res.flushBuffer();
            return;
          }
          else
          {
						sharedData.SetCompressMutex(_Mutex);
            sharedData.SetResponse(res);

    			  // The test is > 0, so "SBE=True" is detected anywhere except at the very start
    			  // of the query.
    			  if(strRequest.indexOf("SBE=True")>0)
    			  	sharedData.SetBigEndian(true);

    			  // Each request gets its own ping lock, unlike the compress mutex, which is
    			  // shared.
    			  sharedData.SetPingMutex(new Object ());
            in = new SidlChunkedInputStream(req.getInputStream(),sharedData);
            sharedData.SetReadBeginTime();
            // The header has to be read before getProcessor can return the name. The flags below
            // are set before getNextChunk reads on.
            in.getNextHeader();
            processor = in.getProcessor();
            // These two processor names mark the request as unauthenticated and switch off
            // compressed answers.
            if (processor.equals("ComServiceProcessor") || processor.equals("PLMSidlComServicesProcessor"))
            {
            	sharedData.SetUnAuthProcessor(true);
            	sharedData.SetCompressedAnswer(false);
            }
            boolean isCATComSidlNoPreAnswer = sharedData.GetCATComSidlNoPreAnswer();
            // The request flag ends up as the OR of both flags. For example, servlet true and
            // request false sets it true; servlet false and request false changes nothing.
            if(_IsCATComSidlNoPreAnswer || true == isCATComSidlNoPreAnswer)
            {
            	if(!isCATComSidlNoPreAnswer)
             		sharedData.SetCATComSidlNoPreAnswer(_IsCATComSidlNoPreAnswer);
            }
            in.getNextChunk();
            // An unknown name leaves sidlprocessor null. The second try then throws a
            // CATSidlException with _msgId ("No Sidl Processor").
            SidlProcessorDefinition sidldef = (SidlProcessorDefinition)_SidlProcessors.get(processor);
            if (null!= sidldef) {
              // get the instance of the associated sidl processor
              sidlprocessor = sidldef.getInstance();
            }

            sharedData.SetProcessorName( processor );
            sharedData.SetSessionId( new SidlHttpSession(req).getId() );

            res.setContentType("application/octet-stream");
            // The output stream reuses the packet size and compression trigger announced in the
            // input header.
            out = new SidlChunkedOutputStream(res.getOutputStream(),sharedData,in.getMaxPacketSize(),in.getCompressionTrigger());
          }// end of else for sending hello
        }
        else
          return;
      }
      catch(Throwable t)
      {
          java.util.Date date= new java.util.Date();
          StringWriter sw = new StringWriter();
          t.printStackTrace(new PrintWriter(sw));
          System.out.println(_DateFormat.format(date)+" ThrId["+Thread.currentThread().getId()+"]Processor["+sharedData.GetProcessorName()+"]SessionId["+sharedData.GetSessionId()+"] Exception:"+sw.toString());

          // Setup failures are wrapped with message id CATComSidl_155003, sent back through the
          // chunked stream and closed here. The return keeps the processing phase from running.
          exception = new CATSidlException(t,_msgCatalog,"CATComSidl_155003");
          try{
              if(null==out)
              {
                  out = new SidlChunkedOutputStream(res.getOutputStream(),sharedData,in.getMaxPacketSize(),in.getCompressionTrigger());
              }
              out.sendError(exception);
              out.close();
              out.Sidlclose();
          }
          catch(Throwable tt)
          {
              // Appends the second trace to the same StringWriter, so this log line carries both
              // stack traces.
              tt.printStackTrace(new PrintWriter(sw));
              System.out.println(_DateFormat.format(date)+" ThrId["+Thread.currentThread().getId()+"]Processor["+sharedData.GetProcessorName()+"]SessionId["+sharedData.GetSessionId()+"] Exception:"+sw.toString());
          }
          return;
      }
      try
      {
        if(sidlprocessor!=null){
            SidlHttpRequest sreq = new SidlHttpRequest(req, in);
            sreq.setServletContext(_ServletContext);
            SidlHttpResponse sres = new SidlHttpResponse(res, out);

            // Status 200 is set before the processor writes anything through sres.
            initSendDefaultResponseOK(res);

            // When the shared data asks for pinging, a SidlChunkedPingThread that shares both
            // streams and the processor runs on the pool alongside execute. Otherwise the main
            // thread is told it may write directly.
            if(sharedData.IsPingThreadOn())
            {
					        SidlChunkedPingThread secondThread = new SidlChunkedPingThread(143L, in,out,sreq,sharedData,sidlprocessor);
                  _MyExecutors.execute(secondThread);
            } else
            	sharedData.MainThreadCanWrite(true);

            // Runs on the container's request thread and returns once the processor has finished
            // the exchange.
            sidlprocessor.execute(sreq,sres);
        }
        else
        {
          SidlTrace.traceText("SidlChunkedServlet doPost: cannot instantiate sidl processor " +processor);
          throw (new CATSidlException(_msgCatalog,_msgId));
        }
      }
      catch(CATSidlException t)
      {
  		  String message = t.getMessage();
  				if( message == null )
  					message = "Unknown exception" ;
  				if( sidlprocessor!=null )
  					sidlprocessor.PrintEvent(t,processor,"LOGIN",null,-1,message);
		          java.util.Date date= new java.util.Date();
		          StringWriter sw = new StringWriter();
		          t.printStackTrace(new PrintWriter(sw));
		          System.out.println(_DateFormat.format(date)+" ThrId["+Thread.currentThread().getId()+"]Processor["+sharedData.GetProcessorName()+"]SessionId["+sharedData.GetSessionId()+"] Exception:"+sw.toString());
          exception = t;
      }
      catch(Throwable t)
      {
  		  String message = t.getMessage();
  				if( message == null )
  					message = "Unknown exception" ;
  				if( sidlprocessor!=null )
	  			  sidlprocessor.PrintEvent(t,processor,"LOGIN",null,-2,message);
		          java.util.Date date= new java.util.Date();
		          StringWriter sw = new StringWriter();
		          t.printStackTrace(new PrintWriter(sw));
		          System.out.println(_DateFormat.format(date)+" ThrId["+Thread.currentThread().getId()+"]Processor["+sharedData.GetProcessorName()+"]SessionId["+sharedData.GetSessionId()+"] Exception:"+sw.toString());
          exception = new CATSidlException(t,_msgCatalog,"CATComSidl_155003");
      }
      finally{
          // If no output stream exists yet, one is built with 1024*1024 packets and trigger 1,
          // since no header values are at hand. Any exception while sending is only reported, so
          // the stream is still closed below.
          if(null!=exception){
              try{
                  if(null==out){
                      res.setContentType("application/octet-stream");
                      out = new SidlChunkedOutputStream(res.getOutputStream(),sharedData,1024*1024,1);
                  }
                  out.sendError(exception);
              }catch(Exception tt){
	          		  String message = tt.getMessage();
                  if( message == null )
	  						        message = "Unknown exception" ;
	  					if( sidlprocessor!=null )
		  			      sidlprocessor.PrintEvent(tt,processor,"LOGIN",null,-3,message);
              }
          }
          // close runs before Sidlclose on every path that created an output stream.
          if(null!=out){
              out.close();
              out.Sidlclose();
          }
      }
    }


    /**
     * Holder for one loaded definition: the file's Description, its Class name and the single
     * processor instance created in init. Instances are stored in _SidlProcessors under the
     * file-name key.
     */
    protected static final class SidlProcessorDefinition
    {
      private final String _description;
      private final String _className;
      private final CATISidlStreamProcessor _instance;

      public SidlProcessorDefinition(final String description, final String className, final CATISidlStreamProcessor instance){
        _description = description;
        _className = className;
        _instance = instance;
      }

      public String getDescription(){
        return _description;
      }

      public String getClassName(){
        return _className;
      }

      public CATISidlStreamProcessor getInstance(){
        return _instance;
      }
    }
}
