/*
 * Read-only access to an offline form's publish status and template file name.
 */
package com.jalvaro.fc.core.entity;

public class OfflineSubmissionForm extends BaseEntity {

  public String getPublishStatus() {
    return (String) readProperty("publishStatus");
  }

  public String getTemplateFileName() {
    return (String) readProperty("templateFileName");
  }
}
