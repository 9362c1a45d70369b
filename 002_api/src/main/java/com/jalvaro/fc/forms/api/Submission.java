/*
 * Carries one form submission. The form code, name and template version, the form data and PDF
 * receipt as raw byte arrays, a receipt number, a numeric id, a string key and a time are all held
 * as plain bean state. Attachments are held twice: as a list of keys and as a list of Attachment
 * objects. Each setter stores the reference it is given, and nothing checks that the two
 * attachment lists agree.
 */
package com.jalvaro.fc.forms.api;

import java.util.ArrayList;

public class Submission {

  private String formCode;
  private String formName;
  private byte[] formDataBytes;
  private String formTemplateVersion;
  private byte[] pdfReceiptBytes;
  private String receiptNumber;
  /**
   * submissionId is a primitive long, so an unset id reads as 0 rather than null, unlike
   * submissionKey.
   */
  private long submissionId;
  private String submissionKey;
  /**
   * A primitive long with no unit fixed here, so it reads as 0 until it is set.
   */
  private long submissionTime;

  /**
   * Declared as ArrayList rather than List, and both attachment lists stay null until their
   * setters are called.
   */
  private ArrayList<String> attachmentKeys;
  private ArrayList<Attachment> attachmentList;


  public String getSubmissionKey() {
    return submissionKey;
  }

  public void setSubmissionKey(String submissionKey) {
    this.submissionKey = submissionKey;
  }

  public long getSubmissionTime() {
    return submissionTime;
  }

  public void setSubmissionTime(long submissionTime) {
    this.submissionTime = submissionTime;
  }

  public String getFormName() {
    return formName;
  }

  public void setFormName(String formName) {
    this.formName = formName;
  }

  public String getFormCode() {
    return formCode;
  }

  public void setFormCode(String formCode) {
    this.formCode = formCode;
  }

  public byte[] getFormDataBytes() {
    return formDataBytes;
  }

  public void setFormDataBytes(byte[] formDataBytes) {
    this.formDataBytes = formDataBytes;
  }

  public String getFormTemplateVersion() {
    return formTemplateVersion;
  }

  public void setFormTemplateVersion(String formTemplateVersion) {
    this.formTemplateVersion = formTemplateVersion;
  }

  public byte[] getPdfReceiptBytes() {
    return pdfReceiptBytes;
  }

  public void setPdfReceiptBytes(byte[] pdfReceiptBytes) {
    this.pdfReceiptBytes = pdfReceiptBytes;
  }

  /**
   * Returns the stored list itself, so any change the caller makes also alters this submission.
   */
  public ArrayList<String> getAttachmentKeys() {
    return attachmentKeys;
  }

  public void setAttachmentKeys(ArrayList<String> attachmentKeys) {
    this.attachmentKeys = attachmentKeys;
  }

  public ArrayList<Attachment> getAttachmentList() {
    return attachmentList;
  }

  public void setAttachmentList(ArrayList<Attachment> attachmentList) {
    this.attachmentList = attachmentList;
  }

  public long getSubmissionId() {
    return submissionId;
  }

  public void setSubmissionId(long submissionId) {
    this.submissionId = submissionId;
  }

  public String getReceiptNumber() {
    return receiptNumber;
  }

  public void setReceiptNumber(String receiptNumber) {
    this.receiptNumber = receiptNumber;
  }

}
