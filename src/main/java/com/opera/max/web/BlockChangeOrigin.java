/*
 * Tags a block change's cause; SESSION_MANAGER changes skip stopSession.
 */
package com.opera.max.web;

enum BlockChangeOrigin {
	ORIGIN_PUBLIC, ORIGIN_SESSION_MANAGER, ORIGIN_BLOCKING_MANAGER
}
