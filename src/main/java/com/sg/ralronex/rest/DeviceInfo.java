/*
 * Plain holder for one device: a MAC string and a display name.
 */
package com.sg.ralronex.rest;

public class DeviceInfo {
	public String MAC;
	public String Name;
}
