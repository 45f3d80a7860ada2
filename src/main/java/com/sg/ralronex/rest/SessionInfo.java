/*
 * Plain record of one session: session id, user id, its devices and login time.
 */
package com.sg.ralronex.rest;

import java.util.Date;

public class SessionInfo {
	public String sessionId;
	public String userId;

	public DeviceInfo[] devices;
	public Date loginTime;
}
