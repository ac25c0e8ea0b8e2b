/*
 * Runs taskExecute against an H2 database served over TCP, using a plugin whose FlagDriverSupport
 * writes rows into TASK_LOG. It checks the steps that were logged, that another task name runs
 * nothing, and the messages for a truncated config file and for a database that does not exist.
 */
package com.selvonia.masking.sdkTools.algorithm;

import static com.selvonia.masking.sdkTools.algorithm.Programs.maskScript;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvonia.masking.api.driverSupport.DriverSupport;
import com.selvonia.masking.testplugin.FlagDriverSupport;
import com.selvonia.masking.testplugin.PluginJars;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.h2.tools.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TaskExecuteIT {
    @TempDir
    Path dir;

    @Test
    void runsTheNamedTaskAgainstTheDatabase() throws Exception {
        int port;
        // Binding port 0 and reading the port back gives a free port for the H2 TCP server started
        // next.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Server server = Server.createTcpServer("-tcpPort", String.valueOf(port)).start();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, and this
        // connection holds it open while the tool connects through the server.
        try (Connection db = DriverManager.getConnection("jdbc:h2:mem:shop;DB_CLOSE_DELAY=-1", "sa", "")) {
            db.createStatement().execute("CREATE TABLE TASK_LOG(TASK VARCHAR(20), STEP VARCHAR(20), TABLE_NAME VARCHAR(20))");
            // Relative to the working directory, as a user would name it.
            String jar = Paths.get("").toAbsolutePath().relativize(
                    PluginJars.write(dir.resolve("ds.jar"), "flags", DriverSupport.class, FlagDriverSupport.class)).toString();
            // The location of the H2 jar is passed with -l, so the tool's separate process can
            // load the JDBC driver.
            String h2 = Paths.get(Server.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
            // jobInfo.maskedColumns names the table CUSTOMER, which the logged rows below report
            // as the table of each step.
            Path config = Files.writeString(dir.resolve("task.json"), "{\"url\": \"jdbc:h2:tcp://localhost:" + port
                    + "/mem:shop\", \"user\": \"sa\", \"password\": \"\", \"jobInfo\": {\"maskedColumns\": {\"CUSTOMER\": [\"NAME\"]}}}");

            String output = maskScript("taskExecute", "-n", "flag", "-j", jar, "-c", config.toString(), "-l", h2);
            assertTrue(output.contains("Finished running postJobExecute"), output);
            List<String> log = new ArrayList<>();
            // Ordering by STEP descending puts pre before post.
            ResultSet rows = db.createStatement().executeQuery("SELECT TASK, STEP, TABLE_NAME FROM TASK_LOG ORDER BY STEP DESC");
            while (rows.next()) {
                log.add(rows.getString(1) + " " + rows.getString(2) + " " + rows.getString(3));
            }
            assertEquals(List.of("flag pre CUSTOMER", "flag post CUSTOMER"), log);

            // With the task name other, the plugin's task is not run, so no preJobExecute line
            // appears.
            assertFalse(maskScript("taskExecute", "-n", "other", "-j", jar, "-c", config.toString(), "-l", h2)
                    .contains("Running preJobExecute"));
            Path broken = Files.writeString(dir.resolve("broken.json"), "{\"url\": ");
            // A truncated JSON file cannot be deserialized, and the tool reports that instead of
            // running.
            assertTrue(maskScript("taskExecute", "-n", "flag", "-j", jar, "-c", broken.toString(), "-l", h2)
                    .contains("Failed to deserialize task configs"));
            // Only mem:shop was created, so this run is expected to fail to connect to mem:other.
            Path noDatabase = Files.writeString(dir.resolve("other.json"), Files.readString(config).replace("mem:shop", "mem:other"));
            String failed = maskScript("taskExecute", "-n", "flag", "-j", jar, "-c", noDatabase.toString(), "-l", h2);
            assertTrue(failed.contains("Failed to connect to"), failed);
            assertEquals(1, Programs.exitStatus);
        } finally {
            server.stop();
        }
    }
}
