package fi.selbenix.ads.interfaces;

/**
 * The time source.
 */
public interface Clock {
    /**
     * Milliseconds since the epoch. NormalClock reads the system clock.
     */
    long currentTimeMillis();
}
