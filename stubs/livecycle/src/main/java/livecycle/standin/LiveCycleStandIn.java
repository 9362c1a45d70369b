// Stand-in for the LiveCycle server, a document renderer and process engine that is not rebuilt:
// services run in process, by name.
package livecycle.standin;

import com.adobe.idp.Document;
import com.adobe.livecycle.formdataintegration.client.ExportFormDataException;
import com.adobe.livecycle.formsservice.client.FormsResult;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the deployed services by name. The guide, Forms and Form Data Integration services are
 * deployed from the start; whoever runs the core deploys its orchestrations, or replaces these.
 */
public final class LiveCycleStandIn {

  /** A deployed service: its outputs by name, computed from its inputs. */
  public interface Service {
    Map<String, Object> invoke(String operation, Map<String, Object> inputs) throws Exception;
  }

  private static final Map<String, Service> SERVICES = new ConcurrentHashMap<>();

  static {
    deploy("Guides (system)/Processes/Generate Guide", (operation, in) -> {
      String page = "<html><head><title>" + escape(in.get("guidePath")) + "</title></head><body>"
          + "<form method=\"post\" action=\"" + escape(in.get("targetUrl")) + "\">"
          + "<textarea name=\"data\" rows=\"10\" cols=\"80\">" + escape(in.get("data")) + "</textarea>"
          + "<input type=\"submit\" value=\"Submit\"/></form></body></html>";
      return Map.of("htmlWrapper", document(page.getBytes(StandardCharsets.UTF_8), "text/html"));
    });
    deploy("FormsService", (operation, in) -> {
      FormsResult result = new FormsResult();
      result.setAction((short) 0);
      result.setOutputContent((Document) in.get("inPDFDoc"));
      return Map.of("result", result);
    });
    deploy("FormDataIntegration", (operation, in) -> {
      byte[] form = bytes((Document) in.get("inPDFDoc"));
      if ("importData".equals(operation)) {
        byte[] data = bytes((Document) in.get("inDataDoc"));
        byte[] pdf = Arrays.copyOf(form, form.length + data.length);
        System.arraycopy(data, 0, pdf, form.length, data.length);
        return Map.of("result", document(pdf, "application/pdf"));
      }
      int start = new String(form, StandardCharsets.ISO_8859_1).lastIndexOf("<xfa:datasets");
      if (start == -1) {
        throw new ExportFormDataException("The document holds no form data");
      }
      return Map.of("result", document(Arrays.copyOfRange(form, start, form.length), "text/xml"));
    });
  }

  private LiveCycleStandIn() {
  }

  public static void deploy(String name, Service service) {
    SERVICES.put(name, service);
  }

  public static Service lookup(String name) {
    return name == null ? null : SERVICES.get(name);
  }

  private static byte[] bytes(Document document) throws IOException {
    return document.getInputStream().readAllBytes();
  }

  private static Document document(byte[] data, String contentType) {
    Document document = new Document(data);
    document.setContentType(contentType);
    return document;
  }

  private static String escape(Object text) {
    return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;");
  }
}
