/*
 * Exposes a node's private IP, K8s namespace and an optional temp directory, which defaults to
 * null.
 */
package org.yb.perf_advisor.configs;

public interface UniverseNodeConfigInterface {

  String getNodePrivateIp();

  String getK8sNamespace();

  default String getTempDir() {
    return null;
  }
}
