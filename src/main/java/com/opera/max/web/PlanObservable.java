/*
 * An Observable whose notifyChanged calls setChanged first, since
 * java.util.Observable.notifyObservers does nothing unless the object is marked changed.
 */
package com.opera.max.web;

import java.util.Observable;

final class PlanObservable extends Observable {
	private PlanObservable() {
	}

	PlanObservable(byte unused) {
		this();
	}

	public final void notifyChanged(Object data) {
		setChanged();
		notifyObservers(data);
	}
}
