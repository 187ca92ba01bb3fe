/*
 * Base outcome of a capacity check, holding only its result code. The three outcomes that carry no
 * extra data share the static instances below.
 */
package com.opera.max;

public class CapacityResult {
	static final CapacityResult OK_RESULT = new CapacityResult(CapacityResultCode.OK);
	static final CapacityResult GEO_IP_BLOCKED_RESULT = new CapacityResult(CapacityResultCode.GEO_IP_BLOCKED);
	static final CapacityResult NETWORK_ERROR_RESULT = new CapacityResult(CapacityResultCode.NETWORK_ERROR);

	private final CapacityResultCode code;

	protected CapacityResult(CapacityResultCode code) {
		this.code = code;
	}

	public final CapacityResultCode getCode() {
		return code;
	}

	@Override
	public String toString() {
		return code.toString();
	}
}
