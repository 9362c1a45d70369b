/*
 * Both overloads take a template version, form and XML data. One also takes the servlet request,
 * response and a request log, and the other returns bytes.
 */
package com.jalvaro.fc.core.service;

import com.jalvaro.fc.core.entity.Form;
import com.jalvaro.fc.core.entity.RequestLog;
import com.jalvaro.fc.core.entity.TemplateVersion;
import com.jalvaro.fc.core.util.ApplicationException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Renders a submission's receipt, streamed to the response or as bytes. */
public interface RenderReceiptService {

  /**
   * This overload returns nothing, so any output goes through the response it is given.
   */
  void renderReceipt(TemplateVersion templateVersion, Form form, String xmlData,
      HttpServletRequest request, HttpServletResponse response, RequestLog requestLog)
      throws ApplicationException;

  /**
   * This overload has no servlet objects or request log, and the caller gets the bytes directly.
   */
  byte[] renderReceipt(TemplateVersion templateVersion, Form form, String xmlData)
      throws ApplicationException;
}
