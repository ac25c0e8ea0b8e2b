/*
 * Wraps one masking component and serves as the ComponentService passed to it in setup, so the
 * component gets connections, files, keys, chained algorithms and expression evaluators only
 * through this object. A NEW, INITIALIZING, READY state field makes setup run at most once per
 * wrapper. Every connection or stream opened for the component is put in closeableResources and
 * closed by cleanupComponent. Before a resource is handed out, its reference is checked against a
 * second, never set up instance of the same component that ComponentCache creates on first use.
 * Chained algorithm lookups and dependency checks turn names starting with ':' into this plugin's
 * names and get child wrappers from ComponentCache.
 */
package com.selvonia.masking.api.plugin.utils;

import com.selvonia.masking.api.driverSupport.jobInfo.JobInfo;
import com.selvonia.masking.api.plugin.MaskingAlgorithm;
import com.selvonia.masking.api.plugin.MaskingComponent;
import com.selvonia.masking.api.plugin.exception.ComponentConfigurationException;
import com.selvonia.masking.api.plugin.exception.InvalidDependencyException;
import com.selvonia.masking.api.plugin.exception.MissingDependencyException;
import com.selvonia.masking.api.plugin.referenceType.AlgorithmInstanceReference;
import com.selvonia.masking.api.plugin.referenceType.FileReference;
import com.selvonia.masking.api.plugin.referenceType.JdbcReference;
import com.selvonia.masking.api.plugin.referenceType.KeyReference;
import com.selvonia.masking.api.plugin.referenceType.MappingSetReference;
import com.selvonia.masking.api.provider.ComponentService;
import com.selvonia.masking.api.provider.CryptoService;
import com.selvonia.masking.api.provider.LogService;
import com.selvonia.masking.api.provider.MaskValueMetadata;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nonnull;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.ExpressionEvaluator;

/**
 * A wrapper class to handle and cache access to the connections/files needed by a MaskingComponent.
 */
public class ComponentWrapper implements ComponentService
{
    /**
     * States of a Component that this wrapper expects to transition through
     */
    private enum ComponentState
    {
        /**
         * NEW means setup has not been called, INITIALIZING means setup is running, and READY
         * means setup returned normally; only READY leads cleanupComponent to call tearDown.
         */
        NEW,
        INITIALIZING,
        READY
    }

    /**
     * Named lookups for instance details, keys, files, JDBC drivers and the engine's own
     * connection; this class never calls the interface itself, only same-named methods on
     * ComponentCache.
     */
    public interface ComponentServiceBackend
    {
        ComponentInstanceDetails getAlgorithmComponentDetail(String algorithmName);

        byte[] getAlgorithmKey(String instanceName);

        InputStream openFile(String instanceName, FileReference fileRef, MaskingComponent component);

        Driver getDriver(Integer jdbcDriverId);

        Connection getMdsConnection();
    }

    /**
     * Data object listing details needed to locate and instantiate a Component
     */
    public static class ComponentInstanceDetails
    {
        private final String pluginName;
        private final String pluginJarPath;
        private final String frameworkName;
        private final String className;
        /**
         * Not final because createFromJsonString fills it in after calling the private
         * constructor.
         */
        private JsonNode jsonConfig;

        public ComponentInstanceDetails(
            String pluginNameIn,
            String jarPathIn,
            String frameworkNameIn,
            String classNameIn,
            JsonNode jsonConfigIn
        )
        {
            this.pluginName = pluginNameIn;
            this.pluginJarPath = jarPathIn;
            this.frameworkName = frameworkNameIn;
            this.className = classNameIn;
            this.jsonConfig = jsonConfigIn;
        }

        /**
         * Leaves jsonConfig null; only createFromJsonString uses it and sets the field right
         * after.
         */
        private ComponentInstanceDetails(
            String pluginNameIn,
            String jarPathIn,
            String frameworkNameIn,
            String classNameIn
        )
        {
            this.pluginName = pluginNameIn;
            this.pluginJarPath = jarPathIn;
            this.frameworkName = frameworkNameIn;
            this.className = classNameIn;
        }

