package crc.carsapp.modules.tellme;

import crc.eventreportskit.models.KnowledgeConeSector;

import org.jetbrains.annotations.NotNull;

/**
 * Told by TellMeSessionService each time a location fix moves the knowledge cone, so that the cone
 * can be drawn on the map.
 */
public interface TellMeKnowledgeConeListener {
    void knowledgeConeChanged(@NotNull KnowledgeConeSector knowledgeConeSector);
}
