/*
 * Checked exception that carries only a message; its type alone marks the token failure.
 */
package com.quaralia.sso.client.exception;

/**
 * access_token无效或已过期
 */
public class PaasTokenInvalidException extends Exception
{
    private static final long serialVersionUID = 1L;

    public PaasTokenInvalidException(String message) {
        super(message);
    }
}
