/*
 * Starts the CLI through a JarClassLoader and provides the user agent string printed in the
 * banner.
 */
package com.symerix.web.cli;

import com.symerix.web.cli.encrypt.JarClassLoader;

import org.apache.commons.lang3.StringUtils;

public class Launcher {

    public static void main( String[] args )
    {
    	JarClassLoader jcl = new JarClassLoader();

        try
        {
            jcl.invokeMain( "com.symerix.web.cli.CLI", args );
        }
        catch ( Throwable e )
        {
        	e.printStackTrace();
        }
    }

    public static String getUserAgent() {
    	// The version comes from the manifest of JarClassLoader's package; a null or empty value
    	// yields "UNKNOWN".
    	return "PJM Command Line Interface " + StringUtils.defaultIfEmpty(JarClassLoader.class.getPackage().getImplementationVersion(), "UNKNOWN");
    }
}
