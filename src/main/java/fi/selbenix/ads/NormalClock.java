/*
 * Supplies the system wall-clock time in milliseconds since the Unix epoch.
 */
package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.Clock;

/**
 * The system clock.
 */
class NormalClock implements Clock {

    @Override
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
