package com.selvonia.masking.sdkTools.algorithm.utils;

import com.selvonia.masking.api.plugin.utils.security.CustomPolicy;
import com.selvonia.masking.api.plugin.utils.security.CustomSecurityManager;

import java.io.FilePermission;
import java.nio.file.Path;
import java.security.Permission;
import java.security.Policy;
import java.security.SecurityPermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs plugin code under the sandbox: a CustomSecurityManager with a CustomPolicy that enforces on
 * the plugin jars.
 */
public final class SecurityUtils {

    /**
     * The policy reads this list on every check, so jars of later calls join it as they come.
     */
    private static final List<String> enforcementPaths = new CopyOnWriteArrayList<>();

    private SecurityUtils() {
    }

    /**
     * Brings the given plugin jars under the sandbox, which the first call installs once per JVM.
     */
    public static synchronized void initSecurity(List<Path> pluginJarPaths) {
        // Paths are added before the early return, so jars of a later call are also enforced. The
        // policy holds this same list. Absolute and normalized, so a relative form such as
        // ./target/w.jar is stored as one path.
        pluginJarPaths.forEach(p -> enforcementPaths.add(p.toAbsolutePath().normalize().toString()));
        // Already installed: only the paths above take effect, and the permission lists of the
        // first call stay as they were.
        if (System.getSecurityManager() instanceof CustomSecurityManager) {
            return;
        }
        List<FilePermission> allowFilePerms = new ArrayList<>(
                Arrays.asList(new FilePermission("<<ALL FILES>>", "read")));
        // Plugin code may not replace the manager or the policy, or exit the JVM.
        List<Permission> denyPermissions = new ArrayList<>(Arrays.asList(
                new RuntimePermission("exitVM"),
                new RuntimePermission("createClassLoader"),
                new RuntimePermission("accessClassInPackage.sun.*"),
                new RuntimePermission("setSecurityManager"),
                new SecurityPermission("setPolicy"),
                new SecurityPermission("setProperty.package.access")));
        CustomSecurityManager securityManager = new CustomSecurityManager();
        // The policy is set while no security manager is present yet, so this call itself needs no
        // permission.
        Policy.setPolicy(new CustomPolicy(enforcementPaths, allowFilePerms, denyPermissions, new HashSet<>()));
        System.setSecurityManager(securityManager);
    }
}
