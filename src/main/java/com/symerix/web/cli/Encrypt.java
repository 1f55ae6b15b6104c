/*
 * Runs the Encryptor class's main through a JarClassLoader with the given arguments, printing any
 * Throwable's stack trace.
 */
package com.symerix.web.cli;

import com.symerix.web.cli.encrypt.JarClassLoader;

public class Encrypt {

    public static void main( String[] args )
    {
    	JarClassLoader jcl = new JarClassLoader();

        try
        {
            jcl.invokeMain( "com.symerix.web.cli.encrypt.Encryptor", args );
        }
        catch ( Throwable e )
        {
        	e.printStackTrace();
        }
    }

}
