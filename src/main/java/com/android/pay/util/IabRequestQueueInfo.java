package com.android.pay.util;

/** A billing request deferred while the helper is busy: its IabRequestQueueType value and param. */
public class IabRequestQueueInfo {
	private int m_type;
	private String m_param;
	
	public int getType() {
		return m_type;
	}
	
	public void setType(int type) {
		m_type = type;
	}
	
	public String getParam() {
		return m_param;
	}
	
	public void setParam(String param) {
		m_param = param;
	}
}
