/*
 * Unchecked exception that carries an error code alongside its message. The code is fixed at
 * construction and read back with getErrorCode.
 */
package com.hikvision.common.errorcode;

/**
 * 平台运行时异常,携带错误码
 */
public class BicRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String errorCode;

    public BicRuntimeException(String message, String errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
