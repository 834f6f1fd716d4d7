package org.yb.perf_advisor.query.commands;

/** A command that a NodeManagerInterface runs on a node. */
public interface CommandInterface {
}
