// Stand-in for the LiveCycle client SDK, which no registry serves: only what the core calls.
package com.adobe.idp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

/** Bytes held in memory, with a content type and attributes. */
public class Document {

  private final byte[] data;
  private String contentType;
  private final Map<String, Object> attributes = new HashMap<>();

  public Document(byte[] data) {
    this.data = data;
  }

  public Document(InputStream in) {
    try {
      this.data = in.readAllBytes();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public long length() {
    return data.length;
  }

  /** Copies up to len bytes from pos into b at off; -1 past the end. */
  public int read(long pos, byte[] b, int off, int len) {
    if (pos >= data.length) {
      return -1;
    }
    int n = (int) Math.min(len, data.length - pos);
    System.arraycopy(data, (int) pos, b, off, n);
    return n;
  }

  public InputStream getInputStream() {
    return new ByteArrayInputStream(data);
  }

  /** Nothing to release: the bytes stay in memory. */
  public void doneReading() {
  }

  /** Nothing to release: the bytes stay in memory. */
  public void dispose() {
  }

  public String getContentType() {
    return contentType;
  }

  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  public void setAttribute(String name, Object value) {
    attributes.put(name, value);
  }

  public Object getAttribute(String name) {
    return attributes.get(name);
  }
}
