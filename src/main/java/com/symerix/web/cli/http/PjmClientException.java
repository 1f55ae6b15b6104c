package com.symerix.web.cli.http;

import java.io.IOException;

/**
 * Checked failure of a remote command: bad settings, a refused sign-in or a failed call. It is an
 * IOException, so it may also come out of an HTTP call, which SsoClient.execute passes on as is.
 */
public class PjmClientException extends IOException {

    private static final long serialVersionUID = 1L;

    public PjmClientException(final String message) {
        super(message);
    }

    public PjmClientException(final Throwable cause) {
        super(cause);
    }

    public PjmClientException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * The application answered 403 to the authenticate call.
     */
    public static PjmClientException notAuthorized() {
        return new PjmClientException("User is not authorized to access PJM.");
    }
}
