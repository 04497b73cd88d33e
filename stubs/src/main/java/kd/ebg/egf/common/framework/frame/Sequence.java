/* Stand-in for the host platform, which is not to be had here. */
package kd.ebg.egf.common.framework.frame;

import java.util.concurrent.atomic.AtomicLong;

/** Unique digit strings: a counter that starts at the current time in microseconds (16 digits). */
public class Sequence {
    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() * 1000);

    public static String gen16Sequence() {
        return String.valueOf(NEXT.incrementAndGet());
    }

    public static String genSequence() {
        return gen16Sequence();
    }
}
