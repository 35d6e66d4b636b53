/*
 * Watches ad views until they have been visible enough for long enough, then fires each ad's
 * impression URLs once and tells its controller. track adds a ViewImpression to a shared buffer
 * and starts a one-thread scheduler that runs trackingRunnable every impressionInterval
 * milliseconds. Each pass checks every buffered entry and records a ready model in the static
 * trackedModels list, so a model fires once until clear is called. Each pass hands tracking tasks
 * to a three-thread pool and drops ready or expired entries. When the buffer empties the scheduler
 * stops, and the next track call restarts it.
 */
package com.belbelix.androidsdk;

import android.text.TextUtils;
import android.view.View;

import com.belbelix.androidsdk.logging.BelbelixLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

class ImpressionManager {

    // Fires impressions for buffered views that became visible long enough and drops expired entries
    protected final Runnable trackingRunnable = new Runnable() {
        @Override
        public void run() {
            // The whole pass holds the buffer's own lock, which synchronizedList needs for
            // iteration and which also makes track's add and remove calls wait until the pass
            // ends.
            synchronized (trackingBuffer) {
                Iterator<ViewImpression> iterator = trackingBuffer.iterator();

                while (iterator.hasNext()) {
                    ViewImpression viewImpression = iterator.next();
                    boolean bRemove = false;

                    // isImpressionReady has side effects: it starts the visibility timer when the
                    // view first qualifies and resets it when the view stops qualifying, so it
                    // must run on every pass.
                    if (viewImpression.isImpressionReady()) {
                        final BaseModel baseModel = viewImpression.getModel();
                        // A ready entry leaves the buffer even if its model is null or was already
                        // tracked.
                        bRemove = true;
                        if (baseModel != null) {

                            boolean bNew;
                            // The check and the add share one lock, so two passes, even from
                            // different managers sharing the static list, cannot both fire the
                            // same model.
                            synchronized (trackedModels) {
                                bNew = !trackedModels.contains(baseModel);
                                if (bNew) {
                                    trackedModels.add(baseModel);
                                }
                            }
                            if (bNew) {

                                if ((baseModel.getImpressionUrls() != null) && (baseModel.getImpressionUrls().size() > 0)) {
                                    // The tracking task runs on the fixed pool rather than the
                                    // scheduler thread, so it does not hold up the rest of this
                                    // pass or the next.
                                    executor.execute(new TrackingTask(viewImpression.model.getImpressionUrls(), baseModel.getProvider(), "impression"));
                                } else {
                                    // A missing URL list is only reported as an error for models
                                    // without a VAST tag.
                                    if (!baseModel.hasVastTag()) {
                                        BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Impression Urls Not Found ");
                                    }
                                }
                                try {
                                    // The controller is held weakly and may be gone. Errors are
                                    // caught because an exception escaping run would cancel every
                                    // later scheduled run.
                                    BaseController baseController = viewImpression.getController();
                                    if (baseController != null) {
                                        baseController.registerImpression(viewImpression.getView(), baseModel);
                                    }
                                } catch (Exception exception) {
                                    BelbelixLogger.logToLogcat(BelbelixLogger.Levels.WARN,
                                            "Cannot inform Controller for Impression ", exception);
                                }

                            }
                        } else {
                            BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Could not track impression for null baseModel");
                        }
                    }
                    // An entry whose view never qualifies still leaves the buffer once the
                    // expiration timeout has passed since it was created.
                    if (viewImpression.isExpired()) {
                        bRemove = true;
                    }

                    if (bRemove) {
                        iterator.remove();
                    }
                }

                // With nothing left to watch, polling stops until track calls start again.
                if (trackingBuffer.isEmpty()) {
                    scheduler.stop();
                }
            }
        }
    };


    /**
     * Static, so a model fired through any instance counts as tracked for all instances, and clear
     * on any instance resets it for all.
     */
    static List<BaseModel> trackedModels = Collections.synchronizedList(new ArrayList<BaseModel>());
    List<ViewImpression> trackingBuffer = Collections.synchronizedList(new ArrayList<ViewImpression>());
    /**
     * Delay in milliseconds between the end of one pass and the start of the next.
     */
    private static final Integer impressionInterval = DynamicConfiguration.getIntegerOrDefault("general", DynamicConfiguration.Settings.impressionManagerInterval);
    TrackingScheduler scheduler = new ExecutorTrackingScheduler();
    ExecutorService executor = Executors.newFixedThreadPool(3);

