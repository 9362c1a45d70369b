package com.jalvaro.fc.core.service.lces;

import static org.junit.Assert.fail;

import com.adobe.idp.Document;
import com.jalvaro.fc.core.entity.DeploymentProperty;
import com.jalvaro.fc.core.entity.ServiceConnection;
import com.jalvaro.fc.core.entity.ServiceDefinition;
import com.jalvaro.fc.core.util.ApplicationException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import livecycle.standin.LiveCycleStandIn;

import org.apache.cayenne.CayenneDataObject;
import org.apache.cayenne.DataObject;
import org.apache.cayenne.access.DataContext;
import org.apache.cayenne.query.SelectQuery;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Binds a DataContext on the H2 database to the test's thread, as the webapp binds one to a
 * request, and seeds entities, deployment properties and orchestrations.
 */
public abstract class LiveCycleTestSupport {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  protected DataContext context;
  protected File share;
  /** The inputs of the last invocation of an orchestration deployed by {@link #deploy}. */
  protected Map<String, Object> inputs;
  protected int invocations;

  @Before
  public void bindDataContext() throws Exception {
    context = DataContext.createDataContext();
    // Code under test that reads the thread's DataContext shares this one and sees the rows seeded
    // here.
    DataContext.bindThreadDataContext(context);
    // Properties are removed first, so each test starts with only the share path set.
    clearProperties();
    share = folder.newFolder("share");
    // The TemporaryFolder rule deletes this folder after each test.
    property("Publish Templates Share", share.getPath());
  }

  /** A committed entity with the given properties; an entity value sets a to-one relationship. */
  protected <T extends CayenneDataObject> T create(Class<T> type, Object... namesAndValues) {
    T object = context.newObject(type);
    // Names and values must alternate; an odd count throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < namesAndValues.length; i += 2) {
      String name = (String) namesAndValues[i];
      if (namesAndValues[i + 1] instanceof DataObject) {
        // true also sets the reverse relationship.
        object.setToOneTarget(name, (DataObject) namesAndValues[i + 1], true);
      } else {
        object.writeProperty(name, namesAndValues[i + 1]);
      }
    }
    // Each create commits, so a create nested in the arguments is committed before its owner.
    context.commitChanges();
    return object;
  }

  protected void clearProperties() {
    context.deleteObjects(context.performQuery(new SelectQuery(DeploymentProperty.class)));
    context.commitChanges();
  }

  protected void property(String name, String value) {
    create(DeploymentProperty.class, "name", name, "value", value);
  }

  protected ServiceDefinition serviceDefinition() {
    return create(ServiceDefinition.class, "serviceName", "Test Service", "connection",
        create(ServiceConnection.class, "name", "local", "username", "administrator",
            "password", "secret", "serverType", "JBoss", "endpointValue", "jnp://localhost:1099",
            "transport", "EJB"));
  }

  /** Deploys an orchestration that records its inputs and answers one document under outputName. */
  protected void deploy(String name, String outputName, String contentType) {
    LiveCycleStandIn.deploy(name, (operation, in) -> {
      // Only the last call's inputs are kept. invocations lets tests check that a cached result
      // skipped the call.
      inputs = in;
      invocations++;
      Map<String, Object> out = new HashMap<String, Object>();
      // A null outputName answers an empty map, which exercises the missing-output error.
      if (outputName != null) {
        // formUrl, else inFormName, so the body reads "rendered application.xdp", 24 bytes.
        Document document = new Document(("rendered " + in.getOrDefault("formUrl", in.get("inFormName"))).getBytes("UTF-8"));
        document.setContentType(contentType);
        out.put(outputName, document);
      }
      return out;
    });
  }

  /** Deploys an orchestration that fails with the given exception. */
  protected void deployFailing(String name, Exception failure) {
    LiveCycleStandIn.deploy(name, (operation, in) -> {
      throw failure;
    });
  }

  /**
   * Only ApplicationException is caught; anything else propagates and fails the test.
   */
  protected static ApplicationException expectFailure(Runnable call) {
    try {
      call.run();
    } catch (ApplicationException e) {
      return e;
    }
    fail("ApplicationException expected");
    // Never reached, since fail throws; Java still needs a return here.
    return null;
  }
}
