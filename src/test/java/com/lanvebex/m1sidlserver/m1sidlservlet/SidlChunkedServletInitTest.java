/*
 * Starts SidlChunkedServlet in an embedded Jetty on a temporary web app whose
 * WEB-INF/resources/sidlproc folder holds one XMLSidl declaration per processor, then checks how
 * the servlet copes when declared processors fail to load. A processor whose constructor throws a
 * FATAL ERROR message must make the servlet unavailable. Other constructor failures, unknown
 * classes and declarations that do not parse leave the processors that did load answering. With no
 * processor loaded a GET gets 501; with some loaded but no PLMSidlComServicesProcessor it gets
 * 500.
 */
package com.lanvebex.m1sidlserver.m1sidlservlet;

import static com.lanvebex.m1sidlserver.m1sidlservlet.SidlTestPackets.LAST;
import static com.lanvebex.m1sidlserver.m1sidlservlet.SidlTestPackets.body;
import static com.lanvebex.m1sidlserver.m1sidlservlet.SidlTestPackets.packet;
import static com.lanvebex.m1sidlserver.m1sidlservlet.SidlTestPackets.post;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATSidlException;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Deploys the servlet on web app layouts of the test's own, each declaring its processors.
 */
class SidlChunkedServletInitTest
{
  /**
   * Its constructor always throws, so it can never be built; only the message text sets it apart
   * from FailingProcessor.
   */
  public static class FatalProcessor extends SidlEchoProcessor
  {
    public FatalProcessor() throws CATSidlException
    {
      throw new CATSidlException("PLMSidlInitException", "FATAL ERROR : no database");
    }
  }

  public static class FailingProcessor extends SidlEchoProcessor
  {
    public FailingProcessor() throws CATSidlException
    {
      throw new CATSidlException("PLMSidlInitException", "retry later");
    }
  }

  /**
   * JUnit supplies a fresh temporary directory for each test as the web app root.
   */
  @TempDir
  Path _WebApp;
  Server _Server;
  ServletHolder _Holder;

  /** Declares each name=class pair and starts the servlet on that layout; returns its URL. */
  String deploy(String... i_declarations) throws Exception
  {
    Path sidlproc = Files.createDirectories(_WebApp.resolve("WEB-INF/resources/sidlproc"));
    for (String declaration : i_declarations)
    {
      String[] nameAndClass = declaration.split("=");
      // The name becomes both the file name and the Description; with Broken=\" the Class
      // attribute gets a stray quote, so the file does not parse.
      Files.writeString(sidlproc.resolve(nameAndClass[0] + ".XMLSidl"),
        "<SidlProcessor Description=\"" + nameAndClass[0] + "\" Class=\"" + nameAndClass[1] + "\"/>");
    }
    // Port 0 lets the system pick a free port, which is read back from the connector once the
    // server has started.
    _Server = new Server(new InetSocketAddress("127.0.0.1", 0));
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    // The servlet finds the sidlproc folder under this resource base.
    context.setResourceBase(_WebApp.toString());
    // The holder is kept so a test can read the UnavailableException raised during the servlet's
    // initialisation.
    _Holder = context.addServlet(SidlChunkedServlet.class, "/SidlChunked");
    _Server.setHandler(context);
    _Server.start();
    return "http://127.0.0.1:" + ((ServerConnector) _Server.getConnectors()[0]).getLocalPort() + "/SidlChunked";
  }

  @AfterEach
  void stop() throws Exception
  {
    _Server.stop();
  }

  static int get(String i_url) throws Exception
  {
    // Opens a GET connection and returns only the status code; the body is never read.
    return ((HttpURLConnection) new URL(i_url).openConnection()).getResponseCode();
  }

  @Test
  void fatalProcessorTakesTheServletOutOfService() throws Exception
  {
    get(deploy("Fatal=" + FatalProcessor.class.getName()));
    // The GET above started the servlet, since no init order is set, and its status is not
    // checked; the holder now keeps the init failure.
    assertEquals("no available SidlServlet", _Holder.getUnavailableException().getMessage());
  }

  @Test
  void otherFailuresAreLoggedAndTheRestServe() throws Exception
  {
    // Three declarations: one whose constructor throws a non-fatal error, one naming an absent
    // class, and Echo, which must still serve.
    String url = deploy("Failing=" + FailingProcessor.class.getName(), "Missing=com.example.NoSuchProcessor",
                        "Echo=" + SidlEchoProcessor.class.getName());
    // A single little-endian packet flagged LAST addressed to Echo; the answer is decoded with the
    // same bridge the client side uses.
    byte[] answer = post(url + "?cmd=Sidl+Request", packet(ByteOrder.LITTLE_ENDIAN, "Echo", LAST, body(ByteOrder.LITTLE_ENDIAN, "alpha"), false));
    assertEquals("alpha", new SidlChunkedInputStreamBridge(new ByteArrayInputStream(answer)).readString());
    // no PLMSidlComServicesProcessor here
    assertEquals(500, get(url));
  }

  @Test
  void definitionThatDoesNotParseLeavesTheLoadedOneServing() throws Exception
  {
    // 500, not 501: a processor loaded, though not PLMSidlComServicesProcessor
    assertEquals(500, get(deploy("Broken=\"", "Echo=" + SidlEchoProcessor.class.getName())));
  }

  @Test
  void noLoadedProcessorAnswers501() throws Exception
  {
    // The only declaration names a class that cannot be found, so no processor loads at all.
    assertEquals(501, get(deploy("Missing=com.example.NoSuchProcessor")));
  }
}
