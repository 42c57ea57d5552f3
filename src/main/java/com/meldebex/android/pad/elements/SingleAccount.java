/*
 * Plain holder for one account's username, password, uid and userkey.
 */
package com.meldebex.android.pad.elements;

public class SingleAccount {

	public String username="";
	public String password="";
	public String uid="";
	public String userkey="";
}
