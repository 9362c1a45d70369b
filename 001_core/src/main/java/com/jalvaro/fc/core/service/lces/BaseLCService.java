/*
 * Base for services that call remote processes through a ServiceClientFactory. It holds the
 * injected ServiceDefinition and an orchestration name, and builds a factory on demand from the
 * definition's connection. Subclasses call getServiceClientFactory only after setServiceDefinition
 * has run. With no definition set, that call fails on a null reference. With a definition that has
 * no connection, it throws ApplicationException.
 */
package com.jalvaro.fc.core.service.lces;

import com.adobe.idp.dsc.clientsdk.ServiceClientFactory;
import com.adobe.idp.dsc.clientsdk.ServiceClientFactoryProperties;
import com.jalvaro.fc.core.entity.ServiceConnection;
import com.jalvaro.fc.core.entity.ServiceDefinition;
import com.jalvaro.fc.core.service.BaseService;
import com.jalvaro.fc.core.service.ServiceDefinitionAware;
import com.jalvaro.fc.core.util.ApplicationException;

import java.util.Properties;

public abstract class BaseLCService extends BaseService implements ServiceDefinitionAware {

  /**
   * Set through the ServiceDefinitionAware contract; read by getServiceClientFactory and by
   * subclasses when they build error context.
   */
  private ServiceDefinition serviceDefinition;

  /**
   * Name of the remote orchestration; the receipt renderer subclass rejects a blank value before
   * rendering.
   */
  private String orchestrationName;

  public String getOrchestrationName() {
    return orchestrationName;
  }

  public void setOrchestrationName(String orchestrationName) {
    this.orchestrationName = orchestrationName;
  }

  @Override
  public void setServiceDefinition(ServiceDefinition serviceDefinition) {
    this.serviceDefinition = serviceDefinition;
  }

  @Override
  public ServiceDefinition getServiceDefinition() {
    return serviceDefinition;
  }

  /**
   * Builds a new factory on every call from the connection's credentials, server type, endpoint
   * and transport; nothing is cached, so each call reads the definition's current connection.
   */
  protected ServiceClientFactory getServiceClientFactory() {

    ServiceConnection connection = getServiceDefinition().getConnection();
    if (connection != null) {
      Properties properties = new Properties();
      properties.put(ServiceClientFactoryProperties.DSC_CREDENTIAL_USERNAME,
          connection.getUsername());
      properties.put(ServiceClientFactoryProperties.DSC_CREDENTIAL_PASSWORD,
          connection.getPassword());
      properties.put("DSC_SERVER_TYPE", connection.getServerType());
      properties.put(ServiceClientFactoryProperties.DSC_DEFAULT_EJB_ENDPOINT,
          connection.getEndpointValue());
      properties.put("DSC_TRANSPORT_PROTOCOL", connection.getTransport());
      return ServiceClientFactory.createInstance(properties);
    } else {
      // The context, the user message and the suggested solution all name the service, so a
      // missing connection can be traced to its definition.
      String context = "ServiceDefinition.Name=" + getServiceDefinition().getServiceName();
      String userMsg =
          "Service Connection not defined for Service: "
              + getServiceDefinition().getServiceName();
      String solution =
          "Please configure Service Connection for Service Definition: "
              + getServiceDefinition().getServiceName();
      throw new ApplicationException("ServiceConnection", context, userMsg, solution);
    }
  }
}
