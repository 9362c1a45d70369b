/*
 * Checks how getErrorDiagnosticInfo turns a failure into a user message and a suggested solution,
 * looking through DSCException wrappers to the cause they carry. An ApplicationException keeps its
 * own message and solution. A failed naming lookup, a render failure, a missing required parameter
 * and a missing service each get their own message or solution. A Reader Extensions failure is
 * recognised bare, wrapped once, or nested two causes deep.
 */
package com.jalvaro.fc.core.service.lces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adobe.idp.dsc.DSCException;
import com.adobe.idp.dsc.RequiredParameterException;
import com.adobe.idp.dsc.registry.ServiceNotFoundException;
import com.adobe.livecycle.formsservice.exception.RenderFormException;
import com.jalvaro.fc.core.util.ApplicationException;

import javax.naming.NameNotFoundException;

import org.junit.Test;

/** Job 10: each document server failure explained, as the server's client reports it. */
public class LCErrorDiagnosticsTest {

  /**
   * Short alias used by every assertion below.
   */
  private static LCErrorDiagnostics.DiagnosticInfo explain(Exception e) {
    return LCErrorDiagnostics.getErrorDiagnosticInfo(e);
  }

  @Test
  public void eachCauseHasItsMessageAndSolution() {
    LCErrorDiagnostics.DiagnosticInfo info = explain(new ApplicationException("n", "c", "Shown", "Do this"));
    assertEquals("Shown", info.getUserMsg());
    assertEquals("Do this", info.getSolution());

    // The user message is "EJB Lookup error: " followed by the cause's toString, which includes
    // its class name.
    info = explain(new DSCException(new NameNotFoundException("ejb/Invoker")));
    assertEquals("EJB Lookup error: javax.naming.NameNotFoundException: ejb/Invoker", info.getUserMsg());
    assertEquals("Please check ServiceConnnection details", info.getSolution());

    info = explain(new DSCException(new RenderFormException("Bad template")));
    assertEquals("Bad template", info.getUserMsg());
    // A render failure passes its own message through with an empty solution.
    assertEquals("", info.getSolution());

    info = explain(new DSCException(new RequiredParameterException("Parameter: inPdfDoc is required")));
    // A missing required parameter is reported with a fixed message rather than the parameter
    // text.
    assertEquals("Adobe FormXML process is not responding.", info.getUserMsg());

    info = explain(new ServiceNotFoundException("Service not found: Missing/Process"));
    assertEquals("Service not found: Missing/Process", info.getUserMsg());
    assertTrue(info.getSolution().startsWith("Please check the ServiceDefinition processName"));

    // Its toString mimics the Reader Extensions client exception's class name, since the
    // diagnostics are expected to match on that text. The message becomes the tail of the user
    // message.
    Exception readerExtensions = new Exception("Credential expired") {
      @Override
      public String toString() {
        return "com.adobe.livecycle.readerextensions.client.exceptions.ReaderExtensionsException: " + getMessage();
      }
    };
    // Here the Reader Extensions failure sits two levels down, as the cause of a RuntimeException
    // inside the DSCException.
    info = explain(new DSCException(new RuntimeException("Apply usage rights failed", readerExtensions)));
    assertEquals("ReaderExtensionsException: Credential expired", info.getUserMsg());
    assertEquals("Configure Reader Extensions credential in Adobe LiveCycle ES Adminui", info.getSolution());
    assertEquals("ReaderExtensionsException: Credential expired", explain(new DSCException(readerExtensions)).getUserMsg());
    assertEquals("ReaderExtensionsException: Credential expired", explain(readerExtensions).getUserMsg());
  }
}
