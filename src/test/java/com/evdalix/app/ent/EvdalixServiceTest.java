/*
 * Starts EvdalixService with the extras connServ sends and checks its notifications against the
 * local stub. The title uses the server's message count and the text uses the newest title. The
 * content intent reopens WebActi with servOk Y, or with N when the server's sysCode differs. Staff
 * id and last message id must carry over through the temp file to a new service.
 */
package com.evdalix.app.ent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * 新消息通知
 */
@RunWith(RobolectricTestRunner.class)
public class EvdalixServiceTest {

	private final HttpServer[] serv = new HttpServer[1];
	private final NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	private final ShadowNotificationManager notifs = shadowOf(nm);

	@After
	public void tearDown() {
		if (serv[0] != null) {
			serv[0].stop(0);
		}
	}

	/** 如同WebActi.connServ启动服务 */
	private static ServiceController<EvdalixService> start(String servUrl, String stafId) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EvdalixService.class);
		intent.putExtra("servUrl", servUrl);
		intent.putExtra("tmpFileName", "EvdalixTmpEnt.txt");
		intent.putExtra("sysCode", "EvdalixEnt");
		intent.putExtra("verCode", "1");
		intent.putExtra("stafId", stafId);
		ServiceController<EvdalixService> ctrl = Robolectric.buildService(EvdalixService.class, intent).create().startCommand(0, 1);
		TestUtil.settle();
		return ctrl;
	}

	@Test
	public void notifiesOnlyNewMessagesAcrossRestarts() throws Exception {
		File data = TestUtil.servData("EvdalixEnt", "1;7;周一例会\n2;7;请假已批准\n3;8;别人的消息\n");
		String servUrl = TestUtil.startServ(serv, data);
		ServiceController<EvdalixService> ctrl = start(servUrl, "7");
		// Ids 1 and 2 belong to staff 7 and id 3 to staff 8, so the count is 2 and the text is the
		// title of id 2.
		assertEquals(1, notifs.size());
		Notification notif = notifs.getAllNotifications().get(0);
		assertEquals("2条新消息", notif.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("请假已批准", notif.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent intent = shadowOf(notif.contentIntent).getSavedIntent();
		assertEquals(WebActi.class.getName(), intent.getComponent().getClassName());
		assertEquals(servUrl, intent.getStringExtra("servUrl"));
		assertEquals("Y", intent.getStringExtra("servOk"));

		nm.cancelAll();
		// The server data is unchanged, so the last seen id is still 2 and nothing new is
		// notified.
		ctrl.startCommand(0, 2);
		TestUtil.settle();
		assertEquals(0, notifs.size());

		// 职员与最后消息id经文件留到新的服务
		ctrl.destroy();
		// An empty stafId still works: staff 7 and id 2 come from the file, and with no new
		// message there is no notification.
		start(servUrl, "").destroy();
		assertEquals(0, notifs.size());
		// Appending id 9 for staff 7 makes the stub report 3 messages, so the title counts all of
		// staff 7's messages, not only the new one.
		Files.write(new File(data, "messages.txt").toPath(), "9;7;新任务\n".getBytes("UTF-8"), StandardOpenOption.APPEND);
		start(servUrl, "");
		assertEquals("3条新消息", notifs.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void otherServerMarksNotificationAndNoAnswerGivesNone() throws Exception {
		// With no listener there is no notification.
		start(TestUtil.deadServ(), "7");
		assertEquals(0, notifs.size());

		// sysCode OtherSys differs from EvdalixEnt, so the notification's intent carries servOk N.
		start(TestUtil.startServ(serv, TestUtil.servData("OtherSys", "4;7;通知\n")), "7");
		Notification notif = notifs.getAllNotifications().get(0);
		assertEquals("N", shadowOf(notif.contentIntent).getSavedIntent().getStringExtra("servOk"));
	}

}
