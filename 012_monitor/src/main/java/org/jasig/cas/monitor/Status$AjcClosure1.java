/*
 * Lets the trace log aspect run the real body of Status.getCode as an around closure, returning
 * the code of the Status held in its state.
 */
package org.jasig.cas.monitor;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class Status$AjcClosure1 extends AroundClosure {

    public Status$AjcClosure1(Object[] state) {
        super(state);
    }

    public Object run(Object[] state) {
        // Reads the state captured at construction, not the argument; getCode puts the instance at
        // index 0 and the join point at index 1.
        Status ajc$this = (Status) this.state[0];
        JoinPoint thisJoinPoint = (JoinPoint) this.state[1];
        return Status.getCode_aroundBody0(ajc$this, thisJoinPoint);
    }
}
