/*
 * Boots the full web app in an embedded Jetty once for all tests and exercises SidlChunkedServlet
 * end to end over HTTP. The Hello command, HEAD and GET check the handshake answers. The round
 * trips send strings through SidlChunkedOutputStreamBridge in 16-byte packets and read the answer
 * with SidlChunkedInputStreamBridge, against both processor declarations. Other tests check that
 * unknown and throwing processors reach the client as CATSidlException, that
 * SidlRequestTestProcessor sees the query parameters, headers, session and forwarded scheme, and
 * that a big-endian request marked SBE=True is answered in that order.
 */
package com.lanvebex.m1sidlserver.m1sidlservlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATSidlException;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.eclipse.jetty.server.HttpConnectionFactory;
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
  /**
   * Base URL with no path; each request appends /SidlChunked and its query.
   */
  static String _Url;

  @BeforeAll
  static void start() throws Exception
  {
    _Server = new Server(new InetSocketAddress("127.0.0.1", 0));
    WebAppContext context = new WebAppContext();
    context.setContextPath("/");
    // src/test/webapp is layered over src/main/webapp, so the test processor's declaration sits
    // beside the real ones; both paths are relative to the working directory the tests run in.
    context.setBaseResource(new ResourceCollection(Resource.newResource("src/main/webapp"), Resource.newResource("src/test/webapp")));
    _Server.setHandler(context);
    ServerConnector connector = (ServerConnector) _Server.getConnectors()[0];
    // X-Forwarded-Proto tells the servlet a request came over TLS
    connector.getConnectionFactory(HttpConnectionFactory.class).getHttpConfiguration().addCustomizer(new ForwardedRequestCustomizer());
    _Server.start();
    // The port is read only after start, since port 0 is bound at that point.
    _Url = "http://127.0.0.1:" + connector.getLocalPort();
  }

  @AfterAll
  static void stop() throws Exception
  {
    _Server.stop();
  }

  static HttpURLConnection request(String i_method, String i_query) throws Exception
  {
    // HttpURLConnection connects lazily, so the request method can still be set after
    // openConnection.
    HttpURLConnection connection = (HttpURLConnection) new URL(_Url + "/SidlChunked" + i_query).openConnection();
    connection.setRequestMethod(i_method);
    return connection;
  }

  @Test
  void helloHeadAndGet() throws Exception
  {
    // POST with cmd=Hello gets a fixed octet-stream text instead of SIDL packets.
    HttpURLConnection hello = request("POST", "?cmd=Hello");
    assertEquals("application/octet-stream", hello.getContentType());
    assertEquals("ServerAnswersHello", new String(hello.getInputStream().readAllBytes(), "UTF8"));
    for (String method : new String[] {"HEAD", "GET"})
    {
      HttpURLConnection connection = request(method, "");
      assertEquals(200, connection.getResponseCode());
      assertEquals("true", connection.getHeaderField("X-SIDL"));
      // HEAD must report a Content-Length of 2 and GET one of 0; only the header fields are read.
      assertEquals(method.equals("HEAD") ? 2 : 0, connection.getContentLength());
    }
  }

  /** Sends the strings to the processor; returns the reader of its answer. */
  static SidlChunkedInputStreamBridge send(SidlChunkedOutputStreamBridge i_out, String i_processor, String... i_strings) throws Exception
  {
    // The processor name is set before open, and the connection is fetched only after flush has
    // sent the packets.
    i_out.setProcessorName(i_processor);
    i_out.open();
    for (String string : i_strings)
      i_out.writeString(string);
    i_out.flush();
    return new SidlChunkedInputStreamBridge(i_out.getConnection().getInputStream());
  }

  /** Sends the strings in packets of at most 16 bytes and reads as many back. */
  static String[] bridgeRoundTrip(String i_processor, String... i_strings) throws Exception
  {
    // With no output stream and a server address, the bridge makes its own HTTP connection; the
    // 16-byte packet cap makes the longer strings span several packets.
    SidlChunkedOutputStreamBridge out = new SidlChunkedOutputStreamBridge(null, 16, 1024, _Url);
    try
    {
      SidlChunkedInputStreamBridge in = send(out, i_processor, i_strings);
      String[] answer = new String[i_strings.length];
      for (int i = 0; i < answer.length; i++)
        answer[i] = in.readString();
      return answer;
    }
    finally
    {
      // Closed in finally so the connection is released even when reading the answer throws, as in
      // the error tests.
      out.close();
    }
  }

  @Test
  void bridgeRoundTripToBothDeclarations() throws Exception
  {
    String[] strings = {"alpha", "a string long enough to take several packets", "gamma"};
    // Both declarations must give back the same strings in the same order.
    for (String processor : new String[] {"PLMSidlComServicesProcessor", "SidlEchoProcessor"})
      assertEquals(List.of(strings), List.of(bridgeRoundTrip(processor, strings)));
  }

  @Test
  void oneBridgeSendsTwoMessages() throws Exception
  {
    SidlChunkedOutputStreamBridge out = new SidlChunkedOutputStreamBridge(null, 16, 1024, _Url);
    // The same bridge is opened, used and closed twice, so close must leave it fit for a second
    // request.
    for (int i = 0; i < 2; i++)
    {
      SidlChunkedInputStreamBridge in = send(out, "SidlEchoProcessor", "alpha", "a string long enough to take several packets", "gamma");
      assertEquals("alpha", in.readString());
      assertEquals("a string long enough to take several packets", in.readString());
      assertEquals("gamma", in.readString());
      out.close();
    }
  }

  @Test
  void unknownProcessorGetsTheErrorBack() throws Exception
  {
    // The error raised on the server travels back in the answer and the reading bridge rethrows it
    // with its component and message id.
    CATSidlException error = assertThrows(CATSidlException.class, () -> bridgeRoundTrip("NoSuchProcessor", "alpha"));
    assertEquals("CATComSidlError", error.getComponent());
    assertEquals("CATComSidl_151006", error.getMsgId());
  }

  @Test
  void processorIsHandedTheRequestAndSession() throws Exception
  {
    SidlChunkedOutputStreamBridge out = new SidlChunkedOutputStreamBridge(null, 16, 1024, _Url);
    // The override adds LogonUser=bob to the query, which the processor stores in the session and
    // writes back.
    out.setServerUrl(new URL(_Url + "/SidlChunked?cmd=Sidl+Request&LogonUser=bob"));
    out.addRequestProperty("X-Sidl-Test", "extra header");
    // With ForwardedRequestCustomizer installed, this header makes the request count as https, so
    // the web app URL starts with https.
    out.addRequestProperty("X-Forwarded-Proto", "https");
    SidlChunkedInputStreamBridge in = send(out, "SidlRequestTestProcessor", "request");
    // The web app URL is the base URL with its scheme changed, and no path since the context is /.
    assertEquals(_Url.replace("http:", "https:"), in.readString());
    assertEquals("bob", in.readString());
    String sessionId = in.readString();
    // The session id the processor wrote must appear in the cookie set on this response.
    assertTrue(out.getConnection().getHeaderField("Set-Cookie").contains(sessionId));
    // true means the servlet context of the SIDL request is the same object as that of the
    // underlying HTTP request.
    assertEquals("true", in.readString());
    assertEquals("context object", in.readString());
    // first shows the second attach under the same name did not replace the first adapter, and
    // detached shows the attribute is gone.
    assertEquals("first detached", in.readString());
    assertEquals("extra header", in.readString());
    boolean x509 = "x509".equals(System.getenv("DSYSysStrongAuthenticationSupport"));
    // The X509 outcome depends on this environment variable: when it is x509 only bob, the logon
    // user, is accepted.
    assertEquals(x509 ? "accepted refused" : "accepted accepted", in.readString());
    out.close();
  }

  @Test
  void throwingProcessorPrintsTheEventAndTheClientGetsTheError() throws Exception
  {
    // throw is no known command, so the processor throws IllegalStateException, and the servlet
    // reports it through PrintEvent before answering with the error.
    CATSidlException error = assertThrows(CATSidlException.class, () -> bridgeRoundTrip("SidlRequestTestProcessor", "throw"));
    assertEquals("CATComSidl_155003", error.getMsgId());
    Map<String, Object> event = SidlRequestTestProcessor._LastEvent;
    assertEquals("SidlRequestTestProcessor", event.get("processor"));
    assertEquals("PLMQL", event.get("servlet_type"));
    // error_source names the processor's source file followed by a bracketed position.
    assertTrue(((String) event.get("error_source")).startsWith("SidlRequestTestProcessor.java["));
  }

  @Test
  void bigEndianRequestAfterTheQueryStart() throws Exception
  {
    ByteOrder be = ByteOrder.BIG_ENDIAN;
    // SBE=True follows cmd in the query; the header and body are big-endian, deflated and flagged
    // LAST, carrying numbers, 41 and 1.25.
    byte[] answer = SidlTestPackets.post(_Url + "/SidlChunked?cmd=Sidl+Request&SBE=True",
      SidlTestPackets.packet(be, "SidlRequestTestProcessor", SidlTestPackets.LAST, SidlTestPackets.body(be, "numbers", 41, 1.25), true));
    // The answer holds raw values, no strings: a 4-byte int and an 8-byte double, big-endian as
    // the request was, which ByteBuffer's default order reads; 41 + 1 gives 42 and 1.25 * 2 gives
    // 2.5.
    byte[] values = new byte[12];
    new SidlChunkedInputStreamBridge(new ByteArrayInputStream(answer)).readFully(values);
    ByteBuffer buffer = ByteBuffer.wrap(values);
    assertEquals(42, buffer.getInt());
    assertEquals(2.5, buffer.getDouble());
  }
}