        /**
         * Parses the JSON text with the shared mapper from ComponentConfigurator; malformed text
         * raises an IOException, which is rethrown unchecked as a RuntimeException.
         */
        public static ComponentInstanceDetails createFromJsonString(
            String pluginNameIn,
            String jarPathIn,
            String frameworkNameIn,
            String classNameIn,
            String jsonConfigIn
        )
        {
            ComponentInstanceDetails result = new ComponentInstanceDetails(
                pluginNameIn,
                jarPathIn,
                frameworkNameIn,
                classNameIn
            );
            ObjectMapper mapper = ComponentConfigurator.getObjectMapper();
            JsonFactory factory = mapper.getFactory();
            try
            {
                JsonParser parser = factory.createParser(jsonConfigIn);
                result.jsonConfig = mapper.readTree(parser);
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
            return result;
        }

        public String getPluginName()
        {
            return pluginName;
        }

        public String getPluginJarPath()
        {
            return pluginJarPath;
        }

        public String getFrameworkName()
        {
            return frameworkName;
        }

        public String getClassName()
        {
            return className;
        }

        public JsonNode getJsonConfig()
        {
            return jsonConfig;
        }
    }

    private final String pluginName;
    private final String instanceName;
    private final MaskingComponent component;
    /**
     * Source of child wrappers, JDBC drivers, opened files, algorithm keys and the engine
     * connection for this wrapper.
     */
    private final ComponentCache componentCache;
    /**
     * Set by a parent wrapper before a chained child's setup, or through setValueMetadata;
     * otherwise null, and getMaskValueMetadata returns it as is.
     */
    private MaskValueMetadataImpl valueMetadata;
    /**
     * Holds every connection and stream opened for the component until cleanupComponent closes
     * them.
     */
    private Set<AutoCloseable> closeableResources = new HashSet<>();
    /**
     * Instance used only to check that references were declared; created on first need and dropped
     * once setup finishes.
     */
    private MaskingComponent validationComponent;
    private ComponentState state;
    private LogService logService;
    /**
     * Defaults to MASK and is passed on to every chained child in getAlgorithmByNamePrivileged.
     */
    private MaskingAlgorithm.MaskingMode algorithmMode = MaskingAlgorithm.MaskingMode.MASK;
    /**
     * Any instance may depend on algorithms whose names begin with this prefix followed by ':',
     * even when external dependencies are not allowed.
     */
    private static String BUILTIN_PLUGIN_NAME = "dlpx-core";

    public ComponentWrapper(
        String pluginNameIn,
        String instanceNameIn,
        ComponentCache componentCacheIn,
        MaskingComponent componentIn,
        MaskingLogService.MaskingLogServiceConfig maskingLogServiceConfig
    )
    {
        this.pluginName = pluginNameIn;
        this.instanceName = instanceNameIn;
        this.componentCache = componentCacheIn;
        this.component = componentIn;
        this.state = ComponentState.NEW;
        this.logService = new MaskingLogService(maskingLogServiceConfig);
    }

    /**
     * Setup runs only from NEW. State moves to INITIALIZING first, so a reentrant call made during
     * setup gets the component back without starting setup again. If setup throws, state stays
     * INITIALIZING, so later calls do not retry and cleanupComponent skips tearDown.
     */
    public MaskingComponent setupComponentIfNeeded()
    {
        if (state != ComponentState.NEW)
        {
            return component;
        }
        state = ComponentState.INITIALIZING;
        component.setup(this);
        state = ComponentState.READY;
        // The validation copy is no longer held once setup is done; a later reference check
        // creates a new one on demand.
        validationComponent = null;
        return component;
    }

    /**
     * Returns the component without calling setup; getValidationComponent uses this on a fresh
     * instance.
     */
    public MaskingComponent getUnreadyComponent()
    {
        return component;
    }

    /**
     * Calls tearDown only after a completed setup, then closes every registered resource. A
     * failure while closing one resource is swallowed, so the remaining resources are still
     * closed.
     */
    public void cleanupComponent()
    {
        if (state == ComponentState.READY)
        {
            component.tearDown();
        }
        for (AutoCloseable c : closeableResources)
        {
            try
            {
                // Null entries can be present because openFile registers whatever the cache
                // returns.
                if (c != null)
                {
                    c.close();
                }
            }
            catch (Exception e)
            {
                // ignore
            }
        }
    }

    /**
     * Delegates directly, so validation does not need setup to have run.
     */
    public void validate() throws ComponentConfigurationException
    {
        component.validate();
    }

