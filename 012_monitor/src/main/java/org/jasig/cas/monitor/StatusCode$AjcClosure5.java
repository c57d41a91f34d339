/*
 * Around closure for the static StatusCode.valueOf_aroundBody4, passing on the name captured at
 * state index 0 and the join point at index 1.
 */
package org.jasig.cas.monitor;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class StatusCode$AjcClosure5 extends AroundClosure {

    public StatusCode$AjcClosure5(Object[] state) {
        super(state);
    }

    public Object run(Object[] state) {
        // No instance is held, so the name sits at index 0 and casting any other type there fails.
        String name = (String) this.state[0];
        JoinPoint thisJoinPoint = (JoinPoint) this.state[1];
        return StatusCode.valueOf_aroundBody4(name, thisJoinPoint);
    }
}
