/*
 * Carries a command's outcome: a result code that stays CLI_FAILURE until set to CLI_SUCCESS, plus
 * output file name, stream and header map.
 */
package com.symerix.web.cli.api;

import java.io.OutputStream;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

public class PjmResult {
    public static final int CLI_SUCCESS = 0;
    public static final int CLI_FAILURE = -1;
    @Getter
    @Setter
    private int resultCode = CLI_FAILURE;
    @Getter
    @Setter
    private String fileName;
    @Getter
    @Setter
    private OutputStream outputStream;
    @Getter
    @Setter
    private Map<String, String> headerMap;
}
