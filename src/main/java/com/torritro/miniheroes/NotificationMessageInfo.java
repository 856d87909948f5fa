package com.torritro.miniheroes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One local notification that native code schedules: shown once the service clock passes
 * next_action_time (milliseconds on the same clock as "game_time").
 */
public class NotificationMessageInfo {
	private String key;
	private String title;
	private String desc;
	private long nextActionTime;
	
	public void setWithJSONOjbect(JSONObject jsonObj) throws JSONException {
		key = jsonObj.getString("key");
		title = jsonObj.getString("title");
		desc = jsonObj.getString("desc");
		nextActionTime = jsonObj.getLong("next_action_time");
	}
	
	public String getKey() {
		return key;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getDesc() {
		return desc;
	}
	
	public long getNextActionTime() {
		return nextActionTime;
	}
}
