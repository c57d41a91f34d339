/*
 * Around closure for the static StatusCode.values_aroundBody2, so its state holds only the join
 * point and no instance.
 */
package org.jasig.cas.monitor;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class StatusCode$AjcClosure3 extends AroundClosure {

    public StatusCode$AjcClosure3(Object[] state) {
        super(state);
    }

    public Object run(Object[] state) {
        // Here index 0 is the join point, unlike the instance-based closures where it is the
        // target object.
        JoinPoint thisJoinPoint = (JoinPoint) this.state[0];
        return StatusCode.values_aroundBody2(thisJoinPoint);
    }
}
