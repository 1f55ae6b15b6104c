package com.symerix.web.cli.http.ssl;

import com.symerix.web.cli.http.PjmClientException;

import java.util.Date;

/**
 * A PKI certificate that is missing, unreadable or refused.
 */
public class CertificateException extends PjmClientException {

    private static final long serialVersionUID = 1L;

    public CertificateException(final String message) {
        super(message);
    }

    public CertificateException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * The SSO service asks for a certificate that was not given.
     */
    public static CertificateException certificateRequiedException() {
        return new CertificateException("A PKI certificate is required to authenticate with PJM.");
    }

    /**
     * The SSO service refused the sign-in: the certificate or user is not associated with an account.
     */
    public static CertificateException notAssociatedException() {
        return new CertificateException("The credentials or PKI certificate are not associated with a PJM account.");
    }

    /**
     * The certificate is past its end date.
     */
    public static CertificateException expiredException(final String certName, final Date notAfter) {
        return new CertificateException("PKI certificate '" + certName + "' expired on " + notAfter + ".");
    }

    /**
     * The certificate file uses an algorithm that cannot be read.
     */
    public static CertificateException algorithmException(final String certName) {
        return new CertificateException("PKI certificate '" + certName + "' uses an unsupported algorithm.");
    }

    /**
     * The certificate file holds no private key.
     */
    public static CertificateException missingPrivateKeyException(final String certName) {
        return new CertificateException("PKI certificate '" + certName + "' does not contain a private key.");
    }

    /**
     * The certificate password does not open the file.
     */
    public static CertificateException invalidPasswordException(final String certName) {
        return new CertificateException("PKI certificate '" + certName + "' could not be opened: invalid password.");
    }
}
