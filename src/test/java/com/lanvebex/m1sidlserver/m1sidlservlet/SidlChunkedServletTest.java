package com.lanvebex.m1sidlserver.m1sidlservlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATSidlException;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the real web app of src/main/webapp, with the test's own processor declared beside it
 * from src/test/webapp, in an embedded Jetty.
 */
class SidlChunkedServletTest
{
  static Server _Server;
  static String _Url;

  @BeforeAll
  static void start() throws Exception
  {
    _Server = new Server(new InetSocketAddress("127.0.0.1", 0));
    WebAppContext context = new WebAppContext();
    context.setContextPath("/");
    context.setBaseResource(new ResourceCollection(Resource.newResource("src/main/webapp"), Resource.newResource("src/test/webapp")));
    _Server.setHandler(context);
    _Server.start();
    _Url = "http://127.0.0.1:" + ((ServerConnector) _Server.getConnectors()[0]).getLocalPort();
  }

  @AfterAll
  static void stop() throws Exception
  {
    _Server.stop();
  }

  static HttpURLConnection request(String i_method, String i_query) throws Exception
  {
    HttpURLConnection connection = (HttpURLConnection) new URL(_Url + "/SidlChunked" + i_query).openConnection();
    connection.setRequestMethod(i_method);
    return connection;
  }

  @Test
  void helloHeadAndGet() throws Exception
  {
    HttpURLConnection hello = request("POST", "?cmd=Hello");
    assertEquals("application/octet-stream", hello.getContentType());
    assertEquals("ServerAnswersHello", new String(hello.getInputStream().readAllBytes(), "UTF8"));
    for (String method : new String[] {"HEAD", "GET"})
    {
      HttpURLConnection connection = request(method, "");
      assertEquals(200, connection.getResponseCode());
      assertEquals("true", connection.getHeaderField("X-SIDL"));
      assertEquals(method.equals("HEAD") ? 2 : 0, connection.getContentLength());
    }
  }

  /** Sends the strings in packets of at most 16 bytes and reads the echo back. */
  static String[] bridgeRoundTrip(String i_processor, String... i_strings) throws Exception
  {
    SidlChunkedOutputStreamBridge out = new SidlChunkedOutputStreamBridge(null, 16, 1024, _Url);
    out.setProcessorName(i_processor);
    out.open();
    for (String string : i_strings)
      out.writeString(string);
    out.flush();
    try
    {
      SidlChunkedInputStreamBridge in = new SidlChunkedInputStreamBridge(out.getConnection().getInputStream());
      String[] answer = new String[i_strings.length];
      for (int i = 0; i < answer.length; i++)
        answer[i] = in.readString();
      return answer;
    }
    finally
    {
      out.close();
    }
  }

  @Test
  void bridgeRoundTripToBothDeclarations() throws Exception
  {
    String[] strings = {"alpha", "a string long enough to take several packets", "gamma"};
    for (String processor : new String[] {"PLMSidlComServicesProcessor", "SidlEchoProcessor"})
      assertEquals(java.util.List.of(strings), java.util.List.of(bridgeRoundTrip(processor, strings)));
  }

  @Test
  void unknownProcessorGetsTheErrorBack() throws Exception
  {
    CATSidlException error = assertThrows(CATSidlException.class, () -> bridgeRoundTrip("NoSuchProcessor", "alpha"));
    assertEquals("CATComSidlError", error.getComponent());
    assertEquals("CATComSidl_151006", error.getMsgId());
  }
}
