package org.yb.perf_advisor.query;

import java.io.IOException;
import java.util.List;

import org.yb.perf_advisor.configs.UniverseNodeConfigInterface;
import org.yb.perf_advisor.query.commands.CommandInterface;

/** Runs commands on a universe's nodes; the library's caller hands it in. */
public interface NodeManagerInterface {

  /** Runs the commands on the node in order and returns the standard output of the last one. */
  String executeCommands(UniverseNodeConfigInterface node, List<CommandInterface> commands)
      throws IOException;
}
