package org.jasig.cas.monitor;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;
import org.jasig.inspektr.aspect.TraceLogAspect;

/**
 * Enumeration of status codes of a component, ordered from least to most severe.
 * Java source may not declare an enum's own values() and valueOf(String), which run here through
 * the trace log aspect, so the enumeration is written out as a class with fixed instances.
 *
 */
public final class StatusCode {

    /** Join point of {@link #value()} for tracing. */
    private static JoinPoint.StaticPart ajc$tjp_0;

    /** Join point of {@link #values()} for tracing. */
    private static JoinPoint.StaticPart ajc$tjp_1;

    /** Join point of {@link #valueOf(String)} for tracing. */
    private static JoinPoint.StaticPart ajc$tjp_2;

    static {
        ajc$preClinit();
    }

    /** Status of process is unknown. */
    public static final StatusCode UNKNOWN = new StatusCode("UNKNOWN", 0);

    /** Status of process is good. */
    public static final StatusCode OK = new StatusCode("OK", 100);

    /** Status of process is informational. */
    public static final StatusCode INFO = new StatusCode("INFO", 200);

    /** Status of process is marginal. */
    public static final StatusCode WARN = new StatusCode("WARN", 300);

    /** Status of process is bad. */
    public static final StatusCode ERROR = new StatusCode("ERROR", 400);

    private final String name;

    /** Numeric value of the status code. */
    private final int value;

    private StatusCode(final String name, final int value) {
        this.name = name;
        this.value = value;
    }

    public String name() {
        return this.name;
    }

    public String toString() {
        return this.name;
    }

    /**
     * Gets the numeric value of the status code.
     *
     * @return Numeric value of this code.
     */
    public int value() {
        // Runs through the trace log aspect
        JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this);
        Object[] os = new Object[2];
        os[0] = this;
        os[1] = point;
        return Conversions.intValue(trace(new StatusCode$AjcClosure1(os)));
    }

    public static StatusCode[] values() {
        JoinPoint point = Factory.makeJP(ajc$tjp_1, null, null);
        Object[] os = new Object[1];
        os[0] = point;
        return (StatusCode[]) trace(new StatusCode$AjcClosure3(os));
    }

    public static StatusCode valueOf(final String name) {
        JoinPoint point = Factory.makeJP(ajc$tjp_2, null, null, name);
        Object[] os = new Object[2];
        os[0] = name;
        os[1] = point;
        return (StatusCode) trace(new StatusCode$AjcClosure5(os));
    }

    private static Object trace(final AroundClosure closure) {
        try {
            return TraceLogAspect.aspectOf().traceMethod(closure.linkClosureAndJoinPoint(69648));
        } catch (final RuntimeException e) {
            throw e;
        } catch (final Error e) {
            throw e;
        } catch (final Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    static final int value_aroundBody0(final StatusCode ajc$this, final JoinPoint point) {
        return ajc$this.value;
    }

    static final StatusCode[] values_aroundBody2(final JoinPoint point) {
        return new StatusCode[] {UNKNOWN, OK, INFO, WARN, ERROR};
    }

    static final StatusCode valueOf_aroundBody4(final String name, final JoinPoint point) {
        for (final StatusCode code : values_aroundBody2(point)) {
            if (code.name().equals(name)) {
                return code;
            }
        }
        throw new IllegalArgumentException("No enum constant " + StatusCode.class.getName() + "." + name);
    }

    private static void ajc$preClinit() {
        Factory factory = new Factory("StatusCode.java", StatusCode.class);
        ajc$tjp_0 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "value", "org.jasig.cas.monitor.StatusCode", "", "", "", "int"), 56);
        ajc$tjp_1 = factory.makeSJP("method-execution",
                factory.makeMethodSig("9", "values", "org.jasig.cas.monitor.StatusCode", "", "", "",
                "[Lorg.jasig.cas.monitor.StatusCode;"), 64);
        ajc$tjp_2 = factory.makeSJP("method-execution",
                factory.makeMethodSig("9", "valueOf", "org.jasig.cas.monitor.StatusCode", "java.lang.String",
                "name", "", "org.jasig.cas.monitor.StatusCode"), 71);
    }
}