    public ImpressionManager() {
    }

    interface TrackingScheduler {
        void start();

        void stop();
    }

    /**
     * Runs trackingRunnable on a single scheduled thread; the running flag makes repeated start or
     * stop calls do nothing, so only one periodic task exists at a time.
     */
    class ExecutorTrackingScheduler implements TrackingScheduler {
        ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
        AtomicBoolean running = new AtomicBoolean(false);

        ScheduledFuture<?> future = null;


        @Override
        public void start() {
            // Only the caller that wins compareAndSet schedules the task. A delay of 0 makes the
            // first pass run at once.
            if ((!running.get()) && (running.compareAndSet(false, true))) {
                try {
                    future = executor.scheduleWithFixedDelay(trackingRunnable, 0, impressionInterval, TimeUnit.MILLISECONDS);
                } catch (Exception exception) {
                    BelbelixLogger.logToLogcat(BelbelixLogger.Levels.ERROR,
                            "Could not start Impression Service",
                            exception);
                }
            }
        }

        @Override
        public void stop() {
            if ((running.get()) && (running.compareAndSet(true, false))) {
                if (future != null) {
                    // Passing true may interrupt a pass that is in progress.
                    future.cancel(true);
                }
            }
        }
    }


    /**
     * Does nothing if the model or view is null, the model has no valid content, or the model has
     * already fired.
     */
    public void track(BaseController controller, BaseModel model, View mainView, ViewabilityConfig config) throws Exception {
        if ((model != null) && (mainView != null)) {
            if ((model.hasValidContent()) && (!trackedModels.contains(model))) {

                // Entries already buffered for the same ad or the same view get replaced
                ViewImpression similarModel = null;
                ViewImpression similarView = null;

                synchronized (trackingBuffer) {
                    for (ViewImpression trackingItem : trackingBuffer) {
                        if (TextUtils.equals(trackingItem.model.getId(), model.getId())) {
                            similarModel = trackingItem;
                        }
                        if (trackingItem.getView() == mainView) {
                            similarView = trackingItem;
                        }
                    }
                }

                // If no entry matches, a new one is added. If one entry matches both the ad id and
                // the view, nothing changes and its visibility timer keeps running. Otherwise
                // every match is replaced by a fresh entry, so a view reused for another ad drops
                // the old ad's entry.
                if ((similarModel == null) && (similarView == null)) {
                    trackingBuffer.add(new ViewImpression(controller, model, mainView, config));
                } else if (similarModel != similarView) {
                    trackingBuffer.remove(similarModel);
                    trackingBuffer.remove(similarView);
                    trackingBuffer.add(new ViewImpression(controller, model, mainView, config));
                }

                // Called even when nothing was added, so an existing entry keeps being polled.
                scheduler.start();
                BelbelixLogger.log(BelbelixLogger.Levels.INFO, "Added Native Ad in Impression Manager queue");
            }
        }
    }

    boolean isTracked(BaseModel model) {
        return (trackedModels.contains(model));
    }

    /**
     * Each step has its own try so that a failure in one does not skip the others. Clearing the
     * static list lets every instance fire previously tracked models again.
     */
    void clear() {
        try {
            if (scheduler != null) {
                scheduler.stop();
            }
        } catch (Exception e) {
            BelbelixLogger.logToLogcat(BelbelixLogger.Levels.ERROR, "ImpressionManager, clear scheduleExecutor", e);
        }

        try {
            if (trackedModels != null) {
                trackedModels.clear();
            }
        } catch (Exception e) {
            BelbelixLogger.logToLogcat(BelbelixLogger.Levels.ERROR, "ImpressionManager, clear trackedModels", e);
        }

        try {
            if (trackingBuffer != null) {
                trackingBuffer.clear();
            }
        } catch (Exception e) {
            BelbelixLogger.logToLogcat(BelbelixLogger.Levels.ERROR, "ImpressionManager, clear trackingBuffer", e);
        }
    }
}