    @Override
    public String getInstanceName()
    {
        return instanceName;
    }

    /**
     * The first call asks ComponentCache for a new instance under this instance's name and keeps
     * its component without setting it up; later calls reuse it.
     */
    private MaskingComponent getValidationComponent()
    {
        if (validationComponent != null)
        {
            return validationComponent;
        }
        // Create an instance for validation so we can call certain functions without the onerous side effects
        // of setup(), e.g. opening connections and files.
        validationComponent = componentCache.createComponentInstance(instanceName).getUnreadyComponent();
        return validationComponent;
    }

    /**
     * Starts with an empty graph, so each public check walks the whole dependency tree on its own.
     */
    public void checkComponentDependencies(boolean isExternalAllowed)
    {
        checkComponentDependencies(new ComponentDependencyGraph(), isExternalAllowed);
    }

    private void checkComponentDependencies(ComponentDependencyGraph testGraph, boolean isExternalAllowed)
    {
        // Depth-first walk over the algorithm references ComponentChecker finds on the component.
        // With plugin "p", ":hash" becomes "p:hash". A name from another plugin passes only if
        // external dependencies are allowed or it carries the built-in prefix.
        for (AlgorithmInstanceReference prerequisiteRef : ComponentChecker.getAllAlgorithmInstanceRefs(component))
        {
            String prerequisiteName = prerequisiteRef.getValue();
            if (prerequisiteName.startsWith(":"))
            {
                prerequisiteName = pluginName + prerequisiteName;
            }
            else if (isExternalAllowed || prerequisiteName.startsWith(BUILTIN_PLUGIN_NAME + ':'))
            {
                // do nothing
            }
            else
            {
                throw new InvalidDependencyException(
                    "plugin installed algorithm instances may only depend on algorithms provided by the same plugin"
                );
            }
            // The edge is recorded in the graph shared by the whole walk before descending, so
            // every level adds to the same graph.
            testGraph.addDependency(instanceName, prerequisiteName);
            ComponentWrapper prerequisiteComponent;
            try
            {
                prerequisiteComponent = componentCache.createComponentInstance(prerequisiteName, false);
            }
            catch (MissingDependencyException e)
            {
                // Rethrown with the reference as written, not the resolved name.
                throw new MissingDependencyException(prerequisiteRef);
            }
            // Recursion passes the same graph and flag down to each prerequisite.
            prerequisiteComponent.checkComponentDependencies(testGraph, isExternalAllowed);
        }
    }

    @Override
    public Connection openJdbcConnection(@Nonnull JdbcReference jdbcReference)
    {
        // Runs the open inside doPrivileged, so the work is checked against this code's
        // permissions and not those of the calling plugin.
        return AccessController.doPrivileged((PrivilegedAction<Connection>) () -> openConnection(jdbcReference));
    }

    /**
     * Checks that the reference was declared, gets the driver by id, and opens the credentials
     * file with the private openFile, which checks and registers that stream too. It then connects
     * with JdbcReferenceUtils.
     */
    private Connection openConnection(JdbcReference jdbcReference)
    {
        ComponentChecker.validateReferenceDeclared(getValidationComponent(), jdbcReference);
        Driver driver = componentCache.getDriver(jdbcReference.getJdbcDriverId());
        // Try-with-resources closes the credentials stream as soon as the connection attempt ends.
        try (InputStream inputStream = openFile(jdbcReference.getCredFileReference()))
        {
            final Connection connection = JdbcReferenceUtils.open(driver, inputStream, jdbcReference.getValue());
            // A null connection from JdbcReferenceUtils is reported as a missing dependency on the
            // JDBC reference.
            if (connection == null)
            {
                throw new MissingDependencyException(jdbcReference);
            }
            closeableResources.add(connection);
            return connection;
        }
        catch (IOException e)
        {
            // Read failures are blamed on the credentials file reference, SQL failures on the JDBC
            // reference itself.
            throw new MissingDependencyException(jdbcReference.getCredFileReference(), e);
        }
        catch (SQLException e)
        {
            throw new MissingDependencyException(jdbcReference, e);
        }
    }

    @Override
    public Connection openMappingConnection(@Nonnull MappingSetReference mappingSetReference)
    {
        return AccessController.doPrivileged((PrivilegedAction<Connection>) () -> openConnection(mappingSetReference));
    }

