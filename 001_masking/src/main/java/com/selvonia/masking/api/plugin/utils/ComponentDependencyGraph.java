package com.selvonia.masking.api.plugin.utils;

import com.selvonia.masking.api.plugin.exception.InvalidDependencyException;
import com.google.common.graph.GraphBuilder;
import com.google.common.graph.MutableGraph;

/**
 * Class to verify graph of plugin dependencies
 */
public class ComponentDependencyGraph {
  private MutableGraph<String> dependencyGraph;

  public ComponentDependencyGraph() {
    // Edges point from the dependent to its prerequisite.
    dependencyGraph = GraphBuilder.directed().build();
  }

  /**
   * Adds a dependency between two components
   *
   * @param dependentName Component dependent on the prerequisite
   * @param prerequisiteName Component the dependent depends on
   */
  public void addDependency(String dependentName, String prerequisiteName) {
    // Both nodes must exist before the loop check, because predecessors() throws for an unknown
    // node.
    dependencyGraph.addNode(dependentName);
    dependencyGraph.addNode(prerequisiteName);

    // avoid cycles by refusing the edge if the prerequisite already depends on the dependent
    if (dependsOnInternal(prerequisiteName, dependentName)) {
      throw new InvalidDependencyException("adding dependency \"" + dependentName +
        "\" depends on \"" + prerequisiteName + "\" would create a dependency loop");
    }

    dependencyGraph.putEdge(dependentName,prerequisiteName);
  }

  /**
   * Determines whether component has a dependency.
   *
   * @param toCheck Component to check for dependence on target
   * @param target Prerequisite to check for toCheck dependence on
   * @return whether toCheck depends on target for any of its prerequisites
   */
  public boolean dependsOn(String toCheck, String target) {
    try {
      // Guava's predecessors() throws IllegalArgumentException for a node not in the graph.
      return dependsOnInternal(toCheck, target);
    } catch (IllegalArgumentException e) {
      // If the graph has not created a node for the dependency, then there is no dependency
      return false;
    }
  }

  /**
   * @see #dependsOn
   */
  private boolean dependsOnInternal(String toCheck, String target) {
    // A name always counts as depending on itself.
    if (toCheck.equals(target)) {
      return true;
    }

    // Predecessors of target are the nodes with edges into it, so the search walks backwards from
    // target. With A->B and B->C, dependsOn(A, C) visits B, then A, and returns true.
    for (String predecessor : dependencyGraph.predecessors(target)) {
      if (dependsOn(toCheck, predecessor)) {
        return true;
      }
    }
    return false;
  }
}
