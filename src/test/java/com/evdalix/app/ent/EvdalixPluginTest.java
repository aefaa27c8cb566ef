/*
 * Calls EvdalixPlugin actions through Cordova's PluginManager, as the page does, on a WebActi that
 * setUp brings to its loaded state. exec runs actions without reading an answer, and answer
 * captures the callback text. The exit tests check the dialog and the two-second toast window. The
 * rest cover page parameters, app codes, started intents, the infos file and connServ against a
 * local HTTP stub.
 */
package com.evdalix.app.ent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * 页面经Cordova调用EvdalixPlugin的各个动作
 */
@RunWith(RobolectricTestRunner.class)
public class EvdalixPluginTest {

	/**
	 * An array so TestUtil.startServ can hand back the server for tearDown to stop.
	 */
	private final HttpServer[] serv = new HttpServer[1];
	private ActivityController<WebActi> ctrl;
	private WebActi web;

	@Before
	public void setUp() {
		// 如同MainActi启动，再经SetUrlActi检查后加载页面
		ctrl = Robolectric.buildActivity(WebActi.class, TestUtil.webIntent("10.1.1.1:8080", "tmpFileName", "EvdalixTmpEnt.txt")).setup();
		ctrl.newIntent(TestUtil.webIntent("10.1.1.2:8080", "sysCode", "EvdalixEnt"));
		web = ctrl.get();
		// Drops the SetUrlActi start from the first, unchecked intent.
		shadowOf(web).clearNextStartedActivities();
	}

	@After
	public void tearDown() {
		// Only tests that started a server leave one here.
		if (serv[0] != null) {
			serv[0].stop(0);
		}
	}

	@Test
	public void exitAsksThenEndsRegisteredActivities() throws Exception {
		// Built only so the exit can be seen ending another registered activity too.
		MainActi main = Robolectric.buildActivity(MainActi.class).create().get();
		TestUtil.exec(web, "exit", "[]");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("退出系统", shadowOf(dialog).getTitle());
		assertEquals("确定退出系统吗？", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Runs the posted dismissal before isShowing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(web.isFinishing());

		TestUtil.exec(web, "exit", "[]");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(web.isFinishing());
		assertTrue(main.isFinishing());
	}

	@Test
	public void toastExitEndsOnlyOnSecondPressWithinTwoSeconds() throws Exception {
		TestUtil.exec(web, "toastExit", "[]");
		assertEquals("再按一次退出系统", ShadowToast.getTextOfLatestToast());
		assertFalse(web.isFinishing());

		// 超过2秒再按，仍只提示
		Thread.sleep(2100);
		ShadowToast.reset();
		TestUtil.exec(web, "toastExit", "[]");
		assertEquals("再按一次退出系统", ShadowToast.getTextOfLatestToast());
		assertFalse(web.isFinishing());

		// This second press falls inside the window and exits.
		TestUtil.exec(web, "toastExit", "[]");
		assertTrue(web.isFinishing());
	}

	@Test
	public void pageParasServUrlAndAppCodes() throws Exception {
		TestUtil.exec(web, "setPrevParas", "[\"billId\", \"42\"]");
		assertEquals("42", TestUtil.answer(web, "getPrevParas", "[\"billId\"]"));
		// An unknown key answers empty; an unknown action below gives null because execute
		// returned false.
		assertEquals("", TestUtil.answer(web, "getPrevParas", "[\"never\"]"));
		assertEquals("10.1.1.2:8080", TestUtil.answer(web, "getServUrl", "[]"));
		assertEquals("EvdalixEnt", TestUtil.answer(web, "getAppCode", "[\"sysCode\"]"));
		assertEquals("1", TestUtil.answer(web, "getAppCode", "[\"verCode\"]"));
		assertEquals("1.0", TestUtil.answer(web, "getAppCode", "[\"verName\"]"));
		assertEquals("", TestUtil.answer(web, "getAppCode", "[\"other\"]"));
		assertNull(TestUtil.answer(web, "noSuchAction", "[]"));
	}

	@Test
	public void callPhoneAndOpenBrowserStartTheirIntents() throws Exception {
		// Robolectric only records these starts, so no call is placed and no browser opens.
		TestUtil.exec(web, "callPhone", "[\"13800000000\"]");
		Intent call = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13800000000", call.getDataString());

		TestUtil.exec(web, "openBrowser", "[\"http://example.com/a\"]");
		Intent view = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.com/a", view.getDataString());
	}

	@Test
	public void infosOutliveANewWebActi() throws Exception {
		// Empty because no infos file exists yet.
		assertEquals("", TestUtil.answer(web, "getInfos", "[]"));
		TestUtil.exec(web, "setInfos", "[\"{\\\"stafId\\\":7}\"]");
		// Destroying the first instance shows the text lives in the file, not in the activity.
		ctrl.destroy();
		WebActi next = Robolectric.buildActivity(WebActi.class, TestUtil.webIntent("10.1.1.2:8080", "servOk", "Y")).setup().get();
		assertEquals("{\"stafId\":7}", TestUtil.answer(next, "getInfos", "[]"));
	}

	@Test
	public void connServKeepsServerLineAndStartsMessageService() throws Exception {
		// One message, id 5, for staff 7.
		String servUrl = TestUtil.startServ(serv, TestUtil.servData("EvdalixEnt", "5;7;周报\n"));
		TestUtil.exec(web, "connServ", "[\"" + servUrl + "\", \"7\"]");
		// Still empty right after the call: connServ cleared the field and its task has not posted
		// yet.
		assertEquals("", TestUtil.answer(web, "getConnServResult", "[]"));
		TestUtil.waitFor(() -> !WebActi.getConnServResult().equals(""));
		// The stub's JSON body without its trailing newline.
		assertEquals("{\"verCode\":1,\"sysCode\":\"EvdalixEnt\",\"msgCoun\":1,\"lastMsgId\":5,\"lastMsgTitl\":\"周报\"}",
				TestUtil.answer(web, "getConnServResult", "[]"));
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(EvdalixService.class.getName(), service.getComponent().getClassName());
		assertEquals(servUrl, service.getStringExtra("servUrl"));
		assertEquals("EvdalixTmpEnt.txt", service.getStringExtra("tmpFileName"));
		assertEquals("EvdalixEnt", service.getStringExtra("sysCode"));
		// verCode reaches the service as the string "1".
		assertEquals("1", service.getStringExtra("verCode"));
		assertEquals("7", service.getStringExtra("stafId"));

		// 无服务器监听
		TestUtil.exec(web, "connServ", "[\"" + TestUtil.deadServ() + "\", \"7\"]");
		TestUtil.waitFor(() -> !WebActi.getConnServResult().equals(""));
		assertEquals("CONN_ERR", TestUtil.answer(web, "getConnServResult", "[]"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

}
