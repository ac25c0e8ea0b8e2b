package com.selvonia.masking.api.plugin;

import com.selvonia.masking.api.plugin.exception.ComponentConfigurationException;
import com.selvonia.masking.api.provider.ComponentService;

import java.util.Collection;
import java.util.Collections;

/**
 * A component of a masking plugin. Plugins register implementations in
 * META-INF/services/com.selvonia.masking.api.plugin.MaskingComponent; each needs a public
 * no-argument constructor.
 */
public interface MaskingComponent extends PluginComponent {

  /**
   * The configured instances this framework provides. The default is the framework itself, as
   * constructed; null means the framework provides no instances.
   */
  default Collection<MaskingComponent> getDefaultInstances() {
    // An immutable one-element list holding this same object, so the default instance is the
    // constructed component, not a copy.
    return Collections.singletonList(this);
  }

  /**
   * Called once on a configured instance before it is used, with the services it may call.
   */
  void setup(ComponentService serviceProvider);

  /**
   * Called once when a set-up instance is no longer needed.
   */
  default void tearDown() {
  }

  /**
   * Checks the configuration applied to this instance.
   */
  default void validate() throws ComponentConfigurationException {
  }

  /**
   * Whether users may create instances of this framework beyond its default ones.
   */
  default boolean getAllowFurtherInstances() {
    // Returning false limits users to the instances from getDefaultInstances.
    return true;
  }
}
