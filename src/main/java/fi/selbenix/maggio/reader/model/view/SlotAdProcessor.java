package fi.selbenix.maggio.reader.model.view;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.SlotAdFlight;
import fi.selbenix.maggio.reader.model.SlotAdInfo;
import fi.selbenix.richiekit.Assertions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Places the issue's slot ads: it asks the ad manager for an ad for its slot in front of every
 * third spread from the third on, except after a page that allows no ads, and inserts the ads it
 * gets.
 */
public class SlotAdProcessor {

    public interface CompletionListener {
        void onComplete();
    }

    private static final int FIRST_POSITION = 2;
    private static final int INTERVAL = 3;

    /**
     * Calls the listener once, on the main thread, when every position has had its answer.
     */
    public static void processAdSlot(final AdManager adManager, final IssueViewModel issueViewModel, final CompletionListener listener) {
        Assertions.assertMainThread();

        final List<Integer> positions = new ArrayList<>();
        // Candidates are spreads 2, 5, 8 and so on. With 10 spreads they are 2, 5 and 8. A
        // candidate is dropped when the last page of the spread before it allows no ads after it.
        for (int index = FIRST_POSITION; index < issueViewModel.spreadCount(); index += INTERVAL) {
            PageViewModel previousPage = issueViewModel.getSpread(index - 1).getLastPage();
            if (!previousPage.getPage().isNoAdsAfter()) {
                positions.add(index);
            }
        }
        // With no positions, no slot listener is added and the listener is called at once.
        if (positions.isEmpty()) {
            listener.onComplete();
            return;
        }

        final List<SlotAdInfo> slotAdInfos = new ArrayList<>();
        final List<Integer> answered = new ArrayList<>();
        adManager.addSlotListener(new AdManager.SlotListener() {
            @Override
            public void onAdAvailable(SlotAdFlight slotAdFlight, String userInfo) {
                // Answers to other callers' page views carry other user info.
                Integer position = userInfo != null && userInfo.matches("\\d+") ? Integer.valueOf(userInfo) : null;
                // A null or unknown position is ignored. So is a second answer for the same
                // position, so each position counts once.
                if (!positions.contains(position) || answered.contains(position)) {
                    return;
                }
                answered.add(position);
                // A position with no ad still counts as answered, so completion is not held up by
                // it.
                if (slotAdFlight != null) {
                    slotAdInfos.add(new SlotAdInfo(position, slotAdFlight));
                }
                // The listener is removed before finishing, so later answers are not handled. If a
                // position never answers, completion never comes and the listener stays
                // registered.
                if (answered.size() == positions.size()) {
                    adManager.removeSlotListener(this);
                    Collections.sort(slotAdInfos, new Comparator<SlotAdInfo>() {
                        @Override
                        public int compare(SlotAdInfo a, SlotAdInfo b) {
                            // Ascending by spread index; the subtraction cannot overflow for
                            // non-negative indexes.
                            return a.getSpreadIndex() - b.getSpreadIndex();
                        }
                    });
                    issueViewModel.addSlotInfos(slotAdInfos);
                    listener.onComplete();
                }
            }

            @Override
            public void onAllAdsDownloaded() {
            }
        });
        // The slot listener is added before any request, so an answer delivered during
        // pageViewDidOccur is not missed. The position travels as its decimal string and is parsed
        // back in onAdAvailable.
        for (int position : positions) {
            adManager.pageViewDidOccur(issueViewModel.getAdSlotName(), String.valueOf(position));
        }
    }
}
