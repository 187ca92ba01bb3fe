/*
 * One traffic measurement for a uid, tagged with carrier, roaming, background status and a flag
 * mask whose low two bits are tested. matchesState checks the record against a NetworkState.
 * sameRecord tells whether two records share every tag, ignoring the byte counts.
 */
package com.opera.max.web;

public final class TrafficRecord extends TrafficSample {
	protected final CarrierType carrier;
	protected final RoamingState roaming;
	protected final boolean background;
	private final int flags;

	public TrafficRecord(int uid, CarrierType carrier, RoamingState roaming,
		boolean background, int mask, long rx, long tx, long overhead) {

		super(uid, rx, tx, overhead);
		this.carrier = carrier;
		this.roaming = roaming;
		this.background = background;
		this.flags = mask;
	}

	public TrafficRecord(TrafficRecord other) {
		super(other.uid, other.received, other.sent, other.overhead);
		this.carrier = other.carrier;
		this.roaming = other.roaming;
		this.background = other.background;
		this.flags = other.flags;
	}

	public final boolean matchesState(NetworkState state) {
		// Bit 1 must agree with the state's isLimited; the background flag and bit 2 are not
		// compared here.
		boolean limited = (this.hasFirstFlag() == state.isLimited());
		return (carrier == state.carrier) &&
			(roaming == state.roaming) && limited;
	}

	public final boolean sameRecord(TrafficRecord other) {
		boolean recordA = (uid == other.uid) && (carrier == other.carrier);
		boolean recordB = (roaming == other.roaming) && (background == other.background);
		boolean recordC = (recordA && recordB) && (hasSecondFlag() == other.hasSecondFlag());
		return recordC && (hasFirstFlag() == other.hasFirstFlag());
	}

	public final CarrierType getCarrier() {
		return carrier;
	}

	public final RoamingState getRoaming() {
		return roaming;
	}

	public final boolean isBackground() {
		return background;
	}

	public final boolean hasSecondFlag() {
		// Mask 3, as passed by recordTypedAppUsage, sets both this bit and bit 1.
		return (flags & 2) == 2;
	}

	public final boolean hasFirstFlag() {
		return (flags & 1) == 1;
	}
}
