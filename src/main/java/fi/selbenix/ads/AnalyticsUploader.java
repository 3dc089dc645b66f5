/*
 * Schedules and uploads analytics events. start builds the event store on the executor, moving the
 * legacy token and legacy events into it. Events logged before the store is ready are buffered in
 * lists and replayed on the main thread. A main-thread Handler flushes every minute: it asks the
 * store for a batch, POSTs it gzipped to the proxy URL, and the HTTP status then decides whether
 * to delete the batch, reset the store and token, or keep the events. pause stops the timer and
 * consolidates network events.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Process;

import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.interfaces.IUrlDownloadQueue;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONObject;

class AnalyticsUploader implements IAnalyticsLogger {

    private static final String EVENT_INFO_KEY = "eventinfo";
    private static final long UPLOAD_TIMER_INTERVAL = 60000L;
    private static final String EVENT_TIMESTAMP_KEY = "timestamp";


    private final String mApplicationIdentifier;
    private final IAnalyticsUserTokenDownloader mUserTokenDownloader;
    private final Executor mExecutor;
    private final String mAnalyticsProxyURL;
    private final IUrlDownloadQueue mUrlDownloadQueue;
    private final LegacyEventMigrator mLegacyEventMigrator;

    /**
     * Null until onPostExecute; the add methods buffer while it is null, and flushes require it.
     */
    private AnalyticsEventStore mEventStore;
    private Handler mUploadHandler;

    private List<Event> mPendingEvents;
    private List<Event> mPendingNetworkEvents;

    AnalyticsUploader(String applicationIdentifier,
                      IAnalyticsUserTokenDownloader analyticsUserTokenDownloader,
                      Executor executor,
                      String analyticsProxyURL,
                      IUrlDownloadQueue urlDownloadQueue,
                      LegacyEventMigrator legacyEventMigrator) {
        mApplicationIdentifier = applicationIdentifier;
        mUserTokenDownloader = analyticsUserTokenDownloader;
        mExecutor = executor;
        mAnalyticsProxyURL = analyticsProxyURL;
        mUrlDownloadQueue = urlDownloadQueue;
        mLegacyEventMigrator = legacyEventMigrator;
    }

    void start(final Context context) {
        new AsyncTask<Void, Void, AnalyticsEventStore>() {

            @Override
            protected AnalyticsEventStore doInBackground(Void... params) {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                // A legacy token, if present, is saved by the store's constructor before the
                // legacy copy is cleared.
                AnalyticsEventStore eventStore = new AnalyticsEventStore(context, mExecutor,
                                                                         mApplicationIdentifier,
                                                                         mUserTokenDownloader,
                                                                         mLegacyEventMigrator.getLegacyUserToken());

                mLegacyEventMigrator.clearLegacyUserToken();
                // Legacy events go straight into the database on this worker thread, because
                // addEventInBackground would assert the main thread.
                addLegacyEvents(eventStore);
                mLegacyEventMigrator.cleanUp();

                return eventStore;
            }

            @Override
            protected void onPostExecute(AnalyticsEventStore analyticsEventStore) {
                // Runs on the main thread; once the store is set, replaying the buffered events
                // sends them straight to the store in arrival order.
                mEventStore = analyticsEventStore;
                if (mPendingEvents != null && mPendingEvents.size() > 0) {
                    for (Event event : mPendingEvents) {
                        addAnalyticsEvent(event);
                    }
                }
                if (mPendingNetworkEvents != null && mPendingNetworkEvents.size() > 0) {
                    for (Event event : mPendingNetworkEvents) {
                        addNetworkingAnalyticsEvent(event);
                    }
                }
                mPendingEvents = null;
                mPendingNetworkEvents = null;

                // The timer starts only after the store exists, because flushEventQueue throws
                // without one.
                startHandler();
            }
        }.executeOnExecutor(mExecutor);
    }

    void invalidate() {
        // Before the store exists there is nothing stored to flush (see flushEventQueue).
        if (mEventStore != null) {
            flushEventQueue();
        }
        // The flush works asynchronously, so its batch is still delivered and sent after the timer
        // has been stopped.
        pause();
    }

    void resume() {
        startHandler();
    }

    void pause() {
        if (mUploadHandler != null) {
            // Drops the pending timer run; nulling the handler lets startHandler create a fresh
            // one on resume.
            mUploadHandler.removeCallbacksAndMessages(null);
            mUploadHandler = null;
        }
        if (mEventStore != null) {
            // Moves buffered network events into the upload table so later flushes include them.
            mEventStore.consolidateNetworkEventsInBackground();
        }
    }

    private void addLegacyEvents(AnalyticsEventStore eventStore) {
        Assertions.assertNotMainThread();
        List<Event> legacyEvents = mLegacyEventMigrator.getLegacyEvents();
        if (legacyEvents != null) {
            for (Event legacyEvent : legacyEvents) {
                eventStore.addEvent(legacyEvent);
            }
        }
    }

    /**
     * Once the store exists this must be called on the main thread, since addEventInBackground
     * asserts it.
     */
    @Override
    public void addAnalyticsEvent(Event event) {
        if (mEventStore == null) {
            if (mPendingEvents == null) {
                mPendingEvents = new ArrayList<>();
            }

            mPendingEvents.add(event);
        } else {
            mEventStore.addEventInBackground(event);
        }
    }

    @Override
    public void addNetworkingAnalyticsEvent(Event event) {
        if (mEventStore == null) {
            if (mPendingNetworkEvents == null) {
                mPendingNetworkEvents = new ArrayList<>();
            }

            mPendingNetworkEvents.add(event);
        } else {
            mEventStore.addNetworkEventInBackground(event);
        }
    }

    private void startHandler() {
        // The guard keeps a single timer running; resume while it is already running does nothing.
        if (mUploadHandler == null) {
            mUploadHandler = new Handler();
            mUploadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    flushEventQueue();
                    // The runnable reschedules itself, so flushes repeat every 60000 ms, the first
                    // one coming one interval after the start.
                    mUploadHandler.postDelayed(this, UPLOAD_TIMER_INTERVAL);
                }
            }, UPLOAD_TIMER_INTERVAL);
        }
    }

    private void flushEventQueue() {
        if (mEventStore == null) {
            throw new IllegalStateException("Event store does not exist");
        }
        mEventStore.getEvents(new AnalyticsEventStore.EventsResultListener() {
            @Override
            public void onResult(AnalyticsEventStore.EventsResult eventsResult) {
                // NO_EVENTS or a null payload comes back when there is no token, no stored event,
                // or a JSON error.
                if (eventsResult.highestEventNumber != AnalyticsEventStore.NO_EVENTS && eventsResult.events != null) {
                    sendEvents(eventsResult.events, eventsResult.highestEventNumber);
                } else {
                    Log.debug("No events to send.");
                }
            }
        });
    }

    private void sendEvents(JSONObject events, final long highestEventNumber) {
        final URLDownload eventSendRequest = mUrlDownloadQueue.getUrlDownloadFactory()
                                                              .downloadToMemory(URLDownload.getUrlFromString(mAnalyticsProxyURL));
        eventSendRequest.setRequestMethod(URLDownload.RequestMethod.POST);
        eventSendRequest.setContentType("application/json");
        // The JSON is encoded as UTF-8 and gzipped, and the matching Content-Encoding header is
        // set; responses get a 30000 ms read timeout.
        byte[] eventBytes = events.toString().getBytes(Charset.forName("UTF-8"));
        eventSendRequest.setBytesToUpload(Helpers.getGzippedBytes(eventBytes));
        eventSendRequest.setRequestHeader("Content-Encoding", "gzip");
        eventSendRequest.setReadTimeout(30000);

        eventSendRequest.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(URLDownload urlDownload, boolean cancelled, Exception e) {
                // Runs for every completion, including cancelled or failed ones, and only the HTTP
                // status code decides what happens next.
                onEventsSent(urlDownload.getHttpStatusCode(), highestEventNumber);
            }
        });
        mUrlDownloadQueue.queueDownload(eventSendRequest);
    }

    /**
     * Integer division by 100 groups status codes: 204 gives 2 and deletes the batch, 404 gives 4
     * and drops it, and 500 keeps the events for the next flush. Deleting uses highestEventNumber,
     * so events added after the batch was read are kept.
     */
    private void onEventsSent(int result, long highestEventNumber) {
        if (mEventStore == null) {
            throw new IllegalStateException("Event store does not exist.");
        }
        //2xx
        if ((result / 100) == 2) {
            Log.debug("Events sent successfully.");
            mEventStore.deleteEvents(highestEventNumber);
        }

        //401 Unauthorized
        else if (result == 401) {
            Log.warn("Unauthorized. Deleting all events and token.");
            mEventStore.clearEventStore(new AnalyticsEventStore.CompletionListener() {
                @Override
                public void onComplete() {
                    // The token is requested only after the database has been recreated, so the
                    // new token is saved into the fresh store.
                    mUserTokenDownloader.fetchUserToken();
                }
            });
        }
        //Client error, the events are dropped.
        else if ((result / 100) == 4) {
            Log.warn("Error sending data, status code: " + result);
            mEventStore.deleteEvents(highestEventNumber);
        }
        //Server side error.
        else {
            Log.warn("Server error sending data, status code: " + result);
        }
    } }
