package com.selvonia.masking.api.plugin.utils;

import com.selvonia.masking.api.driverSupport.DriverSupport;
import com.selvonia.masking.api.plugin.MaskingAlgorithm;
import com.selvonia.masking.api.plugin.MaskingComponent;
import com.selvonia.masking.api.plugin.exception.DuplicateComponentNameException;
import com.selvonia.masking.api.plugin.exception.DuplicateInstanceNameException;
import com.selvonia.masking.api.plugin.exception.InvalidComponentsException;
import com.selvonia.masking.api.plugin.utils.external.PluginFirstClassLoader;
import com.google.common.collect.ImmutableList;
import com.google.common.net.UrlEscapers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Given a JAR file containing components, this class manages loading
 * classes within that JAR into a new class loader and instantiating
 * objects those classes.
 *
 */
public class PluginLoader {
  private URL jarUrl;
  private PluginFirstClassLoader componentClassLoader;
  private boolean builtIn;

  /**
   * Set to true to enable fallback, naive and slow discovery
   * for plugins that lack SPI metadata.
   */
  private static final boolean ENABLE_DISCOVERY_FALLBACK = true;
  public static final String COMPONENT_SCOPE_SEPARATOR = ":";

  private Logger logger;

  /**
   * Construct a PluginLoader for the given plugin JAR.
   * @param jarFile the plugin JAR - may either represent an explicit jar file,
   *                a URL string, or a directory in which case
   *                the first JAR found in the directory will be used.
   * @throws IOException if jarFile is invalid
   */
  public PluginLoader(String jarFile, boolean builtIn) throws IOException {
    this(PluginLoader.getJarUrl(jarFile), builtIn);
  }

