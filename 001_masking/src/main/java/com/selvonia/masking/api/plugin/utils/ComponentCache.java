/*
 * Keeps the registry of plugin loaders, framework classes and named component instances, and
 * builds configured component wrappers from them. Plugins are loaded with getOrCreatePluginLoader
 * and scanned with discoverInstanceDetails or discoverFrameworks. loadInstances can add more
 * instances from a JSON file, but only after frameworks are scanned, since it needs their classes.
 * createComponentInstance finds an instance's details, falling back to the backend, then
 * instantiates the class through the plugin's loader. It applies the stored JSON configuration and
 * tracks the wrapper until cleanup. Most registry methods synchronize on the cache; the backend
 * methods delegate to an external provider or to the built-in one.
 */
package com.selvonia.masking.api.plugin.utils;

import com.selvonia.masking.api.plugin.MaskingComponent;
import com.selvonia.masking.api.plugin.exception.ComponentConfigurationException;
import com.selvonia.masking.api.plugin.exception.DuplicateComponentNameException;
import com.selvonia.masking.api.plugin.exception.MissingDependencyException;
import com.selvonia.masking.api.plugin.exception.NotSupportedException;
import com.selvonia.masking.api.plugin.referenceType.FileReference;
import com.selvonia.masking.api.provider.LogService;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.Driver;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ComponentCache implements ComponentWrapper.ComponentServiceBackend {

  /**
   * Log rate used for the log service config that the no-argument constructor builds.
   */
  public static final int DEFAULT_LOG_RATE = 0;

  private final MaskingLogService.MaskingLogServiceConfig maskingLogServiceConfig;

  private final MaskingLogService maskingLogService;

  /**
   * Answers for instance details not registered here, and serves files, drivers, keys and
   * connections; the no-argument constructor installs InternalDetailProvider.
   */
  private ComponentWrapper.ComponentServiceBackend externalDetailProvider;

  /**
   * Read by InternalDetailProvider.getAlgorithmKey. When true, each key request returns fresh
   * random bytes instead of a hash of the algorithm code.
   */
  private boolean randomKey;

  /**
   * Keyed by plugin name. Once a loader is created it is reused for that name, even if a later
   * call passes a different path.
   */
  private Map<String, PluginLoader> loaders = new HashMap<>();

  private Map<String, ComponentWrapper.ComponentInstanceDetails> componentInstanceDetails =
      new HashMap<>();

  /**
   * Filled by discoverFrameworks and keyed by canonical class name. loadInstances can only build
   * classes listed here.
   */
  private Map<String, Class<? extends MaskingComponent>> frameworkClasses = new HashMap<>();

  private Set<ComponentWrapper> activeComponents = new HashSet<>();

  /**
   * Plugins whose default instances were already registered; a repeat scan returns the stored
   * details instead of scanning again.
   */
  private Set<String> pluginsScannedForInstances = new HashSet<>();

  /**
   * Plugins whose frameworks were already registered, so the duplicate check and class
   * registration run once per plugin.
   */
  private Set<String> pluginsScannedForFrameworks = new HashSet<>();

  /**
   * Holds "plugin:framework" names to reject a framework name repeated within one plugin.
   */
  private Set<String> uniqueFrameworkCNames = new HashSet<>();

  /**
   * Instance names registered by discoverInstanceDetails. newInstance refuses these names unless
   * it is updating.
   */
  private Set<String> uniqueInstanceCNames = new HashSet<>();

  /**
   * Records which instance created which; it is filled by the package-private
   * createComponentInstance overload.
   */
  private ComponentDependencyGraph dependencyGraph = new ComponentDependencyGraph();

  public ComponentCache() {
    this.externalDetailProvider = new InternalDetailProvider();
    this.maskingLogServiceConfig = new MaskingLogService.MaskingLogServiceConfig(new LogService() {
    }, DEFAULT_LOG_RATE);
    this.maskingLogService = new MaskingLogService(maskingLogServiceConfig);
  }

  public ComponentCache(ComponentWrapper.ComponentServiceBackend backend, MaskingLogService.MaskingLogServiceConfig maskingLogServiceConfig) {
    this.externalDetailProvider = backend;
    this.maskingLogServiceConfig = maskingLogServiceConfig;
    this.maskingLogService = new MaskingLogService(maskingLogServiceConfig);
  }

  /** retrieves an existing plugin loader, or creates one if it does not exist */
  public synchronized PluginLoader getOrCreatePluginLoader(String pluginName, String pluginPath, boolean isBuiltIn) {
    PluginLoader loader = loaders.get(pluginName);
    if (loader != null) {
      return loader;
    } else {
      try {
        // The manifest is read only to log plugin metadata. An IOException there still stops the
        // loader from being cached, so the next call tries again.
        loader = new PluginLoader(pluginPath, isBuiltIn);
        Path jarPath = Paths.get(loader.getJarPath());
        PluginMetadata pluginMetadata = PluginMetadata.readManifest(jarPath);
        maskingLogService.info("Loaded plugin {0}: {1}", pluginName, pluginMetadata.toString());
        loaders.put(pluginName, loader);
        return loader;
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
  }

  /** registers the details of an algorithm/component instance */
  public synchronized void newInstance(String instanceName,
                              ComponentWrapper.ComponentInstanceDetails details,
                              boolean update) {
    ObjectNameValidator.validateUnscopedName(instanceName, details.getClassName(),
        ObjectNameValidator.ObjectType.INSTANCE);
    // Only names recorded by discovery count as taken. Otherwise, or with update true, put
    // replaces any earlier entry under the same name.
    if(!update && uniqueInstanceCNames.contains(instanceName)) {
      throw new RuntimeException("Multiple components include an algorithm instance named "
          + instanceName);
    }
    componentInstanceDetails.put(instanceName, details);
  }

  public synchronized List<String> getInstanceNames() {
    // Returns a sorted copy, so callers get a stable order regardless of HashMap iteration.
    return componentInstanceDetails.keySet().stream().sorted().collect(Collectors.toList());
  }

  public synchronized List<String> getInstanceNames(String frameworkName) {
    // Keeps only instances whose details name the given framework, sorted by instance name.
    return componentInstanceDetails.entrySet().stream()
        .filter(e -> e.getValue().getFrameworkName().equals(frameworkName))
        .map(e -> e.getKey()).sorted().collect(Collectors.toList());
  }

  /**
   * Returns null when neither the local map nor the backend knows the name. With the built-in
   * provider, that is every unregistered name.
   */
  private synchronized ComponentWrapper.ComponentInstanceDetails resolveComponentDetails(String instanceName) {
    ComponentWrapper.ComponentInstanceDetails details = componentInstanceDetails.get(instanceName);
    if (details == null) {
      // if details not found in self, perhaps external provider knows about it
      details = getAlgorithmComponentDetail(instanceName);
      if (details != null) {
        // if external provider has returned details, cache the details (avoid multiple requests)
        componentInstanceDetails.put(instanceName, details);
      }
    }
    return details;
  }

  public synchronized ComponentWrapper createComponentInstance(String instanceName) {
    // Tracked by default, so cleanup will release it.
    return createComponentInstance(instanceName, true);
  }

  public synchronized ComponentWrapper createComponentInstance(String instanceName, boolean isTracked) {
    ComponentWrapper.ComponentInstanceDetails details = resolveComponentDetails(instanceName);
    if (details == null) {
      throw new MissingDependencyException("Unknown algorithm instance: " + instanceName);
    }

    MaskingComponent component = createRawComponentInstance(details);
    try {
      // Applies the stored JSON to the freshly created object before wrapping, so every wrapper
      // starts from the registered settings.
      ComponentConfigurator.applyConfiguration(component, details.getJsonConfig());
    } catch (ComponentConfigurationException e) {
      throw new RuntimeException(e);
    }

    ComponentWrapper wrapper = new ComponentWrapper(details.getPluginName(), instanceName, this,
            component, maskingLogServiceConfig);
    // Tracked so cleanup can release it later.
    if (isTracked) {
      activeComponents.add(wrapper);
    }
    return wrapper;
  }

  /**
   * Package-private variant that also records in the dependency graph that the parent instance
   * uses the new one; the child is always tracked.
   */
  synchronized ComponentWrapper createComponentInstance(String newInstanceName, String parentInstanceName) {
    ComponentWrapper result = createComponentInstance(newInstanceName);
    dependencyGraph.addDependency(parentInstanceName, newInstanceName);
    return result;
  }

  private MaskingComponent createRawComponentInstance(ComponentWrapper.ComponentInstanceDetails details) {
    // Details-based creation always passes builtIn false. That only matters if this call is the
    // first to create the plugin's loader.
    return createRawComponentInstance(details.getPluginName(), details.getPluginJarPath(),
        details.getClassName(), false);
  }

  /** creates an instance of an algorithm or framework class */
  public synchronized MaskingComponent createRawComponentInstance(String pluginName, String pluginJarPath,
                                                   String className, boolean builtIn) {
    // The path and builtIn flag take effect only on the first call for a plugin name; later calls
    // reuse the cached loader.
    PluginLoader loader = getOrCreatePluginLoader(pluginName, pluginJarPath, builtIn);
    try {
      return loader.instantiateComponent(className);
    } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  public synchronized void cleanup() {
    // Cleans every tracked wrapper, then empties the set, so a second cleanup does nothing.
    // Untracked wrappers are never visited here.
    for(ComponentWrapper wrapper : activeComponents) {
      wrapper.cleanupComponent();
    }
    activeComponents.clear();
  }

  public synchronized Set<MaskingComponent> discoverFrameworks(String pluginName) {
    // add returns false on a repeat scan. Then only the discovered set is returned, skipping the
    // duplicate check and class registration.
    boolean isPluginNew = pluginsScannedForFrameworks.add(pluginName);
    PluginLoader loader = loaders.get(pluginName);
    if (loader == null) {
      throw new RuntimeException("No loader defined for plugin " + pluginName);
    }
    try {
      Set<MaskingComponent> results = loader.discoverAlgorithms();
      if (isPluginNew) {
        for (MaskingComponent framework : results) {
          // Framework names need only be unique within a plugin, so "p1:hash" and "p2:hash" can
          // both exist.
          String frameworkCName = pluginName + ':' + framework.getName();
          if (!uniqueFrameworkCNames.add(frameworkCName)) {
            throw new RuntimeException(
                "Duplicate framework name " + framework.getName() + " in plugin " + pluginName);
          }
          // Keyed by canonical class name, the same form loadInstances reads from each entry's
          // className.
          frameworkClasses.put(framework.getClass().getCanonicalName(), framework.getClass());
        }
      }
      return results;
    } catch (DuplicateComponentNameException e) {
      throw new RuntimeException(e);
    }
  }

  public synchronized Map<String, ComponentWrapper.ComponentInstanceDetails> discoverInstanceDetails(
      String pluginName) {
    Map<String, ComponentWrapper.ComponentInstanceDetails> results = new HashMap<>();
    PluginLoader loader = loaders.get(pluginName);
    if (loader == null) {
      throw new RuntimeException(
          "A loader must be created for plugin " + pluginName + " before discovery");
    }
    // plugin already scanned: return the instances already known for it
    if (!pluginsScannedForInstances.add(pluginName)) {
      componentInstanceDetails.entrySet().stream()
          .filter(e -> e.getValue().getPluginName().equals(pluginName))
          .forEach(e -> results.put(e.getKey(), e.getValue()));
      return results;
    }

    // Runs after the plugin is marked scanned for instances; each framework found supplies its
    // default instances.
    Set<MaskingComponent> frameworks = discoverFrameworks(pluginName);
    for (MaskingComponent framework : frameworks) {
      Collection<MaskingComponent> instances = framework.getDefaultInstances();
      if (instances == null) {
        continue;
      }
      for (MaskingComponent instance : instances) {
        // Built-in plugins keep bare instance names; others are prefixed, so instance "mask" in
        // plugin "ext" becomes "ext:mask".
        String instanceName = loader.isBuiltIn() ? instance.getName() :
                pluginName + ":" + instance.getName();
        // The name set spans all plugins, so a clash with any earlier plugin also aborts
        // discovery. Entries added before the clash stay registered.
        if(!uniqueInstanceCNames.add(instanceName)) {
          throw new RuntimeException("Duplicate instance name " + instance.getName()
              + " in plugin " + pluginName);
        }
        // Captures the default instance's current settings as JSON so createComponentInstance can
        // rebuild it later on a fresh object.
        JsonNode config = ComponentConfigurator.extractConfigJsonNode(instance);
        ComponentWrapper.ComponentInstanceDetails details = new ComponentWrapper.ComponentInstanceDetails(pluginName,
            loader.getJarPath(), framework.getName(), framework.getClass().getName(), config);
        componentInstanceDetails.put(instanceName, details);
        results.put(instanceName, details);
      }
    }
    return results;
  }

  public synchronized void loadInstances(String pluginName, String algoInstanceFile)
      throws IOException {
    ObjectMapper mapper = ComponentConfigurator.getObjectMapper();
    List<AlgorithmInstanceInfo> algorithmInstanceInfoList;
    // The path is opened through its file URL. The content is read in the platform default charset
    // as a JSON array of instance entries.
    try (InputStream inputStream = Paths.get(algoInstanceFile).toUri().toURL().openStream()) {
      algorithmInstanceInfoList = mapper.readValue(new InputStreamReader(inputStream, Charset.defaultCharset()),
          new TypeReference<List<AlgorithmInstanceInfo>>() {});
    }

    for (AlgorithmInstanceInfo instanceInfo : algorithmInstanceInfoList) {
      // Only classes registered by an earlier discoverFrameworks call, for any plugin, are known;
      // other entries are skipped without notice.
      Class<? extends MaskingComponent> clazz = frameworkClasses.get(instanceInfo.className);
      if (clazz == null) {
        continue; // skip unknown instance
      }

      MaskingComponent component;
      try {
        // The configuration is applied to a new object, which both checks it and supplies the
        // configured component name stored as the framework name.
        component = clazz.newInstance();
        ComponentConfigurator.applyConfiguration(component, instanceInfo.configuration.toString());
      } catch (InstantiationException | IllegalAccessException | ComponentConfigurationException e) {
        throw new RuntimeException(e);
      }

      ComponentWrapper.ComponentInstanceDetails details = new ComponentWrapper.ComponentInstanceDetails(
          pluginName, loaders.get(pluginName).getJarPath(),
          component.getName(), component.getClass().getCanonicalName(), instanceInfo.configuration);
      // update is false, so an instanceName already registered by discovery is rejected.
      newInstance(instanceInfo.instanceName, details, false);
    }
  }

  public void setRandomKey(boolean randomKey) {
    this.randomKey = randomKey;
  }

  public boolean knowsComponentInstance(String instanceName) {
    // Not synchronized itself, but the lookup it calls is, and details the backend returns are
    // cached.
    return (resolveComponentDetails(instanceName) != null);
  }

  // implementation of ComponentServiceBackend

  @Override
  public ComponentWrapper.ComponentInstanceDetails getAlgorithmComponentDetail(String algorithmCd) {
    // Each backend method forwards to externalDetailProvider, either the constructor argument or
    // InternalDetailProvider.
    return externalDetailProvider.getAlgorithmComponentDetail(algorithmCd);
  }

  @Override
  public InputStream openFile(String instanceName, FileReference fileRef, MaskingComponent component) {
    return externalDetailProvider.openFile(instanceName, fileRef, component);
  }

  @Override
  public Driver getDriver(Integer driverId) {
    return externalDetailProvider.getDriver(driverId);
  }

  @Override
  public byte[] getAlgorithmKey(String algorithmCd) {
    return externalDetailProvider.getAlgorithmKey(algorithmCd);
  }

  @Override
  public Connection getMdsConnection() {
    return externalDetailProvider.getMdsConnection();
  }

  /**
   * Default backend when none is given. It resolves no instance details, drivers or connections,
   * and derives keys locally. As an inner class it reads the enclosing cache's randomKey.
   */
  private class InternalDetailProvider implements ComponentWrapper.ComponentServiceBackend {

    private static final String DEFAULT_HASH_ALGORITHM = "SHA-256";

    @Override
    public ComponentWrapper.ComponentInstanceDetails getAlgorithmComponentDetail(String algorithmCd) {
      return null;
    }

    @Override
    public InputStream openFile(String instanceName, FileReference fileRef, MaskingComponent component) {
      try {
        // Checked failures become RuntimeException with the reference value and cause in the
        // message.
        return FileReferenceUtils.open(fileRef, component);
      } catch (IOException | URISyntaxException | NotSupportedException e) {
        throw new RuntimeException("Unable to open " + fileRef.getValue() + " due to " +
            e.getClass().getName() + ": " + e.getMessage(), e);
      }
    }

    @Override
    public Driver getDriver(Integer driverId) {
      return null;
    }

    @Override
    public byte[] getAlgorithmKey(String algorithmCd) {
      // A random key differs on every call, so masking with it cannot be repeated to give the same
      // output.
      if (randomKey) {
        byte[] key = new byte[CryptoServiceImpl.KEY_LENGTH];
        new SecureRandom().nextBytes(key);
        return key;
      }

      try {
        // Otherwise the key is the SHA-256 digest of the algorithm code's UTF-8 bytes, so the same
        // code always yields the same 32-byte key.
        MessageDigest messageDigest = MessageDigest.getInstance(DEFAULT_HASH_ALGORITHM);
        return messageDigest.digest(algorithmCd.getBytes(StandardCharsets.UTF_8));
      } catch (NoSuchAlgorithmException e) {
        throw new RuntimeException(e);
      }
    }

    @Override
    public Connection getMdsConnection() {
      return null;
    }
  }

  /**
   * Shape of one entry in the file read by loadInstances. configuration stays a JsonNode, so
   * component-specific settings pass through unparsed.
   */
  private static class AlgorithmInstanceInfo {
    @JsonProperty(value = "instanceName", required = true)
    String instanceName;
    @JsonProperty(value = "className", required = true)
    String className;
    @JsonProperty(value = "configuration", required = true)
    JsonNode configuration;
  }
}
