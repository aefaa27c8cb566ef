/*
 * Routes Cordova calls from the web page to static methods of WebActi, chosen by action name.
 * String arguments are taken from args by position.
 */
package com.evdalix.app.ent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * CordovaPlugin
 */
public class EvdalixPlugin extends CordovaPlugin {

	/**
	 * Each recognized action returns true. Query actions hand WebActi's string result to the page
	 * through callbackContext.success. The other actions send no callback at all.
	 */
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		if (action.equals("exit")) {
			WebActi.sureExit();
			return true;
		} else if (action.equals("toastExit")) {
			WebActi.toastExit();
			return true;
		} else if (action.equals("setPrevParas")) {
			// args.getString throws JSONException when an expected index is absent, and that
			// exception propagates out of execute.
			WebActi.setPrevParas(args.getString(0), args.getString(1));
			return true;
		} else if (action.equals("getPrevParas")) {
			callbackContext.success(WebActi.getPrevParas(args.getString(0)));
			return true;
		} else if (action.equals("getServUrl")) {
			callbackContext.success(WebActi.getServUrl());
			return true;
		} else if (action.equals("callPhone")) {
			WebActi.callPhone(args.getString(0));
			return true;
		} else if (action.equals("openBrowser")) {
			WebActi.openBrowser(args.getString(0));
			return true;
		} else if (action.equals("connServ")) {
			WebActi.connServ(args.getString(0), args.getString(1));
			return true;
		} else if (action.equals("getConnServResult")) {
			callbackContext.success(WebActi.getConnServResult());
			return true;
		} else if (action.equals("getInfos")) {
			callbackContext.success(WebActi.getInfos());
			return true;
		} else if (action.equals("setInfos")) {
			WebActi.setInfos(args.getString(0));
			return true;
		} else if (action.equals("getAppCode")) {
			callbackContext.success(WebActi.getAppCode(args.getString(0)));
			return true;
		}
		// Returning false tells Cordova the action name is unknown, so the caller receives an
		// invalid-action error.
		return false;
	}

}
