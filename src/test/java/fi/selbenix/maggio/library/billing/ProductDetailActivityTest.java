/*
 * Exercises the store page of a paid issue: setUp starts the Host, opens the library, taps the
 * December issue's row and builds ProductDetailActivity from the intent the library started for a
 * result. Tests read the purchase buttons, run a purchase through PlayBilling and feed its answer
 * back with callOnActivityResult, then hand the store's result to the library to see the reader
 * open. Sign-in and restore are checked by the intent they start and the toast they show.
 * mLibrary, mStoreRequest and mStore are kept so each test can route results between the two
 * activities.
 */
package fi.selbenix.maggio.library.billing;

import static fi.selbenix.testing.Screen.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import fi.selbenix.maggio.library.LibraryApplication;
import fi.selbenix.maggio.library.billing.viewmodel.ProductDetailManager;
import fi.selbenix.maggio.library.login.ui.LoginActivity;
import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.maggio.reader.IssueReadingActivity;
import fi.selbenix.testing.AppProcess;
import fi.selbenix.testing.Host;
import fi.selbenix.testing.MainLooper;
import fi.selbenix.testing.SampleIssues;
import fi.selbenix.testing.Screen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubserver.PlayBilling;

@RunWith(RobolectricTestRunner.class)
@Config(application = LibraryApplication.class)
public class ProductDetailActivityTest {

    /**
     * Title text of the paid issue; setUp waits for it and clicks the view that holds it.
     */
    private static final String ISSUE = "Demo Monthly December 2026";

    private LibraryActivity mLibrary;
    private ShadowActivity.IntentForResult mStoreRequest;
    private ProductDetailActivity mStore;

    /**
     * Taps a paid issue, signed out, and opens the store page that the library asks for.
     */
    @Before
    public void openTheStoreOfAPaidIssue() throws Exception {
        Host.start();
        mLibrary = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        // Issues load in the background, so the looper runs until the row is drawn.
        MainLooper.runUntil(() -> findText(mLibrary.getWindow().getDecorView(), ISSUE) != null);

        ((View) findText(mLibrary.getWindow().getDecorView(), ISSUE).getParent()).performClick();
        MainLooper.runUntil(() -> Shadows.shadowOf(mLibrary).peekNextStartedActivityForResult() != null);
        mStoreRequest = Shadows.shadowOf(mLibrary).getNextStartedActivityForResult();
        // The store must be started for a result; this request intent builds the store and later
        // carries the store's result back to the library.
        assertEquals(ProductDetailActivity.class.getName(), mStoreRequest.intent.getComponent().getClassName());
        mStore = Robolectric.buildActivity(ProductDetailActivity.class, mStoreRequest.intent).setup().get();
        // Restore purchases shows once the store screen has loaded, which is where every test
        // starts.
        MainLooper.runUntil(() -> findText(window(), "Restore purchases") != null);
    }

    @After
    public void endApp() throws Exception {
        AppProcess.end();
    }

    @Test
    public void showsAPurchaseButtonForEachProductWithItsPrice() {
        assertNotNull(findText(window(), "Buy Demo Monthly December 2026 for €2.99"));
        assertNotNull(findText(window(), "Buy all Demo Monthly issues for €19.99"));
        assertNotNull(findText(window(), "Subscribe to Demo Monthly for €4.99 a month"));
    }

    @Test
    public void aPurchaseThatNobodyPaidCompletesNothing() throws Exception {
        PlayBilling.PurchaseResult result = buy();

        // Nothing was marked bought, so the purchase screen answers canceled: the store stays open
        // and the issue still has no key.
        assertEquals(Activity.RESULT_CANCELED, result.resultCode);
        assertFalse(mStore.isFinishing());
        assertNull(SampleIssues.rowValue("demo-monthly-2026-12", LibraryContract.RemoteIssues.ENCRYPTION_KEY));
    }

    @Test
    public void aPaidPurchaseSyncsItsReceiptAndOpensTheIssue() throws Exception {
        // Marking the issue bought first makes the purchase screen answer OK.
        Host.playBilling().markBought("demo-monthly-2026-12");
        PlayBilling.PurchaseResult result = buy();
        assertEquals(Activity.RESULT_OK, result.resultCode);
        ShadowActivity store = Shadows.shadowOf(mStore);
        // The store sets OK as its own result for the library.
        assertEquals(Activity.RESULT_OK, store.getResultCode());

        // The store's purchase screen was the last activity started.
        Shadows.shadowOf(mLibrary).clearNextStartedActivities();
        // Delivers the store's result to the library as if the store had finished; the library
        // shows a toast and then starts the reader.
        Shadows.shadowOf(mLibrary).receiveResult(mStoreRequest.intent, store.getResultCode(), store.getResultIntent());
        assertEquals("Purchase successful", ShadowToast.getTextOfLatestToast());
        // Runs until the library records a new activity start, which must be the reader.
        MainLooper.runUntil(() -> Shadows.shadowOf(mLibrary).peekNextStartedActivity() != null);

        Intent reader = Shadows.shadowOf(mLibrary).getNextStartedActivity();
        assertEquals(IssueReadingActivity.class.getName(), reader.getComponent().getClassName());
        assertNotNull(SampleIssues.rowValue("demo-monthly-2026-12", LibraryContract.RemoteIssues.ENCRYPTION_KEY));
    }

    @Test
    public void signingInFromTheStoreAsksForSignInForTheIssue() {
        Screen.click(window(), "Sign in");

        ShadowActivity.IntentForResult signIn = Shadows.shadowOf(mStore).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), signIn.intent.getComponent().getClassName());
        // The sign-in request carries the issue's remote issue URI as its data.
        assertEquals(LibraryContract.RemoteIssues.buildRemoteIssueUri("demo-monthly-2026-12"), signIn.intent.getData());
    }

    @Test
    public void restoringWithNothingOwnedSaysSo() throws Exception {
        Screen.click(window(), "Restore purchases");
        // Restoring answers in the background; with nothing marked bought the toast reports no
        // purchases.
        MainLooper.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("No purchases to restore", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Taps the issue's buy button and answers the store's purchase screen as the billing stand-in
     * does.
     */
    private PlayBilling.PurchaseResult buy() throws Exception {
        ShadowActivity store = Shadows.shadowOf(mStore);
        Screen.click(window(), "Buy Demo Monthly December 2026 for €2.99");
        // Waits until the store has launched the purchase screen through an intent sender; only
        // then can PlayBilling answer it.
        MainLooper.runUntil(() -> store.getLastIntentSenderRequest() != null);
        PlayBilling.PurchaseResult result = Host.playBilling().finishPurchaseScreen();
        // Returns the answer under the purchase request code, as the store's own launch would get
        // it.
        store.callOnActivityResult(ProductDetailManager.REQUEST_CODE_PURCHASE, result.resultCode, result.data);
        // Lets the store finish handling the result before the test checks.
        MainLooper.idle();
        return result;
    }

    private View window() {
        return mStore.getWindow().getDecorView();
    }
}
