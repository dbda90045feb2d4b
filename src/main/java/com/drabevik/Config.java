/*
 * Holds two integer build constants, both set to 1.
 */
package com.drabevik;

public class Config{
	
	public static final int PRICE = 1;
	public static final int MARKET = 1;

}
