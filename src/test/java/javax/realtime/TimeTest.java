/*
 * Tests for the time classes: reading the realtime clock, carry and sign handling in
 * millisecond-plus-nanosecond arithmetic, ordering across the whole range, conversion between
 * relative and absolute times, and refusal to mix times from different clocks. `OtherClock` reads
 * the realtime clock's instant and tags the result with itself, so the mixing and conversion tests
 * have a second clock that agrees on the instant.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TimeTest {

    /** A second clock, reading the same instant as the realtime clock. */
    static final class OtherClock extends Clock {
        public RelativeTime getResolution() {
            // Reports a resolution of 1 ns on this clock.
            return new RelativeTime(0L, 1, this);
        }

        public AbsoluteTime getTime() {
            return getTime(null);
        }

        public AbsoluteTime getTime(AbsoluteTime dest) {
            // Takes the realtime reading and re-expresses it on this clock, using `dest` when one
            // is given.
            return Clock.getRealtimeClock().getTime(dest).absolute(this, dest);
        }

        public void setResolution(RelativeTime resolution) {
        }

        public RelativeTime getEpochOffset() {
            // An epoch offset of zero, so values keep their fields when moved onto this clock.
            return new RelativeTime(0L, 0, this);
        }
    }

    private static void assertTime(long ms, int ns, HighResolutionTime t) {
        // Compares both fields as one string, so a failure shows milliseconds and nanoseconds
        // together.
        assertEquals(ms + " ms " + ns + " ns", t.getMilliseconds() + " ms " + t.getNanoseconds() + " ns");
    }

    @Test
    void realtimeClockReadsAdvanceOnTheEpoch() throws Exception {
        Clock clock = Clock.getRealtimeClock();
        long before = System.currentTimeMillis();
        AbsoluteTime first = clock.getTime();
        Thread.sleep(5);
        AbsoluteTime dest = new AbsoluteTime();
        // `getTime(dest)` fills and returns the given object instead of allocating a new one.
        assertSame(dest, clock.getTime(dest));
        long after = System.currentTimeMillis();

        assertSame(clock, first.getClock());
        assertTrue(dest.compareTo(first) > 0, first + " then " + dest);
        // Both readings lie between Java's wall-clock readings taken around them, so the clock
        // shares Java's millisecond epoch.
        assertTrue(first.getMilliseconds() >= before && dest.getMilliseconds() <= after,
                before + " <= " + first + ", " + dest + " <= " + after);
    }

    @Test
    void arithmeticCarriesAndKeepsSigns() {
        // absolute add and subtract, dest returned
        AbsoluteTime t = new AbsoluteTime(1000, 999_999);
        // Adding 2 ns to 999_999 ns carries: 1000 ms 999_999 ns becomes 1001 ms 1 ns.
        assertTime(1001, 1, t.add(0, 2));
        // 999_999 + 2_147_483_647 ns is 2_148_483_646 ns, which is 2148 ms 483_646 ns.
        assertTime(2148, 483_646, new AbsoluteTime(0, 999_999).add(0, Integer.MAX_VALUE));
        assertTime(999, 999_999, t.subtract(new RelativeTime(0, 1_000_000)));
        // The difference is 1 ns negative, kept as 0 ms and -1 ns.
        assertTime(0, -1, new AbsoluteTime(5, 0).subtract(new AbsoluteTime(5, 1)));
        // 3 ms 1 ns minus 5 ms is -1_999_999 ns, so both fields become negative: -1 ms and
        // -999_999 ns.
        assertTime(-1, -999_999, new AbsoluteTime(3, 1).subtract(new AbsoluteTime(5, 0)));
        AbsoluteTime adest = new AbsoluteTime();
        // 1000 ms 999_999 ns plus 1 ms 1 ns gives 1001 ms 1_000_000 ns, which carries to 1002 ms 0
        // ns, written into `adest`.
        assertSame(adest, t.add(new RelativeTime(1, 1), adest));
        assertTime(1002, 0, adest);

        // ordering, negative values and the far ends of the range included
        assertTrue(new RelativeTime(-1, -500_000).compareTo(new RelativeTime(-1, 0)) < 0);
        assertTrue(new RelativeTime(0, 1).compareTo(new RelativeTime(0, 0)) > 0);
        assertEquals(0, new AbsoluteTime(7, 3).compareTo(new AbsoluteTime(7, 3)));
        assertTrue(new RelativeTime(Long.MAX_VALUE, 999_999).compareTo(new RelativeTime(-1, 0)) > 0);
        assertTrue(new AbsoluteTime(Long.MIN_VALUE, 0).compareTo(new AbsoluteTime(1, 0)) < 0);
        // Going past `Long.MAX_VALUE` milliseconds throws instead of wrapping.
        assertThrows(ArithmeticException.class, () -> new AbsoluteTime(Long.MAX_VALUE, 0).add(1, 0));
    }

    @Test
    void relativeAndAbsoluteConvertAgainstNow() {
        Clock clock = Clock.getRealtimeClock();
        long before = System.currentTimeMillis();
        // One minute from now must lie between the two wall-clock readings plus 60_000 ms.
        AbsoluteTime inAMinute = new RelativeTime(60_000, 0).absolute(clock);
        long after = System.currentTimeMillis();
        assertSame(clock, inAMinute.getClock());
        assertTrue(inAMinute.getMilliseconds() >= before + 60_000 && inAMinute.getMilliseconds() <= after + 60_000,
                String.valueOf(inAMinute));

        RelativeTime left = inAMinute.relative(clock);
        // Some time has already passed since `inAMinute` was made, so strictly less than a minute
        // is left.
        assertTrue(left.getMilliseconds() > 0 && left.getMilliseconds() < 60_000, String.valueOf(left));
        // The epoch is at least `before` milliseconds in the past, so its relative value is at
        // most `-before`.
        assertTrue(new AbsoluteTime(0, 0).relative(clock).getMilliseconds() <= -before, "past times are negative");

        OtherClock other = new OtherClock();
        assertSame(other, new RelativeTime(4, 5).relative(other).getClock());
        AbsoluteTime moved = new AbsoluteTime(4, 5).absolute(other);
        assertSame(other, moved.getClock());
        // The value is unchanged when moved onto the other clock, which has a zero epoch offset.
        assertTime(4, 5, moved);
    }

    @Test
    void timesOnDifferentClocksDoNotMix() {
        OtherClock other = new OtherClock();
        RelativeTime rOther = new RelativeTime(1, 0, other);
        AbsoluteTime aOther = other.getTime();
        assertSame(other, aOther.getClock());
        // Adding two times on the same non-realtime clock is allowed: 1 ms + 1 ms is 2 ms.
        assertTime(2, 0, new AbsoluteTime(1, 0, other).add(rOther));

        // Each case mixes a time on `other` with a time on the realtime clock, and each throws
        // `IllegalArgumentException`.
        assertThrows(IllegalArgumentException.class, () -> rOther.compareTo(new RelativeTime(1, 0)));
        assertThrows(IllegalArgumentException.class, () -> aOther.add(new RelativeTime(1, 0)));
        assertThrows(IllegalArgumentException.class, () -> aOther.subtract(new AbsoluteTime(1, 0)));
        assertThrows(IllegalArgumentException.class, () -> aOther.subtract(new RelativeTime(1, 0)));
        assertThrows(IllegalArgumentException.class, () -> new AbsoluteTime(1, 0).compareTo(aOther));
    }

    @Test
    void sleepReturnsNoEarlierThanAsked() throws Exception {
        InRealtimeThread.run(() -> {
            long start = System.nanoTime();
            // Asks for 60 ms plus 500_000 ns, so at least 60_500_000 ns must pass.
            RealtimeThread.sleep(new RelativeTime(60, 500_000));
            long slept = System.nanoTime() - start;
            assertTrue(slept >= 60_500_000L, "slept " + slept + " ns");
        });
    }
}
