/*
 * Each test works in a fresh temporary folder and checks the child's exit code and its merged
 * output. Tests that need the agent call startAgent first. It starts AgentWebService with the
 * given defaults appended to its settings and writes the files the child looks for. The server is
 * stopped after each test. Runs without startAgent find no such files, and one test serves its own
 * bare server instead.
 */
package com.jalvelio.prepaccount;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvelio.stubs.AgentWebService;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// runs PrepAccount as users do, in its own JVM, against the stand-in for the backup agent's web service
class PrepAccountTest {
    private static final String AGENT_SETTINGS = "storage.platform=sp.test:8443\ngroup./Acme/Sales=KEY\n";
    private static final String[] ALL_SWITCHES = {
            "-CreateAccount", "yes", "-StoragePlatform", "sp.test:8443", "-Group", "/Acme/Sales", "-CreateKey", "KEY", "-AccountName", "PC01"};

    @TempDir
    Path dir;
    private HttpServer server;
    private AgentWebService agent;

    @AfterEach
    void stopServer() {
        // Null in tests that start no server, such as the help and skip tests.
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * start writes webserver.json into dir, and setup.properties names that same dir as
     * config.dir.
     */
    private void startAgent(String defaults) throws IOException {
        Path settings = Files.writeString(dir.resolve("agent.properties"), AGENT_SETTINGS + defaults);
        agent = new AgentWebService(settings);
        server = agent.start(dir);
        Files.writeString(dir.resolve("setup.properties"), "config.dir=" + dir);
    }

    /**
     * Uses this JVM's java binary and class path. Output is read to its end before waitFor, with
     * stderr merged in, so the child cannot block on a full pipe.
     */
    private Result run(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), PrepAccount.class.getName()));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
        builder.environment().remove("COMPUTERNAME");
        Process process = builder.start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Result(process.waitFor(), output);
    }

    private record Result(int exitCode, String output) {
    }

    /**
     * Copies ALL_SWITCHES and replaces the value after option, e.g. with("-CreateKey", "WRONG")
     * yields the same list with WRONG in place of KEY. The option must be in the list.
     */
    private static String[] with(String option, String value) {
        List<String> args = new ArrayList<>(List.of(ALL_SWITCHES));
        args.set(args.indexOf(option) + 1, value);
        return args.toArray(new String[0]);
    }

    @Test
    void helpListsEverySwitch() throws Exception {
        // Runs once with -help and once with no arguments; both must exit 0 and list every switch.
        for (String[] args : new String[][] {{"-help"}, {}}) {
            Result result = run(args);
            assertEquals(0, result.exitCode);
            for (String option : List.of("-CreateAccount", "-StoragePlatform", "-AccountName", "-AccountPassword", "-AccountKey", "-Group", "-CreateKey", "-?")) {
                assertTrue(result.output.contains(option), option + " in " + result.output);
            }
        }
    }

    @Test
    void skipsWithoutCreateAccountYesAndContactsNothing() throws Exception {
        Result result = run("-CreateAccount", "no", "-AccountName", "PC01");
        assertEquals(0, result.exitCode);
        assertTrue(result.output.contains("skipping"), result.output);
    }

    @Test
    void createsAccountWithAllSwitches() throws Exception {
        startAgent("");
        Result result = run(ALL_SWITCHES);
        assertEquals(0, result.exitCode, result.output);
        assertTrue(result.output.contains("web service found at http://"), result.output);
        assertTrue(result.output.contains("no proxy will be used"), result.output);
        // Matches a 36-character UUID-style GUID; (?s) lets .* span line breaks.
        assertTrue(result.output.matches("(?s).*Account PC01 created, GUID [0-9a-f-]{36}.*"), result.output);
        assertTrue(agent.accounts.containsKey("/Acme/Sales/PC01"));
    }

    @Test
    void fillsMissingSwitchesFromDefaults() throws Exception {
        startAgent("defaults.accountServer=sp.test:8443\ndefaults.accountGroupName=/Acme/Sales\n"
                + "defaults.accountGroupKey=KEY\ndefaults.defaultAccountName=PC02\n");
        // Every other value comes from the defaults, so the account is PC02 in /Acme/Sales.
        Result result = run("-CreateAccount", "yes");
        assertEquals(0, result.exitCode, result.output);
        assertTrue(agent.accounts.containsKey("/Acme/Sales/PC02"));
    }

    @Test
    void sendsProxyFromProxyModelFile() throws Exception {
        startAgent("");
        Files.writeString(dir.resolve("ProxyModel.json"), "{\"host\":\"proxy.test\",\"port\":3128}");
        Result result = run(ALL_SWITCHES);
        assertEquals(0, result.exitCode, result.output);
        assertEquals("proxy.test", agent.accounts.get("/Acme/Sales/PC01").getProxy().getHost());
    }

    @Test
    void failsWithoutSetupProperties() throws Exception {
        // Without startAgent there is no setup.properties, and the run must end with 122.
        Result result = run(ALL_SWITCHES);
        assertEquals(122, result.exitCode);
        assertTrue(result.output.contains("setup.properties"), result.output);
    }

    @Test
    void listsSwitchesStillMissingAfterDefaults() throws Exception {
        startAgent("defaults.accountServer=sp.test:8443\n");
        // The defaults supply only the server, so the account name and create key stay missing and
        // are listed in that order.
        Result result = run("-CreateAccount", "yes", "-Group", "/Acme/Sales");
        assertEquals(122, result.exitCode);
        assertTrue(result.output.contains("Missing arguments: -AccountName, -CreateKey\n"), result.output);
    }

    @Test
    void failsWhenCreateIsNotAccepted() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        Files.writeString(dir.resolve("webserver.json"), "{\"host\":\"" + server.getAddress().getHostString() + "\",\"port\":" + server.getAddress().getPort() + "}");
        Files.writeString(dir.resolve("setup.properties"), "config.dir=" + dir);
        Result result = run(ALL_SWITCHES);
        assertEquals(123, result.exitCode);
        assertTrue(result.output.contains("response=200"), result.output);
    }

    @Test
    void endsWithTheTaskErrorAndItsExitCode() throws Exception {
        startAgent("");
        Result wrongKey = run(with("-CreateKey", "WRONG"));
        assertEquals(22, wrongKey.exitCode);
        assertTrue(wrongKey.output.contains("Wrong create key for group /Acme/Sales"), wrongKey.output);

        // no port sends 443, which the stand-in doesn't serve: its -6 becomes 121
        Result noPort = run(with("-StoragePlatform", "sp.test"));
        assertEquals(121, noPort.exitCode);
        assertTrue(noPort.output.contains("sp.test:443 is not served"), noPort.output);
    }
}
