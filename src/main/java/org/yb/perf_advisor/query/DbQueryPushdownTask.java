/*
 * Runs a performance-advisor script on one node as a Callable task. It uploads the script from a
 * fixed source path with 755 permissions, then runs it with flags built from the script config and
 * the node config. The node manager runs both commands on the node and returns the output as text.
 * That output is parsed as JSON into a PerfAdvisorScriptResponse.
 */
package org.yb.perf_advisor.query;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.yb.perf_advisor.configs.PerfAdvisorScriptConfig;
import org.yb.perf_advisor.configs.UniverseNodeConfigInterface;
import org.yb.perf_advisor.query.commands.CommandInterface;
import org.yb.perf_advisor.query.commands.ExecuteCommand;
import org.yb.perf_advisor.query.commands.FileUploadCommand;
import org.yb.perf_advisor.responses.PerfAdvisorScriptResponse;

public class DbQueryPushdownTask implements Callable<PerfAdvisorScriptResponse> {

  static final String PERF_ADVISOR_SCRIPT_SRC_PATH = "scripts/perf_advisor.py";
  /**
   * Full path of the script file on the node, not its directory.
   */
  final String perfAdvisorScriptDestPath;
  static final String SCRIPT_PERMISSIONS = "755";

  final UniverseNodeConfigInterface nodeConfig;
  final PerfAdvisorScriptConfig scriptConfig;
  final NodeManagerInterface nodeManager;

  public DbQueryPushdownTask(UniverseNodeConfigInterface nodeConfig,
                             PerfAdvisorScriptConfig perfAdvisorScriptConfig,
                             String perfAdvisorScriptDestPath,
                             NodeManagerInterface nodeManager) {
    this.nodeConfig = nodeConfig;
    this.scriptConfig = perfAdvisorScriptConfig;
    // The argument is a directory and the file name is appended, so /tmp becomes
    // /tmp/perf_advisor.py.
    this.perfAdvisorScriptDestPath = perfAdvisorScriptDestPath + "/perf_advisor.py";
    this.nodeManager = nodeManager;
  }

  @Override
  public PerfAdvisorScriptResponse call() throws IOException, URISyntaxException {
    List<CommandInterface> commands = new ArrayList<>();
    // The upload is listed first because the execute command runs the file at the path it uploads
    // to.
    commands.add(getFileUploadCommand());
    commands.add(getScriptExecutionCommand());
    String response = nodeManager.executeCommands(nodeConfig, commands);
    // The output must be JSON matching the response type; otherwise readValue throws, which
    // propagates as an IOException.
    return new ObjectMapper().readValue(response, PerfAdvisorScriptResponse.class);
  }

  private FileUploadCommand getFileUploadCommand() throws URISyntaxException {
    return new FileUploadCommand(PERF_ADVISOR_SCRIPT_SRC_PATH,
                                 perfAdvisorScriptDestPath,
                                 SCRIPT_PERMISSIONS);
  }

  private ExecuteCommand getScriptExecutionCommand() {
    Map<String, String> commandArgs = new HashMap<>();
    // Flags without a value are stored with a null argument
    if (scriptConfig.getEnableYsqlAuth()) {
      commandArgs.put("--enable_ysql_auth", null);
    }
    if (scriptConfig.getEnableTlsClient()) {
      commandArgs.put("--enable_tls_client", null);
    }
    // The flag is added only for a non-empty value, so nodes using the default null omit it.
    if (StringUtils.isNotEmpty(nodeConfig.getTempDir())) {
      commandArgs.put("--temp_dir", nodeConfig.getTempDir());
    }
    commandArgs.put("--database_user", scriptConfig.getDatabaseUser());
    commandArgs.put("--database_host", nodeConfig.getNodePrivateIp());
    commandArgs.put("--database_port", String.valueOf(scriptConfig.getDatabasePort()));
    // Each name gets a leading space, so [A, B] gives " A B" and an empty set gives "".
    commandArgs.put("--recommendation_types", scriptConfig.getRecommendationTypes()
        .stream()
        .map(t -> t.name())
        .reduce("", (result, elem) -> result.concat(" " + elem)));
    // Database names are joined with spaces; an empty list gives "".
    commandArgs.put("--database_list", String.join(" ", scriptConfig.getDatabases()));
    return ExecuteCommand.builder()
        .command(Collections.singletonList(perfAdvisorScriptDestPath))
        .parameters(commandArgs)
        .build();
  }
}
