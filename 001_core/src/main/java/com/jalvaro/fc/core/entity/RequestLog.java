/*
 * Reads the submission and template version a request concerned, and records the render and
 * client-response durations and the rendered and streamed lengths. All four figures are Integer,
 * so any of them may be left null. The setters change only the object; nothing is saved until its
 * context commits.
 */
package com.jalvaro.fc.core.entity;

/** One form request: its key, and the sizes and durations of rendering and streaming. */
public class RequestLog extends BaseEntity {

  public Submission getSubmission() {
    return (Submission) readProperty("submission");
  }

  public TemplateVersion getTemplateVersion() {
    return (TemplateVersion) readProperty("templateVersion");
  }

  public void setDurationRender(Integer durationRender) {
    writeProperty("durationRender", durationRender);
  }

  public void setFormRenderedLength(Integer formRenderedLength) {
    writeProperty("formRenderedLength", formRenderedLength);
  }

  public void setFormStreamedLength(Integer formStreamedLength) {
    writeProperty("formStreamedLength", formStreamedLength);
  }

  public void setDurationClientResponse(Integer durationClientResponse) {
    writeProperty("durationClientResponse", durationClientResponse);
  }
}
