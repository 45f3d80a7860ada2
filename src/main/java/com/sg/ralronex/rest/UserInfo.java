/*
 * Public-field record of profile values: age, height, weight, sex, nick, image URL, integers q1 to
 * q6 and the string array q6ext.
 */
package com.sg.ralronex.rest;

public class UserInfo {
	public int age;
	public float height;
	public String Nick;
	public int q1;
	public int q2;
	public int q3;
	public int q4;
	public int q5;
	public int q6;
	public String[] q6ext;
	public int sex;
	public float weight;
	public String image_url;
}
