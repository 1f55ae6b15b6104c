/*
 * Feeds CSV text to CsvToXml.convertCsvToXml as an in-memory UTF-8 stream and searches the decoded
 * XML for fragments, checking how header names become element names and how month-first dates are
 * rewritten.
 */
package com.symerix.web.cli.api;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class CsvToXmlTest {

    @Test
    void rowsBecomeRecordsByHeaderPosition() throws Exception {
        // The input has four lines: a one-field title, the header, a row whose quoted value holds
        // a comma and which has only two fields, and a row whose first field is empty.
        final String csv = "report\nEnd Time,Value (MW),Due Date\n2021-03-15 13:05:00,\"1,5\"\n,2,someday\n";

        final String xml = new String(CsvToXml.convertCsvToXml("r.csv", new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8))).readAllBytes(), StandardCharsets.UTF_8);

        assertTrue(xml.contains("lines=\"4\""), xml);
        assertTrue(xml.contains("<end_time>2021-03-15 13:05:00</end_time>"), xml);
        assertTrue(xml.contains("<value__mw_>1,5</value__mw_>"), xml);
        assertTrue(xml.contains("<end_time></end_time>"), xml);
        assertTrue(xml.contains("<due_date>someday</due_date>"), xml);
        // The due_date element appears exactly once, so the two-field row gets no due_date
        // element.
        assertTrue(xml.indexOf("<due_date>") == xml.lastIndexOf("<due_date>"), xml);
    }

    @Test
    void monthFirstDatesKeepTheirYearAndExtraFieldsAreDropped() throws Exception {
        final String csv = "Start Date,End Time\n03-15-2021,03/15/21 10:30:00,\n03/15/21,03/15/2021 10:30:00\n";

        final String xml = new String(CsvToXml.convertCsvToXml("r.csv", new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8))).readAllBytes(), StandardCharsets.UTF_8);

        // The fragment appears at least twice, so both the two-digit and four-digit year forms map
        // to 2021.
        assertTrue(xml.indexOf("<start_date>2021-03-15</start_date>") != xml.lastIndexOf("<start_date>2021-03-15</start_date>"), xml);
        assertTrue(xml.indexOf("<end_time>2021-03-15 10:30:00</end_time>") != xml.lastIndexOf("<end_time>2021-03-15 10:30:00</end_time>"), xml);
    }
}
