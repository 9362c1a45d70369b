// Stand-in for the LiveCycle client SDK, which no registry serves: only what the core calls.
package com.adobe.idp.dsc.clientsdk;

public final class ServiceClientFactoryProperties {

  public static final String DSC_DEFAULT_EJB_ENDPOINT = "DSC_DEFAULT_EJB_ENDPOINT";
  public static final String DSC_CREDENTIAL_USERNAME = "DSC_CREDENTIAL_USERNAME";
  public static final String DSC_CREDENTIAL_PASSWORD = "DSC_CREDENTIAL_PASSWORD";

  private ServiceClientFactoryProperties() {
  }
}
