/*
 * Checks three CliUtils string helpers: taking a file name from a Content-Disposition header with
 * a fallback, recognising UUID strings, and ending a URL with one slash.
 */
package com.symerix.web.cli.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class CliUtilsTest {

    @Test
    void fileNameIsTakenFromContentDisposition() {
        assertEquals("a b.csv", CliUtils.parseFileName("attachment; filename=\"a b.csv\"", "output.txt"));
        // The parameter name matches regardless of case, and an unquoted value stops at the next
        // semicolon.
        assertEquals("a.csv", CliUtils.parseFileName("attachment; FileName=a.csv; size=3", "output.txt"));
        assertEquals("output.txt", CliUtils.parseFileName("attachment", "output.txt"));
        // An empty quoted name counts as no name, so the fallback is returned.
        assertEquals("output.txt", CliUtils.parseFileName("attachment; filename=\"\"", "output.txt"));
        assertEquals("output.txt", CliUtils.parseFileName(null, "output.txt"));
    }

    @Test
    void onlyUuidStringsAreUuids() {
        assertTrue(CliUtils.isUUID(UUID.randomUUID().toString()));
        // Five dash-separated groups are not enough to pass as a UUID.
        assertFalse(CliUtils.isUUID("1-1-1-1-1"));
        assertFalse(CliUtils.isUUID("notes.xml"));
        assertFalse(CliUtils.isUUID(null));
    }

    @Test
    void separatorIsAddedOnce() {
        assertEquals("http://h/app/", CliUtils.appendSeparator("http://h/app"));
        assertEquals("http://h/app/", CliUtils.appendSeparator("http://h/app/"));
    }
}
