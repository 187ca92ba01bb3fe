package com.opera.max.ui.v2;

/**
 * The page MigrationActivity shows; the order matches the flipper children and travels as the
 * ordinal.
 */
enum MigrationScreen {
    /**
     * Reordering these entries changes which flipper child each state shows.
     */
    PROGRESS,
    FINISHED,
    FAILED
}
