package crc.carsapp.modules.tellme.conditions;

import org.jetbrains.annotations.NotNull;

/**
 * Told when an observer's speed condition has held for its whole timer duration. The call comes on
 * the Looper thread that started the timer.
 */
public interface KnowledgeConeConditionObserverListener {
    void onKnowledgeConeObserverConditionsTriggered(@NotNull KnowledgeConeConditionObserver observer);
}
