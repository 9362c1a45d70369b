package com.jalvaro.core.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServletUtils {

  public static void setNoCacheHeaders(HttpServletRequest request, HttpServletResponse response) {
    response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
    response.setHeader("Pragma", "no-cache");
    response.setDateHeader("Expires", 0);
  }

  /**
   * Sends the file as an attachment or inline. The name takes the extension of the content type:
   * pdf for application/pdf, html for text/html; other types keep the name as it is.
   */
  public static void setContentDisposition(HttpServletRequest request, HttpServletResponse response,
      String contentType, String fileName, boolean saveAsAttachment) {
    String name = fileName;
    // contains rather than equals, so a type with parameters such as "application/pdf;
    // charset=..." still matches. A null type keeps the name unchanged.
    if (contentType != null && contentType.contains("application/pdf")) {
      name = FileUtils.changeFileExtension(fileName, "pdf");
    } else if (contentType != null && contentType.contains("text/html")) {
      name = FileUtils.changeFileExtension(fileName, "html");
    }
    String disposition = saveAsAttachment ? "attachment" : "inline";
    response.setHeader("Content-Disposition", disposition + "; filename=\"" + name + "\"");
  }

  public static long renderByteArray(HttpServletRequest request, HttpServletResponse response,
      byte[] data) throws IOException {
    return renderByteArray(request, response, data, true);
  }

  /**
   * Writes the bytes, gzip compressed when asked and the request accepts gzip, and returns how
   * many bytes went to the client.
   */
  public static long renderByteArray(HttpServletRequest request, HttpServletResponse response,
      byte[] data, boolean compress) throws IOException {
    String acceptEncoding = request.getHeader("Accept-Encoding");
    // Compression needs both the caller's flag and gzip in the raw Accept-Encoding header, which
    // is tested as a substring.
    if (compress && acceptEncoding != null && acceptEncoding.contains("gzip")) {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      GZIPOutputStream gzip = new GZIPOutputStream(buffer);
      gzip.write(data);
      // close, not flush, writes the gzip trailer; taking the bytes before it would give a
      // truncated stream.
      gzip.close();
      data = buffer.toByteArray();
      response.setHeader("Content-Encoding", "gzip");
    }
    // Set after compression, so the length counts the bytes actually sent, not the input.
    response.setContentLength(data.length);
    OutputStream out = response.getOutputStream();
    out.write(data);
    out.flush();
    // With gzip this is the compressed size, not the length of the array passed in.
    return data.length;
  }
}
