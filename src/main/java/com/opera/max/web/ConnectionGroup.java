/*
 * Groups WebSite entries that share one pattern under an integer id, keyed by site id in a
 * SparseArray. A group is built either from a first site, or from an "id;key" string like the one
 * toKeyString() produces; a group built from a string starts with no entries. The label, priority
 * and enabled checks are all derived from the entries present at the time of the call.
 */
package com.opera.max.web;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public final class ConnectionGroup {

	private static final boolean assertionsDisabled;
	private final SparseArray entries;
	private final int id;
	private final String key;

	public ConnectionGroup(int id2, WebSite webSite) {
		this.entries = new SparseArray();

		if (!assertionsDisabled && (webSite == null || webSite.getPattern() == null)) {
			throw new AssertionError();
		} else {
			this.id = id2;
			this.key = webSite.getPattern();
			this.entries.append(webSite.getId(), webSite);
		}
	}
	
	public ConnectionGroup(String value) {
		this.entries = new SparseArray();

		if (value == null) {
			throw new IllegalArgumentException();
		} else {
			// 59 is the character code of ';', the separator toKeyString() writes. It must be
			// neither first nor last, so "x;" and ";y" are rejected. Only the first separator
			// splits, so "12;a;b" gives id 12 and key "a;b".
			int semicolonAt = value.indexOf(59);

			if (semicolonAt <= 0 || semicolonAt == value.length() - 1) {
				throw new IllegalArgumentException();
			} else {
				this.key = value.substring(semicolonAt + 1);

				try {
					// A non-numeric id prefix, such as in "ab;news", is reported as the same
					// IllegalArgumentException as a malformed layout.
					this.id = Integer.parseInt(value.substring(0, semicolonAt));
				} catch (NumberFormatException exception) {
					throw new IllegalArgumentException();
				}

			}
		}
	}

	public final String toKeyString() {
		return String.valueOf(this.id) + ";" + this.key;
	}

	public final void addEntry(WebSite webSite) {
		// With assertions on, adding a site whose id is already present, or whose pattern is null
		// or differs from the key, fails.
		if (!assertionsDisabled && (this.entries.get(webSite.getId()) != null || webSite.getPattern() == null
				|| !webSite.getPattern().equals(this.key))) {
			throw new AssertionError();
		} else {
			this.entries.put(webSite.getId(), webSite);
		}
	}

	public final int getId() {
		return this.id;
	}

	public final void removeEntry(WebSite webSite) {
		this.entries.remove(webSite.getId());
	}

	public final String getKey() {
		return this.key;
	}

	/**
	 * Scans in SparseArray order, which is ascending site id. It returns the alternate pattern of
	 * the first active entry that has one, then that of the first inactive entry that has one. It
	 * falls back to the key when no entry has an alternate pattern or the group is empty.
	 */
	public final String getLabel() {
		int i;

		if (this.entries.size() != 0) {
			for (i = 0; i < this.entries.size(); ++i) {
				WebSite webSite = (WebSite)this.entries.valueAt(i);
				if (webSite.isActive() && webSite.getAltPattern() != null) {
					return webSite.getAltPattern();
				}
			}

			for (i = 0; i < this.entries.size(); ++i) {
				WebSite webSite1 = (WebSite)this.entries.valueAt(i);
				if (!webSite1.isActive() && webSite1.getAltPattern() != null) {
					return webSite1.getAltPattern();
				}
			}
		}

		return this.key;
	}

	/**
	 * Returns the state of the first entry, by ascending id, whose state is non-zero. When every
	 * state is zero the loop ends on a zero value, and with no entries i stays 0, so both cases
	 * return 0.
	 */
	public final int getPriority() {
		int i = 0;

		int priority;
		for (priority = 0; priority < this.entries.size(); ++priority) {
			i = ((WebSite)this.entries.valueAt(priority)).getState();
			if (i != 0) {
				break;
			}
		}

		return i;
	}

	/**
	 * True only when the group has at least one entry and every entry is enabled. With no entries
	 * the loop is skipped, i becomes 1, and the final AND turns b false.
	 */
	public final boolean areAllEnabled() {
		boolean b = false;

		int i;
		for (i = 0; i < this.entries.size(); ++i) {
			if (!((WebSite)this.entries.valueAt(i)).isEnabled()) {
				return b;
			}
		}

		b = true;
		if (this.entries.size() == 0) {
			i = 1;
		} else {
			i = 0;
		}

		b &= !(i != 0);
		return b;
	}

	/**
	 * Returns a new list built on each call, so changing it does not alter the group's entries.
	 */
	public final List getEntries() {
		ArrayList list = new ArrayList();

		for (int i = 0; i < this.entries.size(); ++i) {
			list.add(this.entries.valueAt(i));
		}

		return list;
	}

	static {
		assertionsDisabled = !EmptyWebHolder.class.desiredAssertionStatus();
	}
}
