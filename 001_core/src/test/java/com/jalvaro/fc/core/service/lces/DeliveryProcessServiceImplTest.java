/*
 * Tests deliverSubmission of DeliveryProcessServiceImpl using the superclass harness, which
 * provides create, deploy, context and inputs. seed builds a submission with a form, a user,
 * stored form data and a receipt. Each test adds attachments, delivers, and checks what ends up in
 * inputs under formXml, receiptPdf, the submission and user values, attachmentsList and
 * attachmentsMetadata. The cases are a delivery with manual, uploaded and deleted attachments;
 * attachments lacking a requirement or an upload; and a submission with no attachments.
 */
package com.jalvaro.fc.core.service.lces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.adobe.idp.Document;
import com.jalvaro.fc.core.entity.Attachment;
import com.jalvaro.fc.core.entity.DeliveryDetails;
import com.jalvaro.fc.core.entity.EventLog;
import com.jalvaro.fc.core.entity.FileUpload;
import com.jalvaro.fc.core.entity.FileUploadData;
import com.jalvaro.fc.core.entity.Form;
import com.jalvaro.fc.core.entity.RequiredAttachment;
import com.jalvaro.fc.core.entity.Submission;
import com.jalvaro.fc.core.entity.SubmissionData;
import com.jalvaro.fc.core.entity.UserAccount;

import java.util.List;

import org.apache.cayenne.exp.ExpressionFactory;
import org.apache.cayenne.query.SelectQuery;
import org.junit.Before;
import org.junit.Test;

/** Job 7: a submission delivered to its delivery process. */
public class DeliveryProcessServiceImplTest extends LiveCycleTestSupport {

  private Submission submission;
  /**
   * JUnit 4 makes a fresh test object for each test, so each test gets its own service and no
   * state carries over.
   */
  private DeliveryProcessServiceImpl delivery = new DeliveryProcessServiceImpl();
  private DeliveryDetails details;

  @Before
  public void seed() {
    // create takes the entity class followed by name and value pairs. The receipt bytes are plain
    // text because they are only ever compared back as text.
    submission = create(Submission.class, "submitKey", "S-7", "form", create(Form.class, "formName", "Permit"),
        "user", create(UserAccount.class, "email", "jane@example.org", "userKey", "U1", "loginName", "jane"),
        "submissionData", create(SubmissionData.class, "submissionData", "<permit/>".getBytes(),
            "receiptData", "%PDF receipt".getBytes()));
    // Besides the service definition, the service gets a process name of its own. The third test
    // relies on it once the details carry none.
    delivery.setServiceDefinition(serviceDefinition());
    delivery.setProcessName("Delivery/Default");
    details = create(DeliveryDetails.class, "deliveryProcessName", "Delivery/Permits");
    // Only Delivery/Permits is deployed here; the third test deploys Delivery/Default itself.
    deploy("Delivery/Permits", null, null);
  }

  /**
   * The required attachment gets the name "key name", document code D plus the key, limit 1024 and
   * required true. A manual attachment submits by Post, any other by Upload. The upload is linked
   * only when given, and the commit gives the attachment a real id; getId stays null before that.
   */
  private Attachment attach(String key, boolean manual, FileUpload upload) {
    Attachment attachment = create(Attachment.class, "attachmentKey", key, "requiredAttachment",
        create(RequiredAttachment.class, "attachmentName", key + " name", "documentCode", "D" + key,
            "maxSize", 1024, "required", true, "submittedManually", manual, "submitMethod", manual ? "Post" : "Upload"));
    if (upload != null) {
      attachment.setToOneTarget("fileUpload", upload, false);
    }
    // Passing true also sets the attachment's link back to the submission.
    submission.addToManyTarget("attachments", attachment, true);
    context.commitChanges();
    return attachment;
  }

  private static String text(Object document) throws Exception {
    // Casts to the idp Document and decodes all of its bytes as UTF-8, so inputs can be compared
    // as strings.
    return new String(((Document) document).getInputStream().readAllBytes(), "UTF-8");
  }

