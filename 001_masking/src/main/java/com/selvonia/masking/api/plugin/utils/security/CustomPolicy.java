package com.selvonia.masking.api.plugin.utils.security;

import java.io.FilePermission;
import java.io.UnsupportedEncodingException;
import java.net.SocketPermission;
import java.net.URLDecoder;
import java.nio.file.Paths;
import java.security.BasicPermission;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.security.SecurityPermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/*
* Custom Policy that allows or denies certain permissions for code loaded from the enforcement paths.
* Code from any other location is granted every permission.
*/
public class CustomPolicy extends Policy {

    /**
     * Enforced code may always resolve localhost, even when a deny entry would cover that
     * permission.
     */
    private static final SocketPermission LOCALHOST_RESOLVE =
        new SocketPermission("localhost", "resolve");

    /*
    * Code source paths whose code is subject to enforcement
    */
    private final List<String> enforcementPaths;
    /*
    * File permissions granted to enforced code; any other file permission is denied
    */
    private final List<FilePermission> allowFilePerms;

    /*
    Permissions denied to enforced code
    */
    private final List<Permission> denyPermissions;

    /*
    Protection domains to exempt from enforcement, like CustomSecurityManager, to avoid recursive checks
    */
    private final Set<ProtectionDomain> ignoreDomains;

    /**
     * Computed once per policy. Windows code source URLs look like /C:/..., which
     * getDomainSourcePath must strip.
     */
    private final boolean isWindowsPath = System.getProperty("os.name")
        .toLowerCase().contains("windows");

    /*
    Default Constructor for CustomPolicy. Starts with no enforcement paths, read access to all files
    and the default list of denied permissions.
    */
    public CustomPolicy() {
        this.enforcementPaths = new ArrayList<>();
        this.allowFilePerms = new ArrayList<>(
            Arrays.asList(new FilePermission("<<ALL FILES>>", "read"))
        );
        this.denyPermissions = new ArrayList<>(
                Arrays.asList(
                        new RuntimePermission("exitVM"),
                        new RuntimePermission("createClassLoader"),
                        new RuntimePermission("accessClassInPackage.sun.*"),
                        new RuntimePermission("setSecurityManager"),
                        new SecurityPermission("setPolicy"),
                        new SecurityPermission("setProperty.package.access")
                ));
        // The set is copy-on-write so implies, which runs on every permission check, can read it
        // while other threads change it.
        this.ignoreDomains = new CopyOnWriteArraySet<>(
                Arrays.asList(
                        CustomSecurityManager.class.getProtectionDomain()
                )
        );
    }

    public CustomPolicy(List<String> enforcementPaths, List<FilePermission> allowFilePerms,
                        List<Permission> denyPermissions, Set<ProtectionDomain> ignoreDomains) {
        this.enforcementPaths = enforcementPaths;
        this.allowFilePerms = allowFilePerms;
        this.denyPermissions = denyPermissions;
        // The caller's set is copied, and the security manager's own domain is always added so its
        // checks do not recurse into this policy.
        this.ignoreDomains = new CopyOnWriteArraySet<>(ignoreDomains);
        this.ignoreDomains.add(CustomSecurityManager.class.getProtectionDomain());
    }

    /**
     * Return an empty list of permissions.
     */
    @Override
    public PermissionCollection getPermissions(CodeSource codesource) {
        // No permissions are granted statically; every decision is made per check in implies.
        return new Permissions();
    }

    /*
     * Check whether the given domain is granted the permission
     */
    @Override
    public boolean implies(ProtectionDomain domain, Permission permission) {
        // Ignored domains are checked first, so they skip enforcement entirely.
        if (ignoreDomains.contains(domain)) {
            return true;
        }
        String domainSourcePath = getDomainSourcePath(domain);
        // Code with no location was not loaded from an enforcement path.
        if (domainSourcePath == null) {
            return true;
        }
        for (String enforcementPath : enforcementPaths) {
            // A plain string prefix test; both sides are expected to be in the normalized form
            // from getDomainSourcePath.
            if (domainSourcePath.startsWith(enforcementPath)) {
                /*
                * If a file perm, check if there is an allowed file permission that implies it. If there
                * isn't, reject
                */
                if (permission instanceof java.io.FilePermission) {
                    // File access is allow-listed: enforced code gets only what some
                    // allowFilePerms entry implies, and the deny list is never consulted.
                    for (FilePermission allowPerm : allowFilePerms) {
                        if (allowPerm.implies(permission)) {
                            return true;
                        }
                    }
                    return false;
                }
                if (LOCALHOST_RESOLVE.implies(permission)) {
                    return true;
                }
                // Non-file permissions are deny-listed: anything not implied by a deny entry is
                // granted.
                for (Permission denyPerm : denyPermissions) {
                    if (denyPerm.implies(permission)) {
                        return false;
                    }
                }
                return true;
            }
        }
        /* If not one of the enforced domains, just let them have all permissions */
        return true;
    }

    /*
    Helper method to get the path of the domain that is passed to implies, used to tell whether
    the caller was loaded from an enforcement path.
     */
    private String getDomainSourcePath(ProtectionDomain domain) {
        // A domain with no code source or location, or a null path, has no source path.
        if (domain.getCodeSource() == null || domain.getCodeSource().getLocation() == null) {
            return null;
        }
        String domainPath = domain.getCodeSource().getLocation().getPath();
        if (domainPath == null) {
            return null;
        }
        /* Windows paths are slightly odd to string translate */
        if (isWindowsPath && domainPath.startsWith("/") && domainPath.contains(":")) {
            /* Remove leading slash so that /C: => C: */
            domainPath = domainPath.substring(1);
        }
        try {
            // Percent escapes such as %20 are decoded, and Paths normalizes separators and "." and
            // ".." segments so prefix matching against enforcement paths works.
            return Paths.get(URLDecoder.decode(domainPath, "UTF-8")).normalize().toString();
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
