package com.jalvaro.fc.core.util;

import com.jalvaro.fc.core.entity.Client;

/**
 * A failure reported to the user: a message and a suggested solution, with the context that
 * diagnoses it, the client it concerns and the form XML that was being processed.
 */
public class ApplicationException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  private final String userMessage;
  private final String solution;
  /**
   * Client and form XML start null and are set after construction.
   */
  private Client client;
  private String formXml;

  public ApplicationException(String name, String context, String userMessage, String solution) {
    this(name, null, context, userMessage, solution);
  }

  public ApplicationException(String name, Throwable cause, String context, String userMessage,
      String solution) {
    // With name "Render", message "Failed" and context "form 12" the message is "Render: Failed
    // [form 12]".
    super(name + ": " + userMessage + " [" + context + "]", cause);
    this.userMessage = userMessage;
    this.solution = solution;
  }

  public String getUserMessage() {
    return userMessage;
  }

  public String getSolution() {
    return solution;
  }

  public Client getClient() {
    return client;
  }

  public void setClient(Client client) {
    this.client = client;
  }

  public String getFormXml() {
    return formXml;
  }

  public void setFormXml(String formXml) {
    this.formXml = formXml;
  }
}
