/*
 * Reports LiveCycle as initialised when a service client factory can be obtained and a
 * ServiceRegistryClient built from it. Any exception on the way gives false instead of
 * propagating.
 */
package com.jalvaro.fc.core.service.lces;

import com.adobe.idp.dsc.clientsdk.ServiceClientFactory;
import com.adobe.idp.dsc.registry.service.client.ServiceRegistryClient;
import com.jalvaro.fc.core.service.LiveCycleMonitorService;

/**
 * Reports whether a LiveCycle service registry client can be created.
 */
public class LiveCycleMonitorServiceImpl extends BaseLCService implements LiveCycleMonitorService {

    public boolean isLiveCycleInitialized() {
        try {
            final ServiceClientFactory factory = getServiceClientFactory();
            // The client is built only as a probe and then discarded; nothing calls the registry.
            new ServiceRegistryClient(factory);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
