/*
 * Enumerates two queue request kinds, each carrying a fixed integer code.
 */
package com.android.pay.util;

public enum IabRequestQueueType {
	RequestPayDetailList(0x01),
	Consume(0x02);
	
	private int m_value;
	private IabRequestQueueType(int value) {
		m_value = value;
	}
	
	public int getValue() {
		return m_value;
	}
}
