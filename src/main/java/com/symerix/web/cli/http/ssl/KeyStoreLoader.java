package com.symerix.web.cli.http.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * Utility class for loading a certificate into a 
 * KeyStore object.
 *
 */
public final class KeyStoreLoader
{
    private static final Logger log = LoggerFactory.getLogger(KeyStoreLoader.class);

    /**
     * Load a local Certificate into a KeyStore.  This method will
     * check your machine for a certificate from this URL string.
     * e.g. C:/home/local/data/etc/certs/example.com/blah.pfx
     *
     * @param keyStoreUrl
     * @param password
     * @return KeyStore loaded with the certificate, if loadable.
     */
    public static KeyStore getKeyStore(final URL keyStoreUrl, final String password) throws Exception 
    {
        // This logs before validation, so a null URL is logged as "null" and then rejected.
        log.info("Loading Certificate: {}", keyStoreUrl);
        Validate.notNull(keyStoreUrl, "Certificate URL location may not be null.");
        Validate.notBlank(password, "Certificate Password may not be null.");
 
        // Only the URL's path is used. It is not percent-decoded, so a space arrives as %20 and
        // that file is reported missing.
        final File keystoreFile = new File(keyStoreUrl.getPath());
        if (!keystoreFile.exists()) {
            throw new CertificateException("PKI certificate does not exist: " + keystoreFile.getAbsolutePath());
        }

        // The overload closes the stream once the store has loaded.
        return getKeyStore(new FileInputStream(keystoreFile.getAbsolutePath()), password);
    }

    /**
     * Load a PKCS12 Certificate into a KeyStore.
     *
     * @param inputStream
     * @param password
     * @return KeyStore loaded with the certificate, if loadable.
     */
    public static KeyStore getKeyStore(final InputStream inputStream, final String password) throws Exception 
    {
        log.info("Loading PKI Certificate...");
        Validate.notNull(inputStream, "Certificate InputStream may not be null.");
        Validate.notBlank(password, "Certificate Password may not be null.");
        
        // The provider is registered for the whole JVM, and only if no provider of that name is
        // already present.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }

        final KeyStore keystore = KeyStore.getInstance("PKCS12", BouncyCastleProvider.PROVIDER_NAME);
        // The same password unlocks the store here and its keys in getKeyManagers, so both calls
        // must receive it.
        keystore.load(inputStream, password.toCharArray());

        // The stream is consumed and closed here, so callers cannot reuse it.
        inputStream.close();
        return keystore;
    }

    /**
     * Obtain a KeyManager[] collection from a KeyStore and its extracted password.
     *
     * @param keyStore
     * @param password
     * @return collection of KeyManager
     */
    public static KeyManager[] getKeyManagers(final KeyStore keyStore, final String password) throws Exception 
    {
        log.trace("Getting KeyManager[] collection from store {}.", keyStore);
        Validate.notNull(keyStore, "Certificate KeyStore may not be null.");
        Validate.notBlank(password, "Certificate Password may not be null.");

        final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // Every private key in the store must use this password, or init fails.
        keyManagerFactory.init(keyStore, password.toCharArray());
        return keyManagerFactory.getKeyManagers();
    }

    /**
     * Get an X509Certificate object from the passed inputstream.
     *
     * @param inputStream
     * @param password
     * @return X509Certificate object from the keyStore
     */
    public static X509Certificate getX509Certificate(final InputStream inputStream, final String password) throws Exception 
    {
        final KeyStore keyStore = getKeyStore(inputStream, password);
        return getX509Certificate(keyStore);
    }

    /**
     * Get an X509Certificate object from the passed keyStore.
     *
     * @param keyStore
     * @return X509Certificate contained in the keyStore
     */
    public static X509Certificate getX509Certificate(final KeyStore keyStore) throws Exception 
    {
        // Null is returned for a store with no aliases.
        X509Certificate result = null;
        Enumeration<String> e = keyStore.aliases();
        // Only the first alias is read. Which one that is depends on the store's own alias order.
        if (e.hasMoreElements()) {
            String alias = e.nextElement();
            // An entry that is not X.509 causes a ClassCastException here.
            result = (X509Certificate) keyStore.getCertificate(alias);
        }
        return result;
    }

    /**
     * Convert the passed InputStream to a Java Certificate and
     * return its toString representation.
     *
     * @param inputStream
     * @param password
     * @return toString representation
     */
    public static String toString(final InputStream inputStream, final String password) 
    {
        // On failure null is passed on, and toString(X509Certificate) turns it into the fallback
        // message.
        X509Certificate x509Certificate = null;

        try {
            x509Certificate = getX509Certificate(inputStream, password);

        } catch (final Exception ex) {
            log.error("Exception: {}", ExceptionUtils.getRootCauseMessage(ex), ex);
        }

        return toString(x509Certificate);
    }

    /**
     * Convert the passed Certificate object to a verbose string representation.
     *
     * @param x509Certificate
     * @return toString representation
     */
    public static String toString(final X509Certificate x509Certificate) 
    {
        StringBuilder result = new StringBuilder(1024);

        try {
            // CRLF is used on every platform.
            final String sep = "\r\n";
            result.append("--------------------------------------------------------------------------------------").append(sep);
            result.append("Version: V" + x509Certificate.getVersion()).append(sep);
            result.append("Serial Number: " + x509Certificate.getSerialNumber()).append(sep);
            result.append("Subject: " + x509Certificate.getSubjectDN().toString()).append(sep);
            result.append("Issuer: " + x509Certificate.getIssuerDN().toString()).append(sep);
            result.append("Validity: " + x509Certificate.getNotBefore() + " - " + x509Certificate.getNotAfter()).append(sep);
            result.append("--------------------------------------------------------------------------------------").append(sep);

        } catch (final Exception ex) {
            log.error("Could not convert certificate to string: {}", ExceptionUtils.getRootCauseMessage(ex), ex);
            // A new builder discards any partly written lines, so the error text stands alone.
            result = new StringBuilder(1024);
            result.append("Could not convert certificate to a string.");
        }

        return result.toString();
    }

    /** Utility class; not instantiable. */
    private KeyStoreLoader() 
    {
        // Throwing here also blocks instantiation through reflection.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

}
