/*
 * A single check of whether the document server integration is initialised.
 */
package com.jalvaro.fc.core.service;

public interface LiveCycleMonitorService {

  boolean isLiveCycleInitialized();
}
