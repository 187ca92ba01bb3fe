/*
 * Lists three run states, from destroyed through ready to working.
 */
package com.opera.max.vpn;

enum RunState {
	DESTROYED,
	READY,
	WORKING
}
