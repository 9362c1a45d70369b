// Stand-in for the LiveCycle client SDK, which no registry serves: only what the core calls.
package com.adobe.livecycle.formsservice.client;

public class RenderOptionsSpec {

  private String locale;

  public void setLocale(String locale) {
    this.locale = locale;
  }
}
