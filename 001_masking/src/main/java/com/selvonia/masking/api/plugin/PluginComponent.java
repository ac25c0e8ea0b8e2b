package com.selvonia.masking.api.plugin;

/**
 * Anything a plugin provides under a name of its own.
 */
public interface PluginComponent {

  /**
   * The name the component is known by, unique within its plugin.
   */
  String getName();
}