    private Connection openConnection(@Nonnull MappingSetReference mappingSet)
    {
        // Loads the PostgreSQL driver class so that DriverManager can find it for the remote URL
        // below.
        try
        {
            // Make sure Postgres driver class is loaded into JVM instance
            Class.forName("org.postgresql.Driver");
        }
        catch (ClassNotFoundException e)
        {
            throw new RuntimeException("Error finding PostgreSQL driver: ", e);
        }

        final boolean isRemote = mappingSet.getIsRemote();
        final String host = mappingSet.getHost();
        final Integer port = mappingSet.getPort();
        final String database = mappingSet.getDatabase();
        final String schema = mappingSet.getSchema();
        try
        {
            Connection conn;
            // The local connection comes from ComponentCache and is not registered, so
            // cleanupComponent does not close it.
            if (!isRemote)
            {
                // A local mapping set uses the engine's own database connection
                conn = componentCache.getMdsConnection();
            }
            else
            {
                String url = "jdbc:postgresql://%s:%s/%s";
                conn = DriverManager.getConnection(
                    String.format(url, host, port, database),
                    getProperties(mappingSet.getPropertiesRef()));
                // Registered so cleanupComponent closes it, even if setting the schema fails.
                closeableResources.add(conn);
                conn.setSchema(schema);
            }
            return conn;
        }
        catch (SQLException e)
        {
            // Any SQL failure, including one from setSchema, is rethrown as an unchecked
            // RuntimeException.
            throw new RuntimeException("Error during algorithm setup: ", e);
        }
    }

    private Properties getProperties(FileReference propertiesRef)
    {
        Properties connectionProperties = new Properties();
        try
        {
            // Opens the file through the public openInputFile, so the reference is checked and the
            // stream is registered for cleanup.
            InputStream is = openInputFile(propertiesRef);
            connectionProperties.load(is);
            return connectionProperties;
        }
        catch (Exception e)
        {
            // Every failure, from opening or from parsing, ends up here; the message carries the
            // original exception's text.
            throw new RuntimeException("Failed to read properties file: " + e);
        }
    }

    @Override
    public InputStream openInputFile(@Nonnull FileReference fileRef)
    {
        return AccessController.doPrivileged((PrivilegedAction<InputStream>) () -> openFile(fileRef));
    }

    private InputStream openFile(FileReference fileRef)
    {
        ComponentChecker.validateReferenceDeclared(getValidationComponent(), fileRef);
        // The cache opens the file for this instance and component; registering the stream means
        // cleanupComponent will close it even if the caller also does.
        InputStream inputStream = componentCache.openFile(instanceName, fileRef, component);
        closeableResources.add(inputStream);
        return inputStream;
    }

    @Override
    public <U> MaskingAlgorithm<U> getAlgorithmByName(
        @Nonnull AlgorithmInstanceReference algorithmReference, @Nonnull MaskingAlgorithm.MaskingType type, @Nonnull MaskValueMetadata metadata
    )
    {
        return AccessController.doPrivileged(
                (PrivilegedAction<MaskingAlgorithm<U>>) () ->
                        getAlgorithmByNamePrivileged(algorithmReference, type, metadata)
        );
    }

    @Override
    public JobInfo getJobInfo()
    {
        throw new UnsupportedOperationException("getJobInfo is not available for Masking Algorithms.");
    }

    @Override
    public Connection getTargetConnection()
    {
        throw new UnsupportedOperationException("getTargetConnection is not available for Masking Algorithms.");
    }

