package com.symerix.web.cli.api;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.commons.text.StringTokenizer;
import org.apache.commons.text.translate.CharSequenceTranslator;
import org.apache.commons.text.translate.NumericEntityEscaper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility to convert a CSV file to XML 
 */
public class CsvToXml {

	private static final Logger 	LOG = LoggerFactory.getLogger(CsvToXml.class);
	private static final String[]	DATE_PATTERNS = { "dd-MMM-yy", "yyyy-MM-dd", "MM-dd-yyyy", "MM/dd/yy", "MM/dd/yyyy"};
	private static final String[]	TIME_PATTERNS = { "dd-MMM-yy HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "MM-dd-yyyy HH:mm:ss", "MM/dd/yy HH:mm:ss", "MM/dd/yyyy HH:mm:ss"};
	private static final String		DATE_XML_FORMAT = "yyyy-MM-dd";
	private static final String		TIME_XML_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	/**
	 * Convert CSV To XML
	 * 
	 * @param filename name written into the file attribute of the root element
	 * @param inputStream CSV content, first line with a comma is the header
	 * @return ByteArrayInputStream with the UTF-8 encoded XML
	 * @throws IOException if the CSV content cannot be read
	 */
	public static ByteArrayInputStream convertCsvToXml(String filename, ByteArrayInputStream inputStream) throws IOException {
		LOG.info("Converting CSV to XML...");
		
		CharSequenceTranslator xmltranslator = StringEscapeUtils.ESCAPE_XML10.with(
			    NumericEntityEscaper.between(0x7f, Integer.MAX_VALUE)
			);
		LOG.trace("XML Translator: {}", xmltranslator);
		
		// The whole input is read into memory as UTF-8 lines.
		List<String> lines = IOUtils.readLines(inputStream, StandardCharsets.UTF_8.name());
		StringBuilder xml = new StringBuilder();
		List<String> headers = new ArrayList<String>();
		boolean isHeader = true;
		int count = 0;
		
		/**
		 * <?xml version='1.0' encoding='UTF-8'?>
		 * <csvtoxml file="filename.csv" lines="5">
		 *       <record>
		 *            <model>Mini Cooper</model>
		 *            <type>Coup</type>
		 *            <year>2001</year>
		 *        </record>
		 * </csvtoxml>
		 */
		xml.append("<?xml version='1.0' encoding='UTF-8'?>");
		xml.append(System.lineSeparator());
		
		xml.append("<csvtoxml file=\"");
		xml.append(StringEscapeUtils.escapeXml10(filename));
		xml.append("\" lines=\"");
		// This counts every input line, including the header and lines skipped for having no
		// comma; a header plus four rows gives 5.
		xml.append(lines.size());
		xml.append("\">");
		xml.append(System.lineSeparator());
		
		LOG.info("LINES {} ...", lines);
		
		// Create the XML from the CSV
		for (String line : lines) {
			LOG.info("LINE {} CSV to XML...", line);
			
			// Skip lines without a comma
			if(!Strings.CS.contains(line, ","))
				continue;
			
			// tokenize
			StringTokenizer tokenizer = StringTokenizer.getCSVInstance(line);
			
			// handle header
			if(isHeader) {
				// assume first line is header line with column names
				isHeader = false;
				
				// Construct header array
				while(tokenizer.hasNext()) {
					// For example, "Start Date" becomes "start_date", which formatData then
					// matches on "_date".
					headers.add(formatHeader(tokenizer.nextToken()));
				}
				
				continue;
			}
			
			/**
			 * <record>
			 * 		<head1>String</head1>
			 * 		<head2>Double</head2>
			 * 		<head3>String</head3>
			 * </record>
			 */
			count = 0;
			// count restarts for every row, so fields map to headers by position.
			xml.append("\t<record>");
			xml.append(System.lineSeparator());
			
			
			while(tokenizer.hasNext() && count < headers.size()) {
				// Fields past the last header are dropped. A row with fewer fields just omits the
				// trailing elements.
				String header = headers.get(count);
				xml.append("\t\t<");
				xml.append(header);
				xml.append(">");
				xml.append(formatData(header, tokenizer.nextToken()));
				xml.append("</");
				xml.append(headers.get(count));
				xml.append(">");
				xml.append(System.lineSeparator());
				count++;
			}
			
			/**
			 * </record>
			 */
			xml.append("\t</record>");
			xml.append(System.lineSeparator());
		}
		
		xml.append("</csvtoxml>");
		
		LOG.trace("XML: {}", xml.toString());
		LOG.info("Finished converting CSV to XML");
		
		// Encoded as UTF-8 to match the encoding declared in the prolog.
		return new ByteArrayInputStream(xml.toString().getBytes(StandardCharsets.UTF_8));	
	}
	
	// Trim the value, reformat dates and times and escape it for XML
	private static String formatData(String header, String data) {
		// Whitespace-only fields trim to empty and are returned without date handling or escaping.
		String result = StringUtils.trim(data);
		
		// Leave blank fields as they are
		if(StringUtils.isBlank(result))
			return result;
		
		// Deal with dates and times
		if(Strings.CI.contains(header, "_date")) {
			// Matching is case-insensitive anywhere in the name, e.g. "03/15/2021" becomes
			// "2021-03-15". "_time" is only checked when "_date" is absent.
			result = convertDate(DATE_PATTERNS, DATE_XML_FORMAT, result);
		} else if (Strings.CI.contains(header, "_time")) {
			result = convertDate(TIME_PATTERNS, TIME_XML_FORMAT, result);
		}
		
		return StringEscapeUtils.escapeXml10(result);
	}
	
	// Normalize header and change special characters to underscore
	private static String formatHeader(String header) {
		// Normalize spaces
		String result = StringUtils.normalizeSpace(header);
		// Change to lower case
		result = StringUtils.lowerCase(result);
		// Replace spaces with underscore
		result = Strings.CS.replace(result, " ", "_");
		// Replace punctuations with underscore
		result = result.replaceAll("\\p{Punct}", "_");
		// An XML element name may not be empty or start with a digit
		if(StringUtils.isEmpty(result) || Character.isDigit(result.charAt(0)))
			result = "_" + result;
		
		return result;	
	}
	
	private static String convertDate(String[] patterns, String convertedFormat, String value) {
		String result = value;
		
		try {
			// Patterns are tried in array order and the first strict match wins; "yy" also takes a
			// four-digit year. Unparseable text is kept unchanged after logging an error.
			Date date = DateUtils.parseDateStrictly(value, patterns);
			result = FastDateFormat.getInstance(convertedFormat).format(date);
		} catch (Exception ex) {
			LOG.error("Could not convert date: {}", value, ex);
		}
		
		return result;
	}
}
