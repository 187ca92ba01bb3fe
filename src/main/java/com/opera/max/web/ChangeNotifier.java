/*
 * An Observable whose notifyChange sets the changed flag before notifying, without which
 * Observable would notify nobody.
 */
package com.opera.max.web;

import java.util.Observable;

final class ChangeNotifier extends Observable {
    public final void notifyChange() {
        super.setChanged();
        super.notifyObservers();
    }

    ChangeNotifier() {
    }
}
