/*
 * Checked exception that carries only a message, so callers must catch or declare it.
 */
package com.quaralia.sso.client.exception;

/**
 * 无权限访问接口
 */
public class PaasNoRightException extends Exception
{
    private static final long serialVersionUID = 1L;

    public PaasNoRightException(String message) {
        super(message);
    }
}
