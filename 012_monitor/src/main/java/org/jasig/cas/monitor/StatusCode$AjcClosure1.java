/*
 * Around closure that runs StatusCode.value_aroundBody0 on the StatusCode captured at state index
 * 0, with its join point at index 1.
 */
package org.jasig.cas.monitor;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class StatusCode$AjcClosure1 extends AroundClosure {

    public StatusCode$AjcClosure1(Object[] state) {
        super(state);
    }

    public Object run(Object[] state) {
        StatusCode ajc$this = (StatusCode) this.state[0];
        JoinPoint thisJoinPoint = (JoinPoint) this.state[1];
        // The body yields a primitive int, which Conversions.intObject boxes because run must
        // return an Object.
        return
        Conversions.
        intObject(StatusCode.value_aroundBody0(ajc$this, thisJoinPoint));
    }
}
