/*
 * Stand-in for com.thebeastshop.common.ServiceResp (outside code that no registry serves):
 * the wrapper in which the remote SSO service returns each result. No caller reads its members.
 */
package com.thebeastshop.common;

import java.io.Serializable;

public class ServiceResp<T> implements Serializable {

    private static final long serialVersionUID = 1L;
}
