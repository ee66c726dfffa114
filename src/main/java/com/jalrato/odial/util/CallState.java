/*
 * Enumerates call phases and maps SIP response codes 180, 183 and 200 onto states, keeping the
 * current state for any other code.
 */
package com.jalrato.odial.util;

public enum CallState {

	INITIATING,
	READY,
	
	INVITE,
	TRYING,
	
	_180_RING,
	_183_PROGRESS,
	_200_OK,
	BYE,

	INCOMING;
	
	public CallState getCallState(int response_code) {
		CallState state = this;
		
		switch (response_code) {
		case 180:
				state = _180_RING;
			break;
		case 183:
			state = _183_PROGRESS;
			break;
		case 200:
			state = _200_OK;
			break;
		default:
			break;
		}
		
		return state;
		
	}
	
	
}
