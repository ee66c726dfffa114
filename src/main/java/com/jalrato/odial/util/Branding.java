package com.jalrato.odial.util;

/**
 * Global switches read elsewhere; both are plain mutable statics with no synchronization.
 */
public class Branding {
	
	public  static boolean Enabled = false; //this should be true to turn on branding
																			// default is false																		
																			
	
	public  static String Op_Code = ""; // operator code used for branding

}
