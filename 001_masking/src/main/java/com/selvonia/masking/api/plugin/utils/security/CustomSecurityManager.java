/*
 * Installs a security manager whose constructor sets the JVM-wide policy to a CustomPolicy, and
 * which rethrows access denials as InsufficientJvmPermissionException carrying the denied
 * permission.
 */
package com.selvonia.masking.api.plugin.utils.security;

import com.selvonia.masking.api.plugin.exception.InsufficientJvmPermissionException;

import java.security.AccessControlException;
import java.security.Permission;
import java.security.Policy;

public class CustomSecurityManager extends SecurityManager {

    public static final String PERMISSION_REQUIRED = "Following permission required: ";

    public CustomSecurityManager() {
        try {
            System.out.println("Loading security manager");
            // Any failure here is wrapped in an unchecked RuntimeException, so no manager object
            // is created.
            Policy.setPolicy(getPolicy());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Policy getPolicy() {
        return new CustomPolicy();
    }


    @Override
    public void checkPermission(Permission perm) {
        try {
            super.checkPermission(perm);
        } catch (AccessControlException e) {
            // Only the denied permission is passed on, not the caught exception.
            throw new InsufficientJvmPermissionException(perm);
        }
    }

}
