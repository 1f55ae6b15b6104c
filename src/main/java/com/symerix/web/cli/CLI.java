/*
 * Parses the command line into a remote command, runs it, and exits with a status code. main first
 * checks the Java version and prints a banner. It then parses the arguments against createOptions
 * and builds a PjmRemoteCommand, which PjmClient.execute runs. If parsing or building fails, it
 * logs the root cause, prints usage and exits with CLI_FAILURE. A PjmClientException from the call
 * is logged and also ends with CLI_FAILURE; otherwise the exit code is the result's own code.
 */
package com.symerix.web.cli;

import com.symerix.web.cli.api.PjmRemoteCommand;
import com.symerix.web.cli.api.PjmResult;
import com.symerix.web.cli.http.CliUtils;
import com.symerix.web.cli.http.PjmClient;
import com.symerix.web.cli.http.PjmClientException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Calendar;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.help.HelpFormatter;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CLI {

    /**
     * Compared with the feature release number, so 11 accepts any 11.x.y runtime and anything
     * newer.
     */
    private static final int    MINIMUM_JAVA_VERSION   = 11;
    private static final Logger LOG                    = LoggerFactory.getLogger(CLI.class);
    
    public static void main(String[] args) {

        // Runs before any parsing, so a runtime that is too old exits with CLI_FAILURE without
        // touching the arguments.
        checkJavaVersion();
    	printVersionSummary("Command Line Interface");
    	
    	
        Options options = createOptions();
        CommandLineParser parser = new DefaultParser();
        // Both stay null only on the failure path, which calls System.exit before the second try
        // block can read them.
        CommandLine cmd = null;
        PjmRemoteCommand remoteCommand = null;
        
        try {
            // DefaultParser throws when a required option (-s, -a or -d) is missing, or an option
            // is unknown or lacks its argument; the catch below handles all of these.
            cmd = parser.parse( options, args);
            // Building the command may also reject the parsed values, and the same catch covers
            // it.
            remoteCommand = new PjmRemoteCommand(cmd);
        }
        catch( Exception ex ) {
        	// Only the root cause message is logged, so a wrapped parse error shows its innermost
        	// reason rather than the wrapper's text.
        	LOG.warn("ERROR: {}", ExceptionUtils.getRootCauseMessage(ex));
        	CliUtils.spacerInfo();
        	// Usage goes to the console only after a parse or construction failure; no option
        	// requests help, since -h is taken by headers.
        	printHelp("pjm-cli", options);
        	
            System.exit(PjmResult.CLI_FAILURE);
        }
        
        try {
        	// A successful call exits with the result's code, so scripts can tell outcomes apart
        	// by exit status alone.
        	PjmResult result = PjmClient.execute(remoteCommand);
        	System.exit(result.getResultCode());
        } catch (PjmClientException ex) {
        	LOG.warn("ERROR: {}", ExceptionUtils.getRootCauseMessage(ex));
        	CliUtils.spacerInfo();
            System.exit(PjmResult.CLI_FAILURE);
        }
        
    }
    
    /**
     * Builds the option set; -s, -a and -d are the only required options, and -c and -k are flags
     * with no argument.
     */
    protected static Options createOptions() {
    	LOG.trace("Creating command line options...");
    	
    	Options options = new Options();

        /**
         * -u --username
         */
        Option username = Option.builder("u")
        		.hasArg()
                .required(false)
                .desc("Username")
	    		.longOpt("username")
	    		.argName("String")
	    		.get();
        options.addOption(username);
        
        /**
         * -p --password
         */
        Option  password = Option.builder("p")
        		.hasArg()
                .required(false)
                .desc("Password (either encrypted or clear text)")
	    		.longOpt("password")
	    		.argName("String")
	    		.get();
        options.addOption(password);
        
        /**
         * -r --certificate
         */
        Option  certificate = Option.builder("r")
        		.hasArg()
                .required(false)
                .desc("PKI certificate location | PKI certificate password (either encrypted or clear text)")
	    		.longOpt("certificate")
	    		.argName("certificate|password")
	    		.get();
        options.addOption(certificate);
        
        /**
         * -s --serviceUrl
         */
        Option serviceUrl = Option.builder("s")
				.hasArg()
        		.required(true)
				.desc("PJM Application URL (required)")
				.longOpt("serviceUrl")
				.argName("URL")
				.get();
        options.addOption(serviceUrl);
        
        /**
         * -a --action
         */
        Option action = Option.builder("a")
				.hasArg()
        		.required(true)
				.desc("Action to execute (required)")
				.longOpt("action")
				.argName("String")
				.get();
        options.addOption(action);      
        
        /**
         * -d --directory
         */
        Option directory = Option.builder("d")
				.hasArg()
        		.required(true)
				.desc("Directory location of destination output (required)")
				.longOpt("directory")
				.argName("Directory")
				.get();
        options.addOption(directory);
        
        /**
         * -f --file
         */
        Option upload = Option.builder("f")
				.hasArg()
        		.required(false)
				.desc("File location of upload file (required if this is an upload operation)")
				.longOpt("file")
				.argName("File")
				.get();
        options.addOption(upload);
        
        /**
         * -o --output
         */
        Option output = Option.builder("o")
				.hasArg()
        		.required(false)
				.desc("Output result file or downloaded file (optional - will use name sent from application)")
				.longOpt("output")
				.argName("File")
				.get();
        options.addOption(output);
        
        /**
         * -q --query
         */
        Option queryParams = Option.builder("q")
			.hasArgs()
			.numberOfArgs(2)	// 2 args as valueSeparator is used
			.valueSeparator()	// name=value
			.required(false)
			.desc("Query parameters to append to URL (optional)")
			.longOpt("query")
			.argName("param=value")
			.get();
        // With valueSeparator and two arguments, "-q name=value" is split on '=' into a name and a
        // value; the option may repeat, and cmd.getOptionProperties("q") gathers the pairs.
        options.addOption(queryParams);
        
        /**
         * -h --header
         */
        Option headerParams = Option.builder("h")
			.hasArgs()
			.numberOfArgs(2)	// 2 args as valueSeparator is used
			.valueSeparator()	// name=value
			.required(false)
			.desc("Header parameters to attach (optional)")
			.longOpt("header")
			.argName("param=value")
			.get();
        // -h carries header pairs, split on '=' just like -q.
        options.addOption(headerParams);
        
        /**
		*  -l --logging <level>
		*/
        Option loglevel = Option.builder("l")
			.hasArg()
        	.required(false)
			.desc("Log level of output TRACE, DEBUG, INFO, WARN, ERROR (default INFO)")
			.longOpt("logging")
			.argName("String")
			.get();		
        options.addOption(loglevel);
        
        /**
         * -x --proxy
         */
        Option proxyParams = Option.builder("x")
			.hasArgs()
			.numberOfArgs(2)	// 2 args as valueSeparator is used
			.valueSeparator()	// name=value
			.required(false)
			.desc("Proxy parameters for internet proxy in form of proxyPort=8000 for proxyHost, proxyPort, proxyPortSsl, proxyUser, proxyPassword, proxySSL (optional)")
			.longOpt("proxy")
			.argName("param=value")
			.get();
        // Proxy settings use the same name=value form, one pair per -x, with names such as
        // proxyHost or proxyPort.
        options.addOption(proxyParams);
        
        /**
         * -z --timeout <milliseconds>   socket and connect timeout
         */
        Option timeoutParam = Option.builder("z")
			.hasArg()
        	.required(false)
			.desc("Socket and connect timeout in milliseconds, defaults to 60000 (optional)")
			.longOpt("timeout")
			.argName("milliseconds")
			.get();		
        options.addOption(timeoutParam);
        
        /**
		* -c --csvToXml
		*/
       Option csvToXmlParam = Option.builder("c")
       		.required(false)
			.desc("Convert CSV download to XML format (optional)")
			.longOpt("csvToXml")
			.get();		
       // A flag with no argument; its presence alone turns on CSV to XML conversion of the
       // download.
       options.addOption(csvToXmlParam);
       
       /**
		* -k --cookies
		*/
       Option cookies = Option.builder("k")
       		.required(false)
			.desc("Disables cookie storage reducing performance and requiring SSO login on every call.")
			.longOpt("cookies")
			.get();		
       // Despite the long name, passing -k turns cookie storage off.
       options.addOption(cookies);
       
       /**
		* -m --mimeType <type>
		*/
       Option mimeTypeParam = Option.builder("m")
    		.hasArg()
    		.required(false)
			.desc("Specify mimeType, defaults to text/plain")
			.longOpt("mimeType")
			.argName("String")
			.get();		
       options.addOption(mimeTypeParam);
       
       /**
		* -t --httpType <type>
		*/
      Option httpTypeOption = Option.builder("t")
   		.hasArg()
   		.required(false)
		.desc("Specify HTTP Type, options are GET, PUT, POST and DELETE. Defaults to GET or PUT based on action")
		.longOpt("httpType")
		.argName("String")
		.get();		
      // -t takes a method name as free text; it is not checked against HttpType here.
      options.addOption(httpTypeOption);
        
        return options;
    }
    
    /**
     * Final and public, so other entry points can run the same version gate before doing any work.
     */
    public final static void checkJavaVersion()
    {
    	
        // Runtime.version().feature() returns the major release, for example 17 for 17.0.2.
        if ( Runtime.version().feature() < MINIMUM_JAVA_VERSION )
        {
        	LOG.info("ERROR: This application requires Java {} or higher to execute.", MINIMUM_JAVA_VERSION);
            System.exit(PjmResult.CLI_FAILURE);
        }
    }
    
    public static void printHelp(String commandName, Options options) {
        try {
            // The help formatter builder determines the console width itself.
            HelpFormatter.builder()
                    .get()
                    .printHelp(commandName, null, options, null, true);
        } catch (Exception exception) {
            // Any formatter failure is rethrown unchecked; when called from main's catch block, it
            // escapes main before System.exit is reached.
            throw new IllegalStateException("Unable to print command help for " + commandName, exception);
        }
    }
    
    /**
	 * Print version summary
	 */
    @SuppressFBWarnings("SLF4J_SIGN_ONLY_FORMAT")
	public final static void printVersionSummary( String application ) {
		CliUtils.spacerInfo();
        LOG.info( "{}", Launcher.getUserAgent() );
        LOG.info( "Copyright 2011-{}, Example Grid Operator LLC.  All rights reserved", Calendar.getInstance().get( Calendar.YEAR ) );
        CliUtils.spacerInfo();
        // SystemUtils reads these from system properties, so each may print as null if the
        // property is absent.
        LOG.info( "Java: {} {} {}", SystemUtils.JAVA_RUNTIME_NAME, SystemUtils.JAVA_RUNTIME_VERSION, SystemUtils.JAVA_SPECIFICATION_VENDOR);
        LOG.info( "OS: {} {} {}", SystemUtils.OS_NAME, SystemUtils.OS_VERSION, SystemUtils.OS_ARCH);
        CliUtils.spacerInfo();
	}
    
}
