/*
 * Stand-in for com.thebeastshop.common.BaseDO (outside code that no registry serves):
 * the serializable base of the SSO service's data objects.
 */
package com.thebeastshop.common;

import java.io.Serializable;

public class BaseDO implements Serializable {

    private static final long serialVersionUID = 1L;
}
