package examples;

import com.adobe.idp.Document;
import com.jalvaro.fc.core.entity.DeploymentProperty;
import com.jalvaro.fc.core.entity.Form;
import com.jalvaro.fc.core.entity.ServiceConnection;
import com.jalvaro.fc.core.entity.ServiceDefinition;
import com.jalvaro.fc.core.entity.TemplateVersion;
import com.jalvaro.fc.core.service.lces.FormsRenderReceiptService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import livecycle.standin.LiveCycleStandIn;

import org.apache.cayenne.access.DataContext;

/**
 * Renders a receipt to bytes through the receipt orchestration, on the in-memory database and the
 * in-process LiveCycle stand-in.
 */
public class CoreExample {

  public static void main(String[] args) throws Exception {
    DataContext context = DataContext.createDataContext();
    // Binding makes this context the one DataContext.getThreadDataContext returns on this thread.
    DataContext.bindThreadDataContext(context);

    // A published template version; its template lies in <share>/<id>/.
    Path share = Files.createTempDirectory("templates");
    DeploymentProperty shareProperty = context.newObject(DeploymentProperty.class);
    shareProperty.writeProperty("name", "Publish Templates Share");
    // The value is the temporary directory that the template file is later written under.
    shareProperty.writeProperty("value", share.toString());
    TemplateVersion template = context.newObject(TemplateVersion.class);
    template.writeProperty("publishStatus", TemplateVersion.PUBLISH_STATUS_COMPLETE);
    template.writeProperty("fileName", "permit-receipt.xdp");
    template.writeProperty("formType", TemplateVersion.FORM_TYPE_DYNAMIC_XML_FORM);
    Form form = context.newObject(Form.class);
    form.writeProperty("formName", "Building Permit");
    ServiceConnection connection = context.newObject(ServiceConnection.class);
    for (String name : new String[] { "name", "username", "password", "serverType", "endpointValue", "transport" }) {
      connection.writeProperty(name, "local");
    }
    ServiceDefinition definition = context.newObject(ServiceDefinition.class);
    definition.writeProperty("serviceName", "Render Receipt");
    // The definition gets its connection through the to-one relationship, set before the commit so
    // it is stored with the other rows.
    definition.setToOneTarget("connection", connection, false);
    context.commitChanges();
    // The path is built from template.getId(), which is read only after commitChanges has stored
    // the objects.
    Path templateFile = share.resolve(template.getId() + "/permit-receipt.xdp");
    Files.createDirectories(templateFile.getParent());
    Files.write(templateFile, "%PDF-1.4 Building Permit receipt\n".getBytes("UTF-8"));

    // The receipt orchestration, as an administrator deploys it: the template filled with the data.
    LiveCycleStandIn.deploy("Receipts/Render Receipt", (operation, in) -> {
      // in.get returns Object, and two Objects cannot be joined with +. The empty string turns
      // this into string concatenation. A missing input becomes the text "null".
      byte[] templateBytes = Files.readAllBytes(Paths.get(in.get("ContextRootUrl") + "" + in.get("formUrl")));
      byte[] data = ((Document) in.get("inDocData")).getInputStream().readAllBytes();
      // The output is the template bytes followed by the data bytes. With the 33-byte template
      // written above and 41 bytes of data, the array holds 74 bytes.
      byte[] pdf = new byte[templateBytes.length + data.length];
      System.arraycopy(templateBytes, 0, pdf, 0, templateBytes.length);
      System.arraycopy(data, 0, pdf, templateBytes.length, data.length);
      Document receipt = new Document(pdf);
      receipt.setContentType("application/pdf");
      return Map.<String, Object>of("outFormDoc", receipt);
    });

    FormsRenderReceiptService receipts = new FormsRenderReceiptService();
    receipts.setServiceDefinition(definition);
    receipts.setOrchestrationName("Receipts/Render Receipt");
    byte[] receipt = receipts.renderReceipt(template, form, "<permit><name>Jane Sample</name></permit>");
    System.out.println("Receipt of " + receipt.length + " bytes:");
    // The bytes are decoded as UTF-8, the charset both the template file and the XML were encoded
    // with.
    System.out.println(new String(receipt, "UTF-8"));
  }
}
