package com.opera.max.util;

/**
 * Marks a timed progress display; MigrationActivity redraws a finished migration on resume only
 * while it holds none. Nothing sets one yet, so it has no members.
 */
public final class ProgressTimer {
}
