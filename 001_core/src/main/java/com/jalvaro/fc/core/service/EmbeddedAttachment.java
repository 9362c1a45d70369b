package com.jalvaro.fc.core.service;

/** A file embedded in a submitted PDF, or the submitted PDF itself. */
public class EmbeddedAttachment {

  private final String fileName;
  private final byte[] fileBytes;
  private final boolean submissionPdf;

  public EmbeddedAttachment(String fileName, byte[] fileBytes, boolean submissionPdf) {
    this.fileName = fileName;
    // The array is kept as given, not copied; later changes by the caller show through.
    this.fileBytes = fileBytes;
    this.submissionPdf = submissionPdf;
  }

  public String getFileName() {
    return fileName;
  }

  public byte[] getFileBytes() {
    return fileBytes;
  }

  /**
   * True for the entry holding the submitted PDF itself rather than a file embedded in it.
   */
  public boolean isSubmissionPdf() {
    return submissionPdf;
  }
}
