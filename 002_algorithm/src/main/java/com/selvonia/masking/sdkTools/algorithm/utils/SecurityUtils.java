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
import java.util.stream.Collectors;

/**
 * Runs plugin code under the sandbox: a CustomSecurityManager with a CustomPolicy that enforces on
 * the plugin jars.
 */
public final class SecurityUtils {

    private SecurityUtils() {
    }

    /**
     * Installs the sandbox for the given plugin jars, once per JVM; later calls change nothing.
     */
    public static synchronized void initSecurity(List<Path> pluginJarPaths) {
        if (System.getSecurityManager() instanceof CustomSecurityManager) {
            return;
        }
        List<String> enforcementPaths = pluginJarPaths.stream()
                .map(p -> p.toAbsolutePath().normalize().toString()).collect(Collectors.toList());
        List<FilePermission> allowFilePerms = new ArrayList<>(
                Arrays.asList(new FilePermission("<<ALL FILES>>", "read")));
        List<Permission> denyPermissions = new ArrayList<>(Arrays.asList(
                new RuntimePermission("exitVM"),
                new RuntimePermission("createClassLoader"),
                new RuntimePermission("accessClassInPackage.sun"),
                new RuntimePermission("setSecurityManager"),
                new SecurityPermission("setPolicy"),
                new SecurityPermission("setProperty.package.access")));
        CustomSecurityManager securityManager = new CustomSecurityManager();
        Policy.setPolicy(new CustomPolicy(enforcementPaths, allowFilePerms, denyPermissions, new HashSet<>()));
        System.setSecurityManager(securityManager);
    }
}
