/*
 * Names the files holding STUN server settings and last STUN information.
 */
package com.jalrato.odial.util;

public interface Configuration {    
	
	String STUN_FILE_NAME = "SERVER.dat";
	
	String LAST_STUN_INFO = "SERVER_INFO.dat";    
	
}
