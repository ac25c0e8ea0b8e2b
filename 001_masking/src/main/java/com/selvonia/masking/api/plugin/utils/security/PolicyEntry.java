/*
 * Renders a Java policy-file entry as text: each call to toString builds a Velocity engine that
 * loads a template from the classpath and fills it with a code base URI, the given permissions and
 * the install path. The code base is derived from the same suffixed install path, so both template
 * values describe the same directory tree.
 */
package com.selvonia.masking.api.plugin.utils.security;

import java.io.File;
import java.io.StringWriter;
import java.security.Permission;
import java.util.List;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.log.NullLogChute;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public class PolicyEntry {
    private List<Permission> jvmPermissions;
    private String installPath;
    private static final String TEMPLATE_FILE_NAME = "policy_entry_template.vm";

    public PolicyEntry(String installPath, List<Permission> jvmPermissions) {
        // In policy and FilePermission syntax, a trailing "/-" covers the directory and everything
        // beneath it recursively.
        this.installPath = installPath + "/-";
        this.jvmPermissions = jvmPermissions;
    }
    
    @Override
    public String toString() {
        // A fresh engine is configured and initialized on every call, and the properties must be
        // set before init() for them to take effect.
        VelocityEngine velocityEngine = new VelocityEngine();
        velocityEngine.setProperty("runtime.log.logsystem.class",
                NullLogChute.class.getName());
        // use the template loading mechanism that will search classpath
        velocityEngine.setProperty("resource.loader", "classpath");
        velocityEngine.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
        velocityEngine.setProperty("directive.set.null.allowed", true);
        velocityEngine.init();
        Template template = velocityEngine.getTemplate(TEMPLATE_FILE_NAME);

        VelocityContext context = new VelocityContext();
        context.put("codeBase", getCodeBase());
        context.put("jvmPermissions", jvmPermissions);
        context.put("installPath", installPath);
        StringWriter writer = new StringWriter();
        template.merge(context, writer);
        return writer.toString();
    }

    private String getCodeBase() {
        // For example, "/opt/app" is stored as "/opt/app/-", which becomes "file:/opt/app/-" here.
        return new File(installPath).toURI().toString();
    }
}
