/*
 * Tracks one speed-and-time condition for the knowledge cone. When a location update reports a
 * speed at or above the threshold, a one-shot timer is scheduled on a shared executor. When that
 * timer runs, the observer marks itself fired and notifies its listener on the thread that started
 * the timer. Angle, radius, threshold, duration and priority are read once from XML attributes. An
 * update with a nonzero speed below the threshold cancels a pending timer, and after firing,
 * updates are ignored.
 */
package crc.carsapp.modules.tellme.conditions;

import android.location.Location;
import android.os.Handler;
import android.util.AttributeSet;

import crc.apikit.CrcLogger;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Observes current user location. Maintains state around speed condition,
 * including starting the timer whenever the speed condition is met
 */
public class KnowledgeConeConditionObserver {

    private static final String LOG_TAG = "KnowledgeConeConditionObserver";

    private int m_angle;
    private int m_radius;
    private int m_priority;

    private float m_speedThreshold;

    private int m_timerDuration;
    @Nullable
    private ScheduledFuture m_timerFuture;

    @NotNull
    private final ScheduledThreadPoolExecutor m_executor;

    private boolean m_fired;

    @Nullable
    private KnowledgeConeConditionObserverListener m_listener;

    KnowledgeConeConditionObserver(@NotNull AttributeSet attrs,
                                   @NotNull ScheduledThreadPoolExecutor executor,
                                   @Nullable KnowledgeConeConditionObserverListener listener) {

        m_executor = executor;
        m_listener = listener;

        // Attributes are matched by name; unknown names are skipped and missing ones keep 0, so a
        // missing speedThreshold lets any speed, including 0, start the timer.
        for (int i = 0; i < attrs.getAttributeCount(); ++i) {
            String attrName = attrs.getAttributeName(i);

            if ("angle".equals(attrName)) {
                m_angle = attrs.getAttributeIntValue(i, 0);
            } else if ("radius".equals(attrName)) {
                m_radius = attrs.getAttributeIntValue(i, 0);
            } else if ("speedThreshold".equals(attrName)) {
                m_speedThreshold = attrs.getAttributeFloatValue(i, 0F);
            } else if ("timerDuration".equals(attrName)) {
                m_timerDuration = attrs.getAttributeIntValue(i, 0);
            } else if ("priority".equals(attrName)) {
                m_priority = attrs.getAttributeIntValue(i, 0);
            }
        }
    }

    public void setListener(@Nullable KnowledgeConeConditionObserverListener listener) {
        m_listener = listener;
    }

    public int getAngle() {
        return m_angle;
    }

    public int getRadius() {
        return m_radius;
    }

    public int getPriority() {
        return m_priority;
    }

    public void updateWithLocation(@NotNull Location location) {

        if (m_fired) {
            // an observer fires only once
            return;
        }

        float currentSpeed = location.getSpeed();

        // A cancelled or completed future counts as not running, so a new timer can be scheduled
        // after a cancel.
        boolean isTimerRunning = m_timerFuture != null && !m_timerFuture.isCancelled() && !m_timerFuture.isDone();

        if (!isTimerRunning && currentSpeed >= m_speedThreshold) {
            CrcLogger.LOG_INFO(LOG_TAG, "Our current speed (" + currentSpeed +
                    ") meets or exceeds (" + m_speedThreshold +
                    "). Starting observer with priority " + m_priority);

            startTimer();
        } else if (isTimerRunning && currentSpeed < m_speedThreshold && currentSpeed > 0.0f) {
            CrcLogger.LOG_INFO(LOG_TAG, "Our current speed (" + currentSpeed +
                    ") dropped below (" + m_speedThreshold +
                    "). Stopping observer with priority " + m_priority);

            stopTimer();
        }
    }

    @Override
    public String toString() {
        return getClass().getName() +
                " angle:" + m_angle +
                " radius:" + m_radius +
                " speedThreshold:" + m_speedThreshold +
                " timerDuration:" + m_timerDuration +
                " priority:" + m_priority +
                " fired:" + m_fired;
    }

    private void startTimer() {
        // Handler() binds to the Looper of the calling thread, so updateWithLocation must run on a
        // thread with a Looper, and the listener callback comes back on that thread rather than on
        // the executor.
        final Handler handler = new Handler();

        try {
            // The duration is in seconds: a timerDuration of 30 schedules the task 30000 ms ahead,
            // and 0 schedules it right away.
            m_timerFuture = m_executor.schedule(new Runnable() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // This is set on the handler's thread, so later updateWithLocation
                            // calls made on that thread return early.
                            m_fired = true;

                            if (m_listener != null) {
                                m_listener.onKnowledgeConeObserverConditionsTriggered(KnowledgeConeConditionObserver.this);
                            }
                        }
                    });
                }
            }, m_timerDuration * 1000, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            // A rejected schedule, such as on a shut-down executor, leaves the previous future in
            // place, so no new countdown runs.
            CrcLogger.LOG_ERROR(LOG_TAG, "Unable to start time for Knowledge Cone Observer. Reason is " + e.toString());
        }
    }

    private void stopTimer() {
        if (m_timerFuture != null) {
            // cancel(true) also interrupts the task if it is already running on the executor.
            m_timerFuture.cancel(true);
        }
    }
}
