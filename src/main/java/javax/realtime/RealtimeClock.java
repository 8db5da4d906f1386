package javax.realtime;

import java.time.Instant;

/**
 * The realtime clock: wall-clock time since 1970-01-01 UTC, the epoch that AbsoluteTime(Date)
 * uses. Only Clock creates it. Its construction must make no time object, because
 * HighResolutionTime's static initializer reaches Clock.getRealtimeClock() through RelativeTime.
 */
final class RealtimeClock extends Clock {

    RealtimeClock() {
    }

    public AbsoluteTime getTime() {
	return getTime(null);
    }

    /**
     * dest (new if null) is set to now on this clock and returned.
     */
    public AbsoluteTime getTime(AbsoluteTime dest) {
	if (dest == null)
	    dest = new AbsoluteTime();

	Instant now = Instant.now();
	int nano = now.getNano();
	dest.set(now.getEpochSecond() * 1000L + nano / 1000000, nano % 1000000, this);
	return dest;
    }

    /**
     * Instant.now() counts in nanoseconds.
     */
    public RelativeTime getResolution() {
	return new RelativeTime(0L, 1, this);
    }

    /**
     * The resolution is that of the system clock and cannot be changed, so the value is ignored.
     */
    public void setResolution(RelativeTime resolution) {
    }

    /**
     * The epoch is 1970-01-01 UTC itself, so the offset is zero.
     */
    public RelativeTime getEpochOffset() {
	return new RelativeTime(0L, 0, this);
    }

    public String toString() {
	return "RealtimeClock";
    }
}
