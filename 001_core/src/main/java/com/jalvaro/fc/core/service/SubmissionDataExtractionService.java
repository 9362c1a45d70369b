package com.jalvaro.fc.core.service;

import com.jalvaro.fc.core.util.ApplicationException;

import javax.servlet.http.HttpServletRequest;

/** Reads the data of a form submission from its request. */
public interface SubmissionDataExtractionService {

  /**
   * Failures come as ApplicationException; a SubmissionException can also carry the data read so
   * far.
   */
  SubmissionDataBean extractData(HttpServletRequest request) throws ApplicationException;
}
