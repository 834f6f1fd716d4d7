package org.yb.perf_advisor.query;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import lombok.Value;

import org.yb.perf_advisor.configs.UniverseNodeConfigInterface;
import org.yb.perf_advisor.query.commands.CommandInterface;
import org.yb.perf_advisor.query.commands.ExecuteCommand;
import org.yb.perf_advisor.query.commands.FileUploadCommand;

/** The caller's part: runs the commands of every node on this machine. */
public class LocalNodeManager implements NodeManagerInterface {

  /** A node of this machine. */
  @Value
  public static class LocalNode implements UniverseNodeConfigInterface {
    String nodePrivateIp;
    String k8sNamespace;
    String tempDir;
  }

  @Override
  public String executeCommands(UniverseNodeConfigInterface node,
      List<CommandInterface> commands) throws IOException {
    // Returns null for an empty command list; otherwise it returns the output of the last command.
    String output = null;
    for (CommandInterface command : commands) {
      if (command instanceof FileUploadCommand) {
        output = upload((FileUploadCommand) command);
      } else {
        // Any command type other than these two fails here with ClassCastException.
        ExecuteCommand execute = (ExecuteCommand) command;
        List<String> args = new ArrayList<>(execute.getCommand());
        // Parameters follow in the map's iteration order: each flag, then its value if it has one.
        // For example, {--port: 5432, --ssl: null} appends --port 5432 --ssl.
        execute.getParameters().forEach((flag, value) -> {
          args.add(flag);
          if (value != null) {
            args.add(value);
          }
        });
        output = run(args);
      }
    }
    return output;
  }

  /**
   * The nodes share this machine's files: the script is replaced at once, and no command starts
   * while it is written, lest it hold the file open ("Text file busy").
   */
  private static synchronized String upload(FileUploadCommand upload) throws IOException {
    Path dest = Path.of(upload.getDestPath());
    Files.createDirectories(dest.getParent());
    // Written beside the destination so that the move stays within one file system and can be
    // atomic.
    Path written = Files.createTempFile(dest.getParent(), "upload", null);
    try (InputStream source = upload.getSource().toURL().openStream()) {
      Files.copy(source, written, StandardCopyOption.REPLACE_EXISTING);
    }
    // The mode is set before the move, so the script never appears at its path without it.
    String output = run(List.of("chmod", upload.getPermissions(), written.toString()));
    // On POSIX the rename replaces any existing file in one step. A process already running it
    // keeps the old file.
    Files.move(written, dest, StandardCopyOption.ATOMIC_MOVE);
    return output;
  }

  /**
   * Shares upload's lock. A process forked while the script is open for writing would inherit the
   * open file and make its exec fail with "Text file busy".
   */
  private static synchronized Process start(List<String> args, File errors) throws IOException {
    return new ProcessBuilder(args).redirectError(errors).start();
  }

  /** Returns the standard output; fails with the error output when the command fails. */
  private static String run(List<String> args) throws IOException {
    File errors = File.createTempFile("node-command", ".err");
    try {
      Process process = start(args, errors);
      // Standard output is read to the end before waitFor, so a child that fills the pipe cannot
      // stall. Errors go to a file for the same reason.
      String output = new String(process.getInputStream().readAllBytes());
      if (process.waitFor() != 0) {
        throw new IOException(args.get(0) + " failed: " + Files.readString(errors.toPath()));
      }
      return output;
    } catch (InterruptedException e) {
      throw new IOException(e);
    } finally {
      // Runs on success and on failure, so no .err file is left behind.
      errors.delete();
    }
  }
}
