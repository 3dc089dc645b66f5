package fi.selbenix.maggio.reader.model;

import fi.selbenix.ads.SlotAdFlight;

/**
 * A slot ad placed in front of the spread at the given index.
 */
public class SlotAdInfo {
    private final int mSpreadIndex;
    private final SlotAdFlight mSlotAdFlight;

    /**
     * The index isn't checked against the issue's spreads. Neither field changes after
     * construction.
     */
    public SlotAdInfo(int spreadIndex, SlotAdFlight slotAdFlight) {
        mSpreadIndex = spreadIndex;
        mSlotAdFlight = slotAdFlight;
    }

    public int getSpreadIndex() {
        return mSpreadIndex;
    }

    public SlotAdFlight getSlotAdFlight() {
        return mSlotAdFlight;
    }
}
