/*
 * A named site entry with id, label, enabled flag, state and two patterns. A ConnectionGroup from
 * the factory exists only while the main pattern is set. serialize writes the seven fields behind
 * a separator character that none of them contains, and the string constructor reads them back.
 * update reports whether anything changed, and when the pattern changes it removes this site from
 * the old listener before asking the factory for a new one.
 */
package com.opera.max.web;

import com.opera.max.util.StringUtils;

import java.util.List;

public final class WebSite {

	private static final boolean assertionsOff = !EmptyWebHolder.class.desiredAssertionStatus();
	private final int id;
	private final String name;
	private String label;
	private boolean enabled;
	private int state;
	private String pattern;
	private String altPattern;
	/**
	 * Non-null exactly when pattern is non-null.
	 */
	private ConnectionGroup listener;

	public WebSite(int id, String name, String label, boolean enabled, int state,
			String pattern, String altPattern, ConnectionFactory factory) {
		if (!assertionsOff && StringUtils.isEmpty(name)) {
			throw new AssertionError();
		}
		this.id = id;
		this.name = name;
		this.label = StringUtils.emptyToNull(label);
		this.enabled = enabled;
		this.state = state;
		this.pattern = StringUtils.emptyToNull(pattern);
		// The alternate pattern is kept only with a main pattern; otherwise it stays null.
		if (this.pattern != null) {
			this.altPattern = StringUtils.emptyToNull(altPattern);
			this.listener = factory.create(this);
		}
	}

	public WebSite(String source, ConnectionFactory factory) {
		// The first character is the separator, and the rest must split into exactly seven fields.
		if (source == null || source.length() <= 12) {
			throw new IllegalArgumentException();
		}
		char ch = source.charAt(0);
		List fields = StringUtils.split(source.substring(1), ch, true);
		if (!assertionsOff && fields.size() != 7) {
			throw new AssertionError();
		}
		if (fields.size() != 7) {
			throw new IllegalArgumentException();
		}
		try {
			id = Integer.parseInt((String) fields.get(0));
			name = (String) fields.get(1);
			if (name.isEmpty()) {
				throw new IllegalArgumentException();
			}
			label = StringUtils.emptyToNull((String) fields.get(2));
			// Any text other than "true", ignoring case, reads as false.
			enabled = Boolean.parseBoolean((String) fields.get(3));
			state = Integer.parseInt((String) fields.get(4));
			pattern = StringUtils.emptyToNull((String) fields.get(5));
			altPattern = StringUtils.emptyToNull((String) fields.get(6));
		} catch (NumberFormatException e) {
			// A bad id or state number surfaces as IllegalArgumentException, like the other format
			// errors.
			throw new IllegalArgumentException();
		}

		if (pattern != null) {
			listener = factory.create(this);
		}
	}

	public final String serialize() {
		String serialized = String.valueOf(id);
		serialized += name;
		serialized += StringUtils.nullToEmpty(label);
		serialized += String.valueOf(enabled);
		serialized += String.valueOf(state);
		serialized += StringUtils.nullToEmpty(pattern);
		serialized += StringUtils.nullToEmpty(altPattern);

		// pick a separator character that does not occur in any field
		char free = '\001';
		// Searches upward from char 1 for the first character absent from every field, so no field
		// can be split by mistake.
		for (; free <= '\uFFFF' && serialized.indexOf(free) >= 0; free++);

		String sep = String.valueOf(free);
		// The separator leads and closes the string; for example, id 5, name "a", no label,
		// disabled, state 0 and no patterns become sep 5 sep a sep sep false sep 0 sep sep sep.
		return sep + String.valueOf(id) + sep + name + sep
				+ StringUtils.nullToEmpty(label) + sep + String.valueOf(enabled) + sep
				+ String.valueOf(state) + sep + StringUtils.nullToEmpty(pattern) + sep
				+ StringUtils.nullToEmpty(altPattern) + sep;
	}

	public final boolean update(String newLabel, boolean newEnabled, int newState, String newPattern,
			String newAltPattern, ConnectionFactory factory) {
		newLabel = StringUtils.emptyToNull(newLabel);
		newPattern = StringUtils.emptyToNull(newPattern);
		// Without a main pattern the alternate one is dropped as well.
		if (newPattern == null) {
			newAltPattern = null;
		} else {
			newAltPattern = StringUtils.emptyToNull(newAltPattern);
		}

		boolean result = false;
		if (!StringUtils.areEqual(label, newLabel)) {
			label = newLabel;
			result = true;
		}
		if (enabled != newEnabled) {
			enabled = newEnabled;
			result = true;
		}
		if (state != newState) {
			state = newState;
			result = true;
		}
		if (!StringUtils.areEqual(pattern, newPattern)) {
			// The old listener must drop this site before being replaced; a null new pattern
			// leaves no listener.
			if (pattern != null) {
				listener.removeEntry(this);
				listener = null;
			}
			pattern = newPattern;
			if (newPattern != null) {
				listener = factory.create(this);
			}
			result = true;
		}
		if (!StringUtils.areEqual(altPattern, newAltPattern)) {
			altPattern = newAltPattern;
			result = true;
		}
		return result;
	}

	public final int getId() {
		return id;
	}

	public final String getName() {
		return name;
	}

	public final String getLabel() {
		// Falls back to the name when no label is set.
		return !StringUtils.isEmpty(label) ? label : name;
	}

	public final boolean isEnabled() {
		return enabled;
	}

	public final int getState() {
		return state;
	}

	public final String getPattern() {
		return pattern;
	}

	public final String getAltPattern() {
		return altPattern;
	}

	/**
	 * Any non-zero state counts as active; deactivate sets it to zero.
	 */
	public final boolean isActive() {
		return state != 0;
	}

	public final void deactivate() {
		state = 0;
	}
	
}
