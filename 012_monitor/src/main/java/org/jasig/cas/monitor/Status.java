package org.jasig.cas.monitor;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.jasig.inspektr.aspect.TraceLogAspect;

/**
 * Defines the status of a particular component.
 *
 */
public class Status {

    static {
        // Runs before the constants below are built, so both join point statics are set before any
        // traced getter can be called.
        ajc$preClinit();
    }

    /** Status code indicating status of process is unknown. */
    public static final Status UNKNOWN = new Status(StatusCode.UNKNOWN);

    /** Status code indicating status of process is good. */
    public static final Status OK = new Status(StatusCode.OK);

    /** Status code indicating status of process is informational. */
    public static final Status INFO = new Status(StatusCode.INFO);

    /** Status code indicating status of process is marginal. */
    public static final Status WARN = new Status(StatusCode.WARN);

    /** Status code indicating status of process is bad. */
    public static final Status ERROR = new Status(StatusCode.ERROR);

    /** Status code associated with state according to {@link StatusCode}. */
    private final StatusCode code;

    /** Optional description for a {@link Status}. */
    private final String description;

    /** Join point of {@link #getCode()} for tracing. */
    private static JoinPoint.StaticPart ajc$tjp_0;

    /** Join point of {@link #getDescription()} for tracing. */
    private static JoinPoint.StaticPart ajc$tjp_1;

    /**
     * Creates a new status with given status code.
     *
     * @param code Status code.
     */
    public Status(final StatusCode code) {
        // A status built this way has a null description, so getDescription may return null.
        this(code, null);
    }

    /**
     * Creates a new status with given status code and description.
     *
     * @param code Status code.
     * @param desc Optional description.
     */
    public Status(final StatusCode code, final String desc) {
        // Neither value is checked; a null code is stored as given.
        this.code = code;
        this.description = desc;
    }

    /**
     * Gets the status code.
     *
     * @return Status code for this instance.
     */
    public StatusCode getCode() {
        // Runs through the trace log aspect
        JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this);
        TraceLogAspect aspect = TraceLogAspect.aspectOf();
        // Slot order is fixed: the closure reads the instance from index 0 and the join point from
        // index 1, so swapping them breaks its casts.
        Object[] os = new Object[2];
        os[0] = this;
        os[1] = point;
        try {
            return (StatusCode) aspect.traceMethod(new Status$AjcClosure1(os)
                .linkClosureAndJoinPoint(69648));
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * This method returns an optional description of the status.
     * It may include, for example, text for specific statistics to report.
     *
     * @return Optional description.
     */
    public String getDescription() {
        // Runs through the trace log aspect
        JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this);
        TraceLogAspect aspect = TraceLogAspect.aspectOf();
        Object[] os = new Object[2];
        os[0] = this;
        os[1] = point;
        try {
            return (String) aspect.traceMethod(new Status$AjcClosure3(os)
                .linkClosureAndJoinPoint(69648));
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The plain field read that the closure calls; the join point argument is not used.
     */
    static final StatusCode getCode_aroundBody0(final Status ajc$this, final JoinPoint point) {
        return ajc$this.code;
    }

    static final String getDescription_aroundBody2(final Status ajc$this, final JoinPoint point) {
        return ajc$this.description;
    }

    /**
     * Each signature names a getter and its return type, so renaming a getter or changing its type
     * means updating the matching strings here.
     */
    private static void ajc$preClinit() {
        Factory factory = new Factory("Status.java", Status.class);
        ajc$tjp_0 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getCode", "org.jasig.cas.monitor.Status", "", "", "",
                "org.jasig.cas.monitor.StatusCode"), 63);
        ajc$tjp_1 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getDescription", "org.jasig.cas.monitor.Status", "", "", "",
                "java.lang.String"), 71);
    }

}
