package fi.selbenix.maggio.library.ui.view;

import java.util.ArrayList;
import java.util.List;

/**
 * The action buttons of a latest-issue card.
 */
public class LatestIssueButtonsViewModel {
    /**
     * An empty list means the card shows no button.
     */
    public final List<LatestIssueButtonViewModel> buttons = new ArrayList<>();
}
