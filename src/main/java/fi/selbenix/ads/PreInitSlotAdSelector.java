/*
 * Implements ISlotAdSelector with no behaviour: calls change nothing, the nullable getters return
 * null, and most methods log a warning that no selector has been injected.
 */
package fi.selbenix.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.ads.interfaces.ISlotAdSelector;
import fi.selbenix.richiekit.Log;

class PreInitSlotAdSelector implements ISlotAdSelector {

	@Override
	public void release() {
	}

	@Override
	public void setState(@NonNull String state) {
		Log.warn("Slot ad selector has not been injected.");
	}

	@Override
	public void enableAd(@NonNull String identifier) {
		Log.warn("Slot ad selector has not been injected.");
	}

	@Nullable
	@Override
	public String getAdList() {
		Log.warn("Slot ad selector has not been injected.");
		return null;
	}

	@Nullable
	@Override
	public String getAd(@NonNull String slot) {
		// Unlike the other getters, returns null without logging a warning.
		return null;
	}

	@Override
	public void adDidDisplay(@NonNull String adIdentifier, @NonNull String slotName) {
		Log.warn("Slot ad selector has not been injected.");
	}

	@Override
	public void adDidNotDisplay(@NonNull String adIdentifier, @NonNull String slotName) {
		Log.warn("Slot ad selector has not been injected.");
	}

	@Nullable
	@Override
	public String getState() {
		Log.warn("Slot ad selector has not been injected.");
		return null;
	}
}
