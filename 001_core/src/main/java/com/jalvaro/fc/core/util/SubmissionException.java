package com.jalvaro.fc.core.util;

import org.w3c.dom.Document;

/** A submission that cannot be taken, carrying the form data read from it so far. */
public class SubmissionException extends ApplicationException {

  private static final long serialVersionUID = 1L;

  /**
   * Not final: form data may be attached after the exception is created.
   */
  private Document formData;

  public SubmissionException(String name, String context, String userMessage, String solution,
      Throwable cause, Document formData) {
    // The cause goes second in ApplicationException's order, though it comes fifth here.
    super(name, cause, context, userMessage, solution);
    this.formData = formData;
  }

  public Document getFormData() {
    return formData;
  }

  public void setFormData(Document formData) {
    this.formData = formData;
  }
}
