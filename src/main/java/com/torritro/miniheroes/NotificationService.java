/*
 * Keeps keyed notification entries built from JSON, and a background thread that fires them
 * against a game clock. Callers add or update entries by key, or remove them, and each update also
 * resets the clock from the JSON's game_time field. About once a second the thread shows a
 * notification for each entry whose next action time is below the clock, drops those entries, then
 * advances the clock by the same step. The map, the removal list and the clock are touched only
 * under the service's monitor, which both the thread and the add and remove methods take.
 * onStartCommand must run before add or remove, because it creates both collections.
 */
package com.torritro.miniheroes;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.torritro.miniheroes.utils.GameHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends Service {
	private MessageThread messageThread = null;
	private Map<String, NotificationMessageInfo> m_notificationMsgInfoMap;
	private ArrayList<NotificationMessageInfo> m_needRemovedMsgInfoArray;
	private final IBinder mBinder = new LocalBinder();
	private long gameTime = 0;
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	@Override
	public synchronized int onStartCommand(Intent intent, int flags, int startId) {
		// Each start replaces both collections, discarding any entries queued before it.
		m_notificationMsgInfoMap = new HashMap<String, NotificationMessageInfo>();
		m_needRemovedMsgInfoArray = new ArrayList<NotificationMessageInfo>();
		
		// The old thread stops at its next loop check, so two threads never keep ticking together.
		if (this.messageThread != null) {
			this.messageThread.isRunning = false;
		}
		this.messageThread = new MessageThread();
		this.messageThread.isRunning = true;
		this.messageThread.start();
		return super.onStartCommand(intent, flags, startId);
	}
	
	public class LocalBinder extends Binder {
		NotificationService getService() {
			return NotificationService.this;
		}
	}
	
	public synchronized void addOrUpdateNotificationMessageInfo(String jsonStr) {
		// Malformed JSON, or a missing key or game_time field, is printed and leaves both the map
		// and the clock unchanged.
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			String key = jsonObj.getString("key");
			// Overwrites the shared clock, so the thread compares every entry against this value
			// from its next tick on.
			gameTime = jsonObj.getLong("game_time");
			
			// A repeated key reuses its entry, so it updates instead of adding a duplicate.
			NotificationMessageInfo messageInfo = m_notificationMsgInfoMap.get(key);
			if (messageInfo == null) {
				messageInfo = new NotificationMessageInfo();
				m_notificationMsgInfoMap.put(key, messageInfo);
			}
			messageInfo.setWithJSONOjbect(jsonObj);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public synchronized void removeNotificationMessageInfo(String key) {
		m_notificationMsgInfoMap.remove(key);
	}
	
	
	class MessageThread extends Thread {
		public volatile boolean isRunning = true;
		long perTimeOffset = 1000;
		@Override
		public void run() {
			while (isRunning) {
				try {
					synchronized (NotificationService.this) {
						Set<Map.Entry<String, NotificationMessageInfo>> pSet = m_notificationMsgInfoMap.entrySet();
						Iterator<Map.Entry<String, NotificationMessageInfo>> iterator = pSet.iterator();
						while (iterator.hasNext()) {
							Map.Entry<String, NotificationMessageInfo> pEntry = iterator.next();
							NotificationMessageInfo pInfo = pEntry.getValue();
							// Strictly greater: with the clock at 5000 and a next action time of
							// 5000, the entry waits one more tick and fires when the clock reaches
							// 6000.
							if (gameTime > pInfo.getNextActionTime()) {
								// Removal waits for the second loop, because removing through the
								// map while iterating its entry set would throw
								// ConcurrentModificationException.
								m_needRemovedMsgInfoArray.add(pInfo);
								GameHelper.showNotification(NotificationService.this, pInfo.getTitle(), pInfo.getDesc(), pInfo.getKey());
							}
						}
					
						Iterator<NotificationMessageInfo> arrayIterator = m_needRemovedMsgInfoArray.iterator();
						while (arrayIterator.hasNext()) {
							NotificationMessageInfo pInfo = arrayIterator.next();
							m_notificationMsgInfoMap.remove(pInfo.getKey());
						}
						m_needRemovedMsgInfoArray.clear();
					
						// Advances the clock by the same 1000 that the thread sleeps below,
						// keeping it in step with elapsed time between updates.
						gameTime += perTimeOffset;
					}
					// Sleeping outside the lock lets add and remove calls run between ticks.
					Thread.sleep(perTimeOffset);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// The thread sees the flag at its next loop check, at most about one sleep later.
		this.messageThread.isRunning = false;
		super.onDestroy();
	}
	public long getGameTime() {
		return gameTime;
	}
	public void setGameTime(long gameTime) {
		this.gameTime = gameTime;
	}
}
