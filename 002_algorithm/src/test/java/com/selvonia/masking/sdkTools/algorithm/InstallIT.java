/*
 * Installs a plugin jar with two algorithms into a local HTTP engine started by
 * MaskingEngineStandIn. It runs once to create the plugin and again to update it, then with a
 * wrong password to check that the refused login is reported with exit status 1.
 */
package com.selvonia.masking.sdkTools.algorithm;

import static com.selvonia.masking.sdkTools.algorithm.Programs.maskScript;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvonia.masking.api.plugin.MaskingComponent;
import com.selvonia.masking.standin.MaskingEngineStandIn;
import com.selvonia.masking.testplugin.ChainAlgorithm;
import com.selvonia.masking.testplugin.PluginJars;
import com.selvonia.masking.testplugin.ReverseAlgorithm;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallIT {
    @TempDir
    Path dir;

    @Test
    void createsThenUpdatesThePluginAndReportsARefusedLogin() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below, and admin and
        // secret are the credentials this engine accepts.
        HttpServer engine = MaskingEngineStandIn.start(0, "admin", "secret");
        try {
            String jar = PluginJars.write(dir.resolve("p.jar"), "acme", MaskingComponent.class,
                    ReverseAlgorithm.class, ChainAlgorithm.class).toString();
            String port = String.valueOf(engine.getAddress().getPort());
            // The password is not an argument; it reaches the tool through the
            // MASKING_ENGINE_PASSWORD environment variable given to each run.
            String[] install = {"install", "-j", jar, "-H", "127.0.0.1", "-P", port, "-u", "admin", "-k"};

            String created = maskScript("", Map.of("MASKING_ENGINE_PASSWORD", "secret"), install);
            assertTrue(created.contains("Plugin \"acme\" created with plugin objects: "), created);
            assertTrue(created.contains("ALGORITHM=[") && created.contains("acme") , created);
            assertTrue(maskScript("", Map.of("MASKING_ENGINE_PASSWORD", "secret"), install)
                    .contains("Plugin \"acme\" updated"));
            // Only the environment password changes between runs, so this failure comes from the
            // login.
            String refused = maskScript("", Map.of("MASKING_ENGINE_PASSWORD", "wrong"), install);
            assertTrue(refused.contains("Error in installing plugin") && refused.contains("Invalid username or password"), refused);
            assertEquals(1, Programs.exitStatus);
        } finally {
            engine.stop(0);
        }
    }
}
