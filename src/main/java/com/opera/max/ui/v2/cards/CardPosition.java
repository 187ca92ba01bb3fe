/*
 * Mutable holder for the page index a summary card is showing.
 */
package com.opera.max.ui.v2.cards;

public final class CardPosition {
    int index;
}
