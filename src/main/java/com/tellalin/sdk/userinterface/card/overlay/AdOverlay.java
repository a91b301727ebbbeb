package com.tellalin.sdk.userinterface.card.overlay;

/**
 * Marker for the object a card hands to its web view as the "Android" JavaScript interface.
 */
public interface AdOverlay {
}
