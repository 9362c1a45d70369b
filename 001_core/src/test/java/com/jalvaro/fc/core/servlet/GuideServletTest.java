/*
 * Drives GuideServlet through service() with mock requests. A GET returns an HTML page whose post
 * form targets the request's own absolute URL and whose sample data appears as HTML-escaped XML. A
 * POST prints its content type and raw body to standard output. System.out is swapped to capture
 * that output and restored in finally, so a failing call does not leave later tests printing into
 * the buffer.
 */
package com.jalvaro.fc.core.servlet;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Job 11: the guide page, and what is posted back to it. */
public class GuideServletTest {

  private final GuideServlet servlet = new GuideServlet();

  @Test
  public void getShowsTheGuideAndPostPrintsWhatCameBack() throws Exception {
    MockHttpServletRequest get = new MockHttpServletRequest("GET", "/fc/test.guide");
    get.setServerName("forms.test");
    get.setServerPort(8080);
    get.setContextPath("/fc");
    MockHttpServletResponse page = new MockHttpServletResponse();
    servlet.service(get, page);

    String html = page.getContentAsString();
    assertTrue(html.contains("<title>/Applications/MyApplication/1.0/CustomerGuide.guide</title>"));
    // The action URL is built from the scheme, server name, port and request URI of the GET.
    assertTrue(html.contains("<form method=\"post\" action=\"http://forms.test:8080/fc/test.guide\">"));
    assertTrue(html.contains("&lt;FirstName&gt;Jane&lt;/FirstName&gt;&lt;LastName&gt;Sample&lt;/LastName&gt;"));

    MockHttpServletRequest post = new MockHttpServletRequest("POST", "/fc/test.guide");
    post.addHeader("Content-Type", "application/x-www-form-urlencoded");
    post.setContent("data=%3CFirstName%3EJane%3C%2FFirstName%3E".getBytes());
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      servlet.service(post, new MockHttpServletResponse());
    } finally {
      System.setOut(out);
    }
    assertTrue(printed.toString().contains("Content-Type=application/x-www-form-urlencoded"));
    // The body is printed still URL-encoded, exactly as posted.
    assertTrue(printed.toString().contains("data=%3CFirstName%3EJane%3C%2FFirstName%3E"));
  }
}
