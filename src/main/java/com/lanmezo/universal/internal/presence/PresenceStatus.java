/*
 * Lists five presence states as plain constants with no extra data.
 */
package com.lanmezo.universal.internal.presence;

public enum PresenceStatus
{
	OFFLINE, ONLINE, INCALL, AWAY, SIPOK
}