    private <U> MaskingAlgorithm<U> getAlgorithmByNamePrivileged(
        @Nonnull AlgorithmInstanceReference algorithmReference, @Nonnull MaskingAlgorithm.MaskingType type, @Nonnull MaskValueMetadata metadata
    )
    {
        // The child gets a copy of the caller's metadata with the requested type set and marked
        // read-only.
        MaskValueMetadataImpl newMetadata = new MaskValueMetadataImpl(metadata);
        newMetadata.maskingType(type).markReadOnly();
        ComponentChecker.validateReferenceDeclared(getValidationComponent(), algorithmReference);
        String algorithmName = algorithmReference.getValue();
        // A name that starts with ':' refers to this plugin, as in the dependency check.
        if (algorithmName.startsWith(":"))
        {
            algorithmName = pluginName + algorithmName;
        }
        ComponentWrapper childWrapper;
        try
        {
            // The child instance is created under the resolved name with this instance's name as
            // the second argument.
            childWrapper = componentCache.createComponentInstance(algorithmName, this.instanceName);
        }
        catch (MissingDependencyException e)
        {
            throw new MissingDependencyException(algorithmReference);
        }
        MaskingAlgorithm.MaskingType depMaskType = ComponentChecker.getMaskingType(childWrapper.component);
        // The child's type must equal the requested type unless the child is ADVANCED_OBJECT,
        // which passes for any request.
        if (!Objects.equals(depMaskType, type) && (depMaskType != MaskingAlgorithm.MaskingType.ADVANCED_OBJECT))
        {
            throw new InvalidDependencyException("Requested algorithm " + algorithmName + " is not of type " + type);
        }
        // GENERIC_DATA_ROW is refused even when the child's type matches.
        if (Objects.equals(type, MaskingAlgorithm.MaskingType.GENERIC_DATA_ROW))
        {
            throw new InvalidDependencyException(
                    "Chaining to algorithm " + algorithmName + " of type " + type + " is not supported"
            );
        }
        // Metadata and mode are set before setupComponentIfNeeded, so the child's setup already
        // sees them.
        childWrapper.valueMetadata = newMetadata;
        childWrapper.setMaskingMode(this.algorithmMode);
        childWrapper.setupComponentIfNeeded();
        return (MaskingAlgorithm<U>) childWrapper.component;
    }

    @Override
    public CryptoService getCryptoService(KeyReference reference)
    {
        return AccessController.doPrivileged((PrivilegedAction<CryptoService>) () -> getCryptoServicePrivileged(reference));
    }

    private CryptoService getCryptoServicePrivileged(KeyReference reference)
    {
        ComponentChecker.validateReferenceDeclared(getValidationComponent(), reference);
        // Only a reference whose value is empty is accepted; any other value throws. The key comes
        // from the cache for this instance's name.
        if (!reference.getValue().equals(""))
        {
            throw new RuntimeException("Unsupported KeyReference value: " + reference.getValue());
        }
        return new CryptoServiceImpl(componentCache.getAlgorithmKey(instanceName));
    }

    @Override
    public ExpressionEvaluator createJaninoExpressionEvaluator()
    {
        return AccessController.doPrivileged((PrivilegedAction<ExpressionEvaluator>) this::createJaninoExpressionEvaluatorPrivileged);
    }

    private ExpressionEvaluator createJaninoExpressionEvaluatorPrivileged()
    {
        return new ExpressionEvaluator();
    }

    @Override
    public void cookJaninoExpression(ExpressionEvaluator evaluator, String expression) throws Exception
    {
        try
        {
            // Uses PrivilegedExceptionAction so the checked CompileException can leave the
            // privileged block.
            AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () -> this.cookJaninoExpressionPrivileged(evaluator, expression));
        }
        catch (PrivilegedActionException e)
        {
            // Unwraps and rethrows the original exception, so callers see the CompileException and
            // not the wrapper.
            throw e.getException();
        }
    }

    /**
     * Returns null only because the action must produce a Void.
     */
    private Void cookJaninoExpressionPrivileged(ExpressionEvaluator evaluator, String expression) throws CompileException
    {
        evaluator.cook(expression);
        return null;
    }

    public void setMaskingMode(MaskingAlgorithm.MaskingMode mode)
    {
        // Components that are not algorithms ignore the mode, and algorithmMode stays unchanged,
        // so their chained children keep MASK.
        if (component instanceof MaskingAlgorithm)
        {
            algorithmMode = mode;
            ((MaskingAlgorithm) component).setMaskingMode(mode);
        }
    }

    @Override
    public LogService getLogService()
    {
        return logService;
    }

    @Override
    public MaskValueMetadata getMaskValueMetadata()
    {
        return valueMetadata;
    }

    public void setValueMetadata(MaskValueMetadataImpl valueMetadata)
    {
        this.valueMetadata = valueMetadata;
    }

    public String getPluginName()
    {
        return pluginName;
    }

    public void setLogService(MaskingLogService logService)
    {
        this.logService = logService;
    }
}
