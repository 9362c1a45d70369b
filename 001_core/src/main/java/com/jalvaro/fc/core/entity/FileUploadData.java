/*
 * The raw bytes of an upload, reached from its FileUpload.
 */
package com.jalvaro.fc.core.entity;

public class FileUploadData extends BaseEntity {

  public byte[] getFileUploadData() {
    return (byte[]) readProperty("fileUploadData");
  }
}
