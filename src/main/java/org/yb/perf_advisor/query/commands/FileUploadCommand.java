/*
 * A command to copy a classpath resource to a node path and set its permissions. The constructor
 * resolves the resource at once, so a name not on the classpath fails on construction rather than
 * at upload.
 */
package org.yb.perf_advisor.query.commands;

import java.net.URI;
import java.net.URISyntaxException;

import lombok.Getter;

@Getter
public class FileUploadCommand implements CommandInterface {
  // The location of the classpath resource to upload
  private final URI source;
  private final String destPath;
  /**
   * Passed through as given, for example to chmod by the local test node manager.
   */
  private final String permissions;

  public FileUploadCommand(String sourcePath, String destPath, String permissions)
      throws URISyntaxException {
    this.source = FileUploadCommand.class.getClassLoader().getResource(sourcePath).toURI();
    this.destPath = destPath;
    this.permissions = permissions;
  }
}