  @Test
  public void deliversFormReceiptAndAttachments() throws Exception {
    // The attachments are added in the order A2, A1, A3. A2 is manual with no upload, A1 holds
    // eight bytes, and A3's upload is flagged deleted and has no data.
    attach("A2", true, null);
    attach("A1", false, create(FileUpload.class, "fileName", "one.txt", "description", "First",
        "fileUploadData", create(FileUploadData.class, "fileUploadData", "file-one".getBytes())));
    Attachment deleted = attach("A3", false, create(FileUpload.class, "fileName", "three.txt", "deleted", true));

    assertNotNull(delivery.deliverSubmission(submission, details));

    assertEquals("<permit/>", text(inputs.get("formXml")));
    assertEquals("%PDF receipt", text(inputs.get("receiptPdf")));
    assertEquals("S-7", inputs.get("submissionKey"));
    assertEquals("jane@example.org", inputs.get("userEmail"));
    assertEquals("U1", inputs.get("userKey"));
    assertEquals("jane", inputs.get("userLogin"));
    @SuppressWarnings("unchecked")
    List<Document> documents = (List<Document>) inputs.get("attachmentsList");
    // Only A1 and A3 become documents. Manual A2 is left out, and A3 still appears, with its file
    // name and zero length.
    assertEquals(2, documents.size());
    assertEquals("one.txt", documents.get(0).getAttribute("wsfilename"));
    assertEquals("file-one", text(documents.get(0)));
    assertEquals("three.txt", documents.get(1).getAttribute("wsfilename"));
    assertEquals(0, documents.get(1).length());
    String metadata = text(inputs.get("attachmentsMetadata"));
    // The text is compared exactly up to A3's name. A1 comes first, with empty elements for the
    // unset document type name and file types, and fileSize 8 for the eight bytes of file-one.
    assertEquals("<AttachmentMetaData><SubmissionKey>S-7</SubmissionKey><AttachmentList>"
        + "<Attachment><attachmentKey>A1</attachmentKey><attachmentName>A1 name</attachmentName>"
        + "<documentCode>DA1</documentCode><documentTypeName/><maxSize>1024</maxSize><fileTypes/>"
        + "<requiredFlag>true</requiredFlag><submittedManually>false</submittedManually>"
        + "<submitMethod>Upload</submitMethod><userDescription>First</userDescription>"
        + "<fileName>one.txt</fileName><fileSize>8</fileSize></Attachment>"
        + "<Attachment><attachmentKey>A3</attachmentKey>", metadata.substring(0, metadata.indexOf("<attachmentName>A3")));
    // A pattern checks the rest. A3 has an empty fileName and fileSize even though its upload
    // names three.txt. A2 comes last although it was attached first, with submittedManually true,
    // submitMethod Post and an empty description, name and size.
    assertTrue(metadata.matches(".*<attachmentKey>A3</attachmentKey>.*<fileName/><fileSize/></Attachment>"
        + "<Attachment><attachmentKey>A2</attachmentKey>.*<submittedManually>true</submittedManually>"
        + "<submitMethod>Post</submitMethod><userDescription/><fileName/><fileSize/></Attachment></AttachmentList>.*"));

    SelectQuery warnings = new SelectQuery(EventLog.class, ExpressionFactory.matchExp("submission", submission));
    List<?> events = context.performQuery(warnings);
    // Exactly one warning is expected, for the deleted upload without data, and its message
    // carries that attachment's committed id.
    assertEquals(1, events.size());
    assertEquals("No file data found for attachment " + deleted.getId(), ((EventLog) events.get(0)).readProperty("message"));
  }

  @Test
  public void attachmentsWithoutRequirementOrUploadDoNotStopTheDelivery() throws Exception {
    // A0 is added bare, with no required attachment or upload, and without attach's commit.
    submission.addToManyTarget("attachments", create(Attachment.class, "attachmentKey", "A0"), true);
    attach("A1", false, null);
    attach("A2", false, create(FileUpload.class, "fileName", "two.txt",
        "fileUploadData", create(FileUploadData.class, "fileUploadData", "file-two".getBytes())));

    delivery.deliverSubmission(submission, details);

    @SuppressWarnings("unchecked")
    List<Document> documents = (List<Document>) inputs.get("attachmentsList");
    // Three attachments give two documents, the first empty and the second holding A2's bytes, and
    // the delivery throws nothing along the way.
    assertEquals(2, documents.size());
    assertEquals(0, documents.get(0).length());
    assertEquals("file-two", text(documents.get(1)));
  }

  @Test
  public void withoutAttachmentsTheListIsEmptyAndTheConfiguredProcessIsUsed() throws Exception {
    // With the details' process name cleared, the name set on the service in seed is the one left,
    // so it is deployed before delivering.
    deploy("Delivery/Default", null, null);
    details.writeProperty("deliveryProcessName", null);
    delivery.deliverSubmission(submission, details);

    // With no attachments the list element is still written, empty, and the documents list is
    // empty rather than null.
    assertEquals("<AttachmentMetaData><SubmissionKey>S-7</SubmissionKey><AttachmentList/></AttachmentMetaData>",
        text(inputs.get("attachmentsMetadata")));
    assertEquals(0, ((List<?>) inputs.get("attachmentsList")).size());
  }
}
