package com.jalrato.odial.util;

public enum CallState {

	INITIATING("INITIATING", 0),
	READY("READY", 1),
	
	INVITE("INVITE", 2),
	TRYING("TRYING", 3),
	
	_180_RING("_180_RING", 4),
	_183_PROGRESS("_183_PROGRESS", 5),
	_200_OK("_200_OK", 6),
	BYE("BYE", 7),

	INCOMING("INCOMING", 8);
	
	private String key;
	private int value;
	
	private CallState(String key, int value) {
		this.key = key;
		this.value = value;
	}
	
	/**
	 * Maps a SIP response code to a state; any code other than 180, 183 or 200 returns this state
	 * unchanged.
	 */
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
