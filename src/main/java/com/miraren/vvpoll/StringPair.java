/*
 * Pairs two public, mutable strings that start empty rather than null.
 */
package com.miraren.vvpoll;

public class StringPair {
	public String first;
	public String second;
	
	public StringPair() {
		this.first = "";
		this.second = "";
	}
}
