/*
 * Carries the missing JVM permission twice: once in the message, through the permission's string
 * form, and once as a field that callers read back with getPermission.
 */
package com.selvonia.masking.api.plugin.exception;

import java.security.Permission;

/**
 * Unchecked exception for plugin code that lacks a JVM permission.
 */
public class InsufficientJvmPermissionException extends SecurityException {

  private static final long serialVersionUID = 1L;

  private final Permission permission;

  public InsufficientJvmPermissionException(Permission permission) {
    super("Following permission required: " + permission);
    this.permission = permission;
  }

  public Permission getPermission() {
    return permission;
  }
}
