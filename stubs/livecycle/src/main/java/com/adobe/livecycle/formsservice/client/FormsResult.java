// Stand-in for the LiveCycle client SDK, which no registry serves: only what the core calls.
package com.adobe.livecycle.formsservice.client;

import com.adobe.idp.Document;

import java.util.List;

/** What the Forms service made of a submission: its action, output and attachments. */
public class FormsResult {

  private short action;
  private Document outputContent;
  private Document validationErrorsList;
  private List<Document> attachments;

  public short getAction() {
    return action;
  }

  public void setAction(short action) {
    this.action = action;
  }

  public Document getOutputContent() {
    return outputContent;
  }

  public void setOutputContent(Document outputContent) {
    this.outputContent = outputContent;
  }

  public Document getValidationErrorsList() {
    return validationErrorsList;
  }

  public void setValidationErrorsList(Document validationErrorsList) {
    this.validationErrorsList = validationErrorsList;
  }

  public List<Document> getAttachments() {
    return attachments;
  }

  public void setAttachments(List<Document> attachments) {
    this.attachments = attachments;
  }
}
