/*
 * One operation that takes an offline submission form, XML data and the servlet request and
 * response. It declares ApplicationException, which is unchecked.
 */
package com.jalvaro.fc.core.service;

import com.jalvaro.fc.core.entity.OfflineSubmissionForm;
import com.jalvaro.fc.core.util.ApplicationException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface RenderOfflineSubmissionFormService {

  void renderOfflineSubmissionForm(OfflineSubmissionForm offlineSubmissionForm, String xmlData,
      HttpServletRequest request, HttpServletResponse response) throws ApplicationException;
}
