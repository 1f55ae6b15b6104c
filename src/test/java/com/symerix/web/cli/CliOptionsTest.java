/*
 * Checks how parsed command line options become a PjmRemoteCommand: how values are normalised, the
 * defaults that are filled in, and which inputs are refused with PjmClientException at
 * construction time rather than later during a call.
 */
package com.symerix.web.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.symerix.web.cli.api.PjmRemoteCommand;
import com.symerix.web.cli.http.PjmClientException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.lang3.ArrayUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules by which the command line becomes a PjmRemoteCommand.
 */
class CliOptionsTest {

    @TempDir
    Path dir;

    private PjmRemoteCommand command(final String... more) throws Exception {
        // The -d directory does not exist yet; building the command is expected to create it.
        final String[] args = ArrayUtils.addAll(new String[] {"-s", "http://localhost/app", "-a", "/secure/x", "-d", dir.resolve("out").toString()}, more);
        return new PjmRemoteCommand(new DefaultParser().parse(CLI.createOptions(), args));
    }

    @Test
    void valuesAreReadIntoTheCommand() throws Exception {
        final PjmRemoteCommand cmd = command("-q", "a=1", "-q", "a=2", "-q", "b=3", "-x", "proxyHost=p", "-x", "proxyPort=8080", "-k");

        // A trailing slash is added to the service URL and the leading one is stripped from the
        // action. Repeated -q values for the same key are kept together in order, and proxyPortSsl
        // falls back to proxyPort unless it is given.
        assertEquals("http://localhost/app/", cmd.getServiceUrl());
        assertEquals("secure/x", cmd.getAction());
        assertEquals(true, cmd.isSecured());
        assertEquals(false, cmd.isCookiesEnabled());
        assertEquals(List.of("1", "2"), cmd.getQueryParams().get("a"));
        assertEquals(List.of("3"), cmd.getQueryParams().get("b"));
        assertEquals(8080, cmd.getProxyPortSsl());
        assertEquals(8443, command("-x", "proxyPort=8080", "-x", "proxyPortSsl=8443").getProxyPortSsl());
        assertEquals(true, Files.isDirectory(dir.resolve("out")));
    }

    @Test
    void badValuesAreRefused() throws Exception {
        final Path store = Files.writeString(dir.resolve("c.p12"), "x");
        final Path badXml = Files.writeString(dir.resolve("bad.xml"), "<a>");

        // Leaving out -d fails inside the parser itself, before any command is built.
        assertThrows(MissingOptionException.class, () -> new DefaultParser().parse(CLI.createOptions(), new String[] {"-s", "http://localhost/", "-a", "x"}));
        // The -r value needs the form store|password; the lines that follow refuse a missing
        // store, a missing upload file, malformed XML, an unsupported method and a non-numeric -z
        // value.
        assertThrows(PjmClientException.class, () -> command("-r", store.toString()));
        assertThrows(PjmClientException.class, () -> command("-r", dir.resolve("none.p12") + "|pw"));
        assertThrows(PjmClientException.class, () -> command("-f", dir.resolve("none.txt").toString()));
        assertThrows(PjmClientException.class, () -> command("-f", badXml.toString()));
        assertThrows(PjmClientException.class, () -> command("-t", "PATCH"));
        assertThrows(PjmClientException.class, () -> command("-z", "soon"));
    }
}
