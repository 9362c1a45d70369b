/*
 * Each subclass gets a logger named after its own runtime class.
 */
package com.jalvaro.fc.core.service;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BaseService {

  private final Log logger = LogFactory.getLog(getClass());

  public Log getLogger() {
    return logger;
  }
}
