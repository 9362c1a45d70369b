package com.jalvaro.core.util;

import org.apache.commons.io.FilenameUtils;

public class FileUtils {

  /**
   * Replaces the file name's extension, or appends one where it has none: "form.xdp" and "form"
   * both give "form.pdf".
   */
  public static String changeFileExtension(String fileName, String extension) {
    // removeExtension drops only the last extension: "a.tar.gz" with "zip" gives "a.tar.zip".
    return FilenameUtils.removeExtension(fileName) + "." + extension;
  }
}