  /**
   * Construct a PluginLoader for the given plugin JAR.
   * @param jarFile the plugin JAR URL
   * @throws IOException if jarFile is invalid
   */
  public PluginLoader(URL jarFile, boolean builtIn) throws IOException {
    this.builtIn = builtIn;
    jarUrl = jarFile;

    // use slf4j directly for internal logging
    try {
      logger = LoggerFactory.getLogger(PluginLoader.class);
    } catch (Throwable t) {
      logger = null;
    }

    // Plugin classes are looked up before those of the parent loader.
    componentClassLoader = new PluginFirstClassLoader();
    // Child-first lookup lets a plugin bundle its own library versions ahead of the host's.
    componentClassLoader.setParentFirst(false);
    // Set parent to allow finding API classes and logging classes to fall back to our JVM classloader.
    componentClassLoader.setParent(getClass().getClassLoader());

    try {
      // Only "file" URLs survive toURI/Paths.get; other schemes throw here instead.
      componentClassLoader.addPathFiles(ImmutableList.of(Paths.get(jarFile.toURI()).toFile()));
    } catch (URISyntaxException e) {
      // Rethrow as unchecked exception since this should never happen anyway.
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns the JAR path. You should not attempt to parse and interpret the resulting value.
   * @return the path of the JAR used to construct this PluginLoader
   */
  String getJarPath() {
    try {
      return Paths.get(jarUrl.toURI()).toFile().toString();
    } catch (URISyntaxException e) {
      // The same conversion already succeeded in the constructor, so this should never happen.
      throw new RuntimeException(e);
    }
  }

  private static URL getJarUrl(final String filePath) throws IOException {
    final String filePrefix = "file:";
    final String jarPrefix = "jar:" + filePrefix;
    String pathToJar = filePath;

    // URLs already prefixed "file:" or "jar:file:" are used unchanged, without escaping.
    if (pathToJar.startsWith(jarPrefix) || pathToJar.startsWith(filePrefix)) {
      return new URL(pathToJar);
    }
    final File file = new File(pathToJar);
    if (file.isDirectory()) {
      // Pick the first JAR found in the directory
      pathToJar = getFirstJarInDirectory(pathToJar);
    }
    // The path is made absolute; its leading slash is removed and put back by the "file:/"
    // format, so paths yield "file:/abs/path".
    pathToJar = StringUtils.stripStart(new File(pathToJar).getAbsolutePath(), "/");
    // The fragment escaper encodes characters such as spaces, so the path parses as a URL.
    return new URL(String.format("%s/%s", filePrefix, UrlEscapers.urlFragmentEscaper().escape(pathToJar)));
  }

  public static String getFirstJarInDirectory(final String dirName) throws IOException {
    final Path pluginJarPath = Paths.get(dirName);
    // Searches the directory and one level below; which JAR is "first" depends on filesystem
    // order.
    try (Stream<Path> pluginJarPathStream = Files.find(pluginJarPath, 2, (path, basicFileAttributes) -> {
      if (path.toFile().getName().endsWith(".jar")) {
        return true;
      }
      return false;
    })) {
      // Throws NoSuchElementException when no JAR is found.
      final Path pluginJar = pluginJarPathStream.findFirst().get();
      return pluginJar.toFile().toString();
    }
  }

  private Class<? extends MaskingComponent> loadComponentClass(final String className) throws ClassNotFoundException {
    // The context loader is swapped during loading so code that reads it during static
    // initialisation sees the plugin loader; the finally always restores it.
    final ClassLoader old = swapClassLoader(componentClassLoader);
    try {
      return (Class<? extends MaskingComponent>) componentClassLoader.loadClass(className);
    } finally {
      swapClassLoader(old);
    }
  }

  public MaskingComponent instantiateComponent(final String className)
          throws ClassNotFoundException, IllegalAccessException, InstantiationException {
    final Class<? extends MaskingComponent> componentClass = loadComponentClass(className);
    return componentClass.newInstance();
  }

  public DriverSupport discoverDriverSupport() {
    final ServiceLoader<DriverSupport> driverSupportLoader = ServiceLoader.load(DriverSupport.class, componentClassLoader);
    // Returns the first provider only; throws NoSuchElementException if the plugin declares none.
    return driverSupportLoader.iterator().next();
  }

  private static ClassLoader swapClassLoader(final ClassLoader newLoader) {
    return AccessController.doPrivileged((PrivilegedAction<ClassLoader>)() -> {
      ClassLoader old = Thread.currentThread().getContextClassLoader();
      Thread.currentThread().setContextClassLoader(newLoader);
      return old;
    });
  }

  /**
   * Discover and return the (built-in or pluggable) masking-algorithm classes in the configured JAR file.
   * @return a set of MaskingComponent instances (using the default constructor) representing all
   *         masking-algorithm classes
   */
  public Set<MaskingComponent> discoverAlgorithms() {
    // Instantiation and validation run with the plugin loader as context loader, restored even on
    // failure.
    final ClassLoader old = swapClassLoader(componentClassLoader);
    try {
      Set<MaskingComponent> maskingComponents = discoverAlgorithmsInternal();
      validateObjectNames(maskingComponents);
      validateGenericAlgorithms(maskingComponents);
      return maskingComponents;
    } finally {
      swapClassLoader(old);
    }
  }

  /**
   * Collects every failing multi-column algorithm before throwing, so one exception reports all of
   * them.
   */
  private void validateGenericAlgorithms(Set<MaskingComponent> maskingComponents) {
    Map<MaskingComponent, Throwable> failedAlgorithms = new HashMap<>();

    for (MaskingComponent component : maskingComponents) {
      if (!MaskingAlgorithm.MaskingType.GENERIC_DATA_ROW.equals(ComponentChecker.getMaskingType(component))) {
        continue;
      }

      try {
        MaskingAlgorithm<GenericDataRow> algorithm = (MaskingAlgorithm<GenericDataRow>) component;
        ComponentChecker.validateMultiColumnAlgorithm(algorithm);
      } catch (Throwable t) {
        failedAlgorithms.put(component, t);
      }
    }

    if (!failedAlgorithms.isEmpty()) {
      throw new InvalidComponentsException(failedAlgorithms);
    }
  }

  /**
   * Framework names must be valid on their own; instance names must also be unique across all
   * frameworks in the JAR.
   */
  private void validateObjectNames(Set<MaskingComponent> maskingComponents) {
    final Map<String,String> uniqueInstanceNames = new HashMap<>();
    final Map<String,Set<String>> duplicateInstanceNames = new HashMap<>();

    for (MaskingComponent component : maskingComponents) {
      ObjectNameValidator.validateUnscopedName(
              component.getName(),
              component.getClass().getCanonicalName(), ObjectNameValidator.ObjectType.FRAMEWORK);

      Collection<? extends MaskingComponent> providedInstances = component.getDefaultInstances();
      // A null default-instance collection means the component provides no instances.
      if (null == providedInstances) {
        continue;
      }
      for (MaskingComponent instance : providedInstances) {
        String name = instance.getName();
        String frameworkClass = instance.getClass().getCanonicalName();
        ObjectNameValidator.validateUnscopedName(
                name,
                frameworkClass,
                ObjectNameValidator.ObjectType.INSTANCE);
        if (uniqueInstanceNames.containsKey(name)) {
          // The first duplicate records both classes; later ones add theirs to the same set.
          if (duplicateInstanceNames.containsKey(name)) {
            duplicateInstanceNames.get(name).add(frameworkClass);
          } else {
            HashSet<String> classes = new HashSet<>();
            classes.add(frameworkClass);
            classes.add(uniqueInstanceNames.get(name));
            duplicateInstanceNames.put(name, classes);
          }
        } else {
          uniqueInstanceNames.put(name, frameworkClass);
        }
      }
    }

    if (!duplicateInstanceNames.isEmpty()) {
      throw new DuplicateInstanceNameException(duplicateInstanceNames);
    }
  }

  private Set<MaskingComponent> discoverAlgorithmsInternal() {
    final Map<String, List<MaskingComponent>> algoNameObjectMap = new HashMap<>();
    Set<String> componentClasses=new HashSet<>();
    List<Class<? extends MaskingComponent>> algClasses =new ArrayList<>();

    final ServiceLoader<MaskingComponent> loader = ServiceLoader.load(MaskingComponent.class, componentClassLoader);
    final Iterator<MaskingComponent> iterator = loader.iterator();
    // ServiceLoader instantiates every provider here; only its class is kept and a new instance is
    // made below.
    iterator.forEachRemaining(c->algClasses.add(c.getClass()));

    // Scanning every class in the JAR is used only when no SPI entries are found.
    if (ENABLE_DISCOVERY_FALLBACK && algClasses.isEmpty()) {
      logDebug("Plugin " + jarUrl +
              " lacks service discovery meta-information - attempting fallback discovery");

      componentClasses.addAll(getClasses(getJarPath()));
      for (String classStr: componentClasses) {
        Class<?> aClass;
        try {
          aClass = componentClassLoader.loadClass(classStr);
        } catch (Throwable e) {
          continue;
        }
        // Only public no-arg constructors count, matching what newInstance needs.
        if (MaskingComponent.class.isAssignableFrom(aClass) && hasDefaultConstructor(aClass)) {
          algClasses.add((Class<? extends MaskingComponent>) aClass);
        }
      }

      logDebug("Fallback discovery found " + algClasses.size() + " classes");
    }

    logDebug("{} algorithm classes were discovered", algClasses.size());
    algClasses.forEach(algClass -> {
      try {
        MaskingComponent instance = algClass.newInstance();
        // Components with no recognised masking type are skipped and not checked for duplicate
        // names.
        if (ComponentChecker.getMaskingType(instance) == null) {
          logWarn("MaskingAlgorithm class {} implements no masking methods.",
                  algClass.getName());
          return;
        }
        logDebug(
                "MaskingAlgorithm class {} found.", algClass.getName());
        List<MaskingComponent> algoList =
                algoNameObjectMap.getOrDefault(instance.getName(), new ArrayList<>());
        algoList.add(instance);
        algoNameObjectMap.put(instance.getName(), algoList);
      } catch (InstantiationException | IllegalAccessException e) {
        // Logging these exceptions for informational purposes but ignoring
        // this algorithm as they can't be created.
        logWarn(
                "Failed to create object of class {}, the class will be ignored.", algClass.getName());
        return;
      } catch (IllegalArgumentException e) {
        logError(
                "Class {} isn't a valid MaskingAlgorithm", algClass.getName(), e);
      }
    });

    Map<String, List<MaskingComponent>> dupAlgoNames =
            algoNameObjectMap.entrySet().stream()
                    .filter(es -> es.getValue().size() > 1)
                    .collect(Collectors.toMap(es-> es.getKey(), es-> es.getValue()));

    // Any name shared by two loaded components fails the whole JAR; otherwise one instance per
    // name is returned.
    if (!dupAlgoNames.isEmpty())
      throw new DuplicateComponentNameException(dupAlgoNames);
    else
      return algoNameObjectMap.values().stream().map(algoList -> algoList.get(0)).collect(Collectors.toSet());
  }

  /**
   * With no logger, the null dereference is caught, so logging becomes a no-op instead of failing
   * discovery.
   */
  private void logDebug(final String format, final Object... args) {
    try {
      logger.debug(format, args);
    } catch (Throwable t) {
      // Logging is unavailable.
      logger = null;
    }
  }
  private void logError(final String format, final Object... args) {
    try {
      logger.error(format, args);
    } catch (Throwable t) {
      // Logging is unavailable.
      logger = null;
    }
  }
  private void logWarn(final String format, final Object... args) {
    try {
      logger.warn(format, args);
    } catch (Throwable t) {
      // Logging is unavailable.
      logger = null;
    }
  }

  private Set<String> getClasses(String jarPath) {
    jarPath = jarPath.replace("file://", "");
    int exclIndex = jarPath.indexOf('!');
    if (exclIndex >= 0) {
      jarPath = jarPath.substring(0, exclIndex);
    }
    HashSet<String> classSet = new HashSet<>();
    try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(jarPath))) {
      for (ZipEntry entry = zipInputStream.getNextEntry(); entry != null; entry = zipInputStream.getNextEntry()) {
        if (!entry.isDirectory() && entry.getName().endsWith(".class")) {
          // This ZipEntry represents a class. Now, what class does it represent?
          String className = entry.getName().replace('/', '.'); // including ".class"
          // "a/b/C.class" becomes "a.b.C"; nested classes keep their '$' names.
          classSet.add(className.substring(0, className.length() - ".class".length()));
        }
      }
    } catch (IOException e) {
      // A read failure fails discovery, rather than returning only the classes read so far.
      throw new UncheckedIOException(e);
    }
    return classSet;
  }

  private boolean hasDefaultConstructor(Class<?> pojo) {
    Constructor<?>[] constructors = pojo.getConstructors();
    if (constructors == null || constructors.length == 0) {
      return false;
    }
    final List<Constructor<?>> constructorList = Arrays.asList(constructors);
    return constructorList.stream().anyMatch(c->c.getParameterCount() == 0);
  }

  public boolean isBuiltIn() {
    return builtIn;
  }

  public static final class JarMetadata {
    private String pluginName;
    private String pluginVersion;
    private String apiVersion;

    private JarMetadata(final String pluginNameIn, final String pluginVersionIn, final String apiVersionIn) {
      this.pluginName = pluginNameIn;
      this.pluginVersion = pluginVersionIn;
      this.apiVersion = apiVersionIn;
    }

    public String getPluginName() {
      return pluginName;
    }

    public String getPluginVersion() {
      return pluginVersion;
    }

    public String getApiVersion() {
      return apiVersion;
    }
  }
}
