/*
 * Turns an exception from a LiveCycle call into a user message and a suggested solution. An
 * ApplicationException passes its own message and solution through. Other errors are classified by
 * their cause, or by the error itself when it has none, against a few known LiveCycle failure
 * types, with a stack trace search for the Reader Extensions exception as the last case. Errors
 * that match nothing keep the cause's message, or its toString when the message is null, with an
 * empty solution.
 */
package com.jalvaro.fc.core.service.lces;

import com.adobe.idp.dsc.RequiredParameterException;
import com.adobe.idp.dsc.registry.ServiceNotFoundException;
import com.adobe.livecycle.formsservice.exception.RenderFormException;
import com.jalvaro.fc.core.util.ApplicationException;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.naming.NameNotFoundException;

public class LCErrorDiagnostics {

    public static DiagnosticInfo getErrorDiagnosticInfo(Exception error) {
        String userInfo = null;
        String solution = null;
        if (error instanceof ApplicationException) {
            ApplicationException ae = (ApplicationException) error;
            return new DiagnosticInfo(ae.getUserMessage(), ae.getSolution());
        } else {
            // Only one level of cause is unwrapped; deeper causes are reached only through the
            // stack trace search below.
            Throwable cause = error.getCause() != null ? error.getCause() : error;
            userInfo = cause.getMessage() != null ? cause.getMessage() : cause.toString();
            solution = "";
            if (cause instanceof NameNotFoundException) {
                // Uses the outer error's message, not the cause's, since the cause here is the
                // lookup failure itself.
                userInfo = "EJB Lookup error: " + error.getMessage();
                solution = "Please check ServiceConnnection details";
            } else if (cause instanceof RenderFormException) {
                String message = cause.getMessage();
                // A RenderFormException with any other message keeps the cause's message and the
                // empty solution.
                if (message != null && message.startsWith("Failed to load TemplateStream")) {
                    userInfo = "Template Publishing configuration error: " + message;
                    solution = "Ensure LC ES is configured to access published form templates. See DeploymentProperties "
                            + "Publish Templates Share and Publish Templates Directory";
                }
            } else if (cause instanceof RequiredParameterException) {
                String message = cause.getMessage();
                // Only this missing-parameter message is recognised; other
                // RequiredParameterExceptions fall through with the cause's message.
                if (message != null && message.contains("Parameter: inPdfDoc is required")) {
                    userInfo = "Adobe FormXML process is not responding.";
                    solution = "This error is probably due to Adobe FormXML process not responding. Please check the error "
                            + "log for a [com.adobe.formServer.PA.XMLFormAgentWrapper] error, if present you will need "
                            + "restart the physical server.";
                }
            } else if (cause instanceof ServiceNotFoundException) {
                // The user message stays the cause's own text; only a solution is added.
                solution = "Please check the ServiceDefinition processName or orchestrationName to ensure it is calling "
                        + "a valid LiveCycle process. If the ServiceDefinition is a Delivery Process also check to see "
                        + "that  and Delivery Details Delivery Process Name defined is a valid LiveCycle process.";
            } else {
                // Unmatched types are recognised by searching the full stack trace, which starts
                // with the cause itself and includes nested "Caused by:" sections.
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                cause.printStackTrace(pw);
                String stackTrace = sw.toString();
                String className = "com.adobe.livecycle.readerextensions.client.exceptions.ReaderExtensionsException";
                int index = stackTrace.indexOf(className);
                if (index != -1) {
                    int last = stackTrace.indexOf('\n', index);
                    // Only the first matching line is used, from the simple class name and cut off
                    // before its newline.
                    userInfo = stackTrace.substring(index + className.lastIndexOf('.') + 1, last);
                    solution = "Configure Reader Extensions credential in Adobe LiveCycle ES Adminui";
                }
            }
        }
        return new DiagnosticInfo(userInfo, solution);
    }

    public static class DiagnosticInfo {

        private final String solution;
        private final String userMsg;

        /**
         * A null solution is stored as "" so callers always get a string; userMsg is kept as
         * given, including null.
         */
        public DiagnosticInfo(String userMsg, String solution) {
            this.userMsg = userMsg;
            this.solution = solution != null ? solution : "";
        }

        public String getSolution() {
            return solution;
        }

        public String getUserMsg() {
            return userMsg;
        }
    }
}
