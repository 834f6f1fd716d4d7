package org.yb.perf_advisor.query.commands;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class ExecuteCommand implements CommandInterface {
  /**
   * The program and its leading arguments, which come before any parameters.
   */
  private List<String> command;
  // A null value is a flag without a value
  private Map<String, String> parameters;
}
