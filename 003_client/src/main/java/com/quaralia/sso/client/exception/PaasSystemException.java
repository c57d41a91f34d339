/*
 * Checked exception that wraps a cause; its message becomes the cause's toString().
 */
package com.quaralia.sso.client.exception;

/**
 * 调用统一认证服务端时发生的系统异常
 */
public class PaasSystemException extends Exception
{
    private static final long serialVersionUID = 1L;

    public PaasSystemException(Throwable cause) {
        super(cause);
    }
}
