/*
 * A template version's publish status, file name, form type and three flags. The constants are
 * values that callers compare publishStatus and formType against.
 */
package com.jalvaro.fc.core.entity;

public class TemplateVersion extends BaseEntity {

  public static final String PUBLISH_STATUS_COMPLETE = "Complete";
  public static final String FORM_TYPE_DYNAMIC_XML_FORM = "Dynamic XML Form";

  public String getPublishStatus() {
    return (String) readProperty("publishStatus");
  }

  public String getFileName() {
    return (String) readProperty("fileName");
  }

  public String getFormType() {
    return (String) readProperty("formType");
  }

  /**
   * This getter is boxed, so null stays distinct from false; the other two flags read null as
   * false.
   */
  public Boolean getReaderExtendFlag() {
    return (Boolean) readProperty("readerExtendFlag");
  }

  public boolean isFormGuide() {
    return Boolean.TRUE.equals(readProperty("formGuide"));
  }

  public boolean isValidateSubmission() {
    return Boolean.TRUE.equals(readProperty("validateSubmission"));
  }
}
