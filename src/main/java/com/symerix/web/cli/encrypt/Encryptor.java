package com.symerix.web.cli.encrypt;

/**
 * Prints the encrypted form of a password, for the -p and -r options and proxyPassword.
 */
public class Encryptor {

    /**
     * Prints the encrypted form of the password given as the first argument, or how to call it.
     */
    @SuppressWarnings("PMD.SystemPrintln")
    public static void main(final String[] args) throws Exception {
        if (args == null || args.length == 0) {
            System.out.println("Usage: java -cp <jar> com.symerix.web.cli.Encrypt <password>");
            return;
        }
        System.out.println(PasswordCryptor.encrypt(args[0]));
    }
}
