/*
 * Everything the advisor is given about one universe: its UUID, nodes, script settings, script
 * destination and runtime config. toBuilder copies it with single fields changed, as the tests do.
 */
package org.yb.perf_advisor.configs;

import com.typesafe.config.Config;

import java.util.List;
import java.util.UUID;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder(toBuilder = true)
public class UniverseConfig {
  private UUID universeUUID;
  private List<UniverseNodeConfigInterface> universeNodeConfigList;
  private PerfAdvisorScriptConfig perfAdvisorScriptConfig;
  // The folder on each node that receives the script
  private String perfAdvisorScriptDestPath;
  private Config runtimeConfig;
}
