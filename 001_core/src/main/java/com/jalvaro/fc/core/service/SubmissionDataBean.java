/*
 * Fields are final and are filled through four constructors. The shorter constructors chain to the
 * full one and leave the omitted parts null, so callers must treat a null action label, attachment
 * list or validation errors as absent; no empty defaults are supplied.
 */
package com.jalvaro.fc.core.service;

import java.util.List;

import org.w3c.dom.Document;

/**
 * What a submission carried: its data document, the form action that submitted it, embedded
 * attachments and validation errors.
 */
public class SubmissionDataBean {

  private final Document dataDocument;
  private final String actionLabel;
  /**
   * The list is stored as given, not copied, so later changes by the caller show through
   * getAttachments.
   */
  private final List<EmbeddedAttachment> attachments;
  private final String validationErrors;

  public SubmissionDataBean(Document dataDocument) {
    this(dataDocument, null, null, null);
  }

  public SubmissionDataBean(Document dataDocument, String actionLabel) {
    this(dataDocument, actionLabel, null, null);
  }

  /**
   * Validation errors come third here but fourth in the full constructor; the attachments slot is
   * passed as null.
   */
  public SubmissionDataBean(Document dataDocument, String actionLabel, String validationErrors) {
    this(dataDocument, actionLabel, null, validationErrors);
  }

  public SubmissionDataBean(Document dataDocument, String actionLabel,
      List<EmbeddedAttachment> attachments, String validationErrors) {
    this.dataDocument = dataDocument;
    this.actionLabel = actionLabel;
    this.attachments = attachments;
    this.validationErrors = validationErrors;
  }

  public Document getDataDocument() {
    return dataDocument;
  }

  public String getActionLabel() {
    return actionLabel;
  }

  public List<EmbeddedAttachment> getAttachments() {
    return attachments;
  }

  public String getValidationErrors() {
    return validationErrors;
  }
}
