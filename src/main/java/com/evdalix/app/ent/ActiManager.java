/*
 * Holds one lazily created, shared list of registered activities, so exit() can finish them all
 * together and then empty the list.
 */
package com.evdalix.app.ent;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * 实例管理
 */
public class ActiManager {

	private static ActiManager instance;
	private List<Activity> actiList = new LinkedList<Activity>();
	
	public static ActiManager getInstance() {
		if (instance == null) {
			instance = new ActiManager();
		}
		return instance;
	}
	
	public void addActivity(Activity acti) {
		actiList.add(acti);
	}
	
	public void exit() {
		for (Activity acti : actiList) {
			try {
				// A failure while finishing one activity is swallowed, so the remaining activities
				// are still finished.
				acti.finish();
			} catch (Exception e) {
			}
		}
		actiList.clear();
	}
	
}
