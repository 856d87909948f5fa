package com.android.pay.util;

/** A billing call's outcome: the store's response code (0 is success) and a message. */
public class IabResult {
	private final int m_response;
	private final String m_message;
	
	public IabResult(int response, String message) {
		m_response = response;
		m_message = message;
	}
	
	public boolean isSuccess() {
		return m_response == 0;
	}
	
	public boolean isFailure() {
		return !isSuccess();
	}
	
	@Override
	public String toString() {
		return m_message + " (response " + m_response + ")";
	}
}
