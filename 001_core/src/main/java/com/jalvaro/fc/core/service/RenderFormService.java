package com.jalvaro.fc.core.service;

import com.jalvaro.fc.core.entity.Form;
import com.jalvaro.fc.core.entity.RequestLog;
import com.jalvaro.fc.core.entity.TemplateVersion;
import com.jalvaro.fc.core.util.ApplicationException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Renders a form template with data and streams it to the response. */
public interface RenderFormService {

  /**
   * ApplicationException is unchecked; the throws clause documents it, but callers are not forced
   * to catch it.
   */
  void renderForm(TemplateVersion templateVersion, Form form, String xmlData,
      HttpServletRequest request, HttpServletResponse response, String targetUrl,
      RequestLog requestLog) throws ApplicationException;
}
