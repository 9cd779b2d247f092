/*
 * Checks the command-line tools end to end: runWith starts each one in a separate JVM with this
 * test's classpath, collects its merged stdout and stderr in a temp file, and the tests compare
 * exit codes and exact output. Schema tests first call startDirectory for a fresh in-memory LDAP
 * server on a free loopback port and pass that port with -p. They then read cn=schema through
 * inSchema. stopDirectory runs after each test and before every restart. The Auth token test calls
 * its methods in-process, and the removeServiceObjectClass test calls that method in-process.
 */
package com.sun.im.identity.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.schema.Schema;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Runs each program as its users do, in a child java process, against the identity server
 * stand-in's data (stubs/am) and an in-memory directory started from stubs/ldap/schema.ldif.
 */
class ToolsTest {
    /**
     * exit is -1 when the run was killed at the timeout; out holds stdout and stderr interleaved
     * as written.
     */
    record Result(int exit, String out) {
    }

    /**
     * Null until a test calls startDirectory; replaced on each restart.
     */
    private InMemoryDirectoryServer directory;

    private static Result run(String tool, String... args) throws Exception {
        return runWith(null, tool, args);
    }

    /**
     * Runs the tool with a folder put first on its classpath, for another server.properties; a run
     * that has not ended in 60 s is killed and gives exit code -1.
     */
    private static Result runWith(Path folder, String tool, String... args) throws Exception {
        // The child uses the same java binary and classpath as this JVM, so it finds the compiled
        // tools; a folder put first wins over a server.properties of the same name later on the
        // classpath.
        String classPath = System.getProperty("java.class.path");
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                folder == null ? classPath : folder + File.pathSeparator + classPath,
                "com.sun.im.identity.util." + tool));
        command.addAll(List.of(args));
        // A file rather than a pipe, so a child that prints a lot never blocks on a full pipe
        // buffer; the 5000-policy run below depends on this.
        File out = File.createTempFile("tool", ".out");
        out.deleteOnExit();
        // redirectErrorStream puts stack traces in the same output, which is how the
        // ArrayIndexOutOfBoundsException check sees them.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
        boolean ended = process.waitFor(60, TimeUnit.SECONDS);
        // Grandchildren are killed before the child; on processes that have already ended these
        // calls have no effect.
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        process.destroyForcibly();
        // exitValue is read only when waitFor saw the end, because right after destroyForcibly the
        // process may still be alive and exitValue would throw.
        return new Result(ended ? process.exitValue() : -1, Files.readString(out.toPath()));
    }

    /** A new directory with the stand-in's schema; returns its port on localhost. */
    private int startDirectory() throws Exception {
        // Stopping the previous server lets a test restart with the full schema and frees the old
        // port.
        stopDirectory();
        // The bind DN and password here are what the tools receive through -w secret.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=example.com");
        config.addAdditionalBindCredentials("cn=Directory Manager", "secret");
        // The path is relative to the working directory, so the tests must run from the project
        // root.
        config.setSchema(Schema.getSchema("stubs/ldap/schema.ldif"));
        config.setGenerateOperationalAttributes(false);
        // Port 0 lets the system choose a free port, read back with getListenPort.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig(
                "ldap", InetAddress.getLoopbackAddress(), 0, null));
        directory = new InMemoryDirectoryServer(config);
        directory.startListening();
        return directory.getListenPort();
    }

    @AfterEach
    void stopDirectory() {
        if (directory != null) {
            // shutDown(true) also closes client connections still open.
            directory.shutDown(true);
        }
    }

    /**
     * Only a definition written as NAME 'x' matches; one that lists several names in parentheses
     * does not.
     */
    private boolean inSchema(String attribute, String name) throws Exception {
        return Arrays.stream(directory.getEntry("cn=schema").getAttributeValues(attribute))
                .anyMatch(v -> v.contains("NAME '" + name + "'"));
    }

    @Test
    void getCredPrintsAdminCredentials() throws Exception {
        Result r = run("GetCred");
        assertEquals("ADMIN_DN=\"uid=amAdmin,ou=People,o=example.com\"\nPASSPHRASE=\"adminpass\"\n", r.out());
    }

    @Test
    void authChecksTheUsersPasswordInTheOrganization() throws Exception {
        assertEquals("Authentication successful\n", run("Auth", "alice", "alicepass", "example").out());
        assertEquals("Authentication failed\n", run("Auth", "alice", "carolpass", "example").out());
        // Without the organization argument the tool dies with that exception instead of printing
        // a result.
        assertTrue(run("Auth", "alice", "alicepass").out().contains("ArrayIndexOutOfBoundsException"));
    }

    @Test
    void getOrganizationDNOfALoggedInUser() throws Exception {
        // Called in this JVM, since a token is known only to the token manager of the JVM that
        // issued it.
        String tokenID = Auth.getSSOToken("o=sample.org", "carol", "carolpass").getTokenID();
        assertEquals("o=sample.org", Auth.getOrganizationDN(tokenID));
        // An unknown token ID yields null, not an exception.
        assertNull(Auth.getOrganizationDN("no-such-token"));
    }

    @Test
    void removeServiceDeletesPoliciesAndUnregistersBothServices() throws Exception {
        Result r = run("RemoveService", "o=example.com");
        assertEquals(0, r.exit(), r.out());
        // (?s) lets .* cross newlines; policy order inside a service is not fixed, so only Chat
        // and the order of the service steps are pinned, and Rooms is checked separately.
        assertTrue(r.out().matches("(?s)Deleting named policiesSunIM\n.*Deleted policy Chat\n.*"
                + "Unregistering the service\nDeleting named policiesSunPresence\n"
                + "Deleted policy Presence\nUnregistering the service\n"), r.out());
        assertTrue(r.out().contains("Deleted policy Rooms\n"), r.out());

        // A service without policies is unregistered, and the next one is still removed.
        r = run("RemoveService", "o=sample.org");
        assertEquals(0, r.exit(), r.out());
        assertEquals("Unregistering the service\nDeleting named policiesSunPresence\n"
                + "Deleted policy Watch\nUnregistering the service\n", r.out());

        // amadmin's output is more than a pipe holds.
        Path folder = Files.createTempDirectory("big");
        // Rewrites the default settings to one organization, big, with 5000 policies P0 to P4999
        // under SunIM; this relies on the default file containing exactly organizations=example
        // sample.
        Files.writeString(folder.resolve("server.properties"), Files.readString(Path.of(
                "stubs/am/server.properties")).replace("organizations=example sample", "organizations=big")
                + "org.big.dn=o=big.org\norg.big.users=\norg.big.services=SunIM\norg.big.policies.SunIM="
                + IntStream.range(0, 5000).mapToObj(i -> "ou=P" + i + ",o=big.org").collect(Collectors.joining(";")));
        r = runWith(folder, "RemoveService", "o=big.org");
        assertEquals(0, r.exit());
        // The last policy plus the final unregister line show that the whole output was read.
        assertTrue(r.out().contains("Deleted policy P4999\n") && r.out().endsWith("Unregistering the service\n"));

        r = run("RemoveService");
        // Without an organization DN the tool prints usage and exits with 1.
        assertEquals(1, r.exit());
        assertEquals("Usage:\n RemoveService orgDN\n", r.out());
    }

    @Test
    void removeObjectClassRemovesTheClassAndWithDashATheAttributes() throws Exception {
        String port = String.valueOf(startDirectory());
        // Without -a only the object class goes; its attributes imStatus and imProperties stay.
        assertEquals(0, run("RemoveObjectClass", "-p", port, "-w", "secret", "-O", "imUser").exit());
        assertTrue(!inSchema("objectClasses", "imUser") && inSchema("attributeTypes", "imStatus")
                && inSchema("attributeTypes", "imProperties"));

        // A new server brings back the schema that the previous run changed.
        port = String.valueOf(startDirectory());
        assertEquals(0, run("RemoveObjectClass", "-p", port, "-w", "secret", "-O", "imUser", "-a").exit());
        assertTrue(!inSchema("objectClasses", "imUser") && !inSchema("attributeTypes", "imStatus")
                && !inSchema("attributeTypes", "imProperties") && inSchema("attributeTypes", "cn"));

        // Leaving out -O gives usage text and exit code 1.
        Result r = run("RemoveObjectClass", "-p", port, "-w", "secret");
        assertEquals(1, r.exit());
        assertTrue(r.out().startsWith("Usage: RemoveObjectClass -O name"));
    }

    @Test
    void removeServiceObjectClassRemovesTheClass() throws Exception {
        int port = startDirectory();
        // The arguments are bind DN, password, host, port, object class and schema DN; subschema
        // surviving shows that only imUser was removed.
        new RemoveService().removeServiceObjectClass(
                "cn=Directory Manager", "secret", "localhost", port, "imUser", "cn=schema");
        assertTrue(!inSchema("objectClasses", "imUser") && inSchema("objectClasses", "subschema"));
    }
}
