/*
 * Checks startup. With an address saved in EvdalixTmpEnt.txt, MainActi is expected to stay at
 * least 1.2 s and then start WebActi with that address and file name. An unchecked WebActi then
 * forwards everything to SetUrlActi and loads no page. The second test shows that only servOk=Y or
 * a sysCode extra makes WebActi load its page, whether on a first start or through onNewIntent.
 */
package com.evdalix.app.ent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/**
	 * The test treats the view with id 100 as the page WebView; a null view there means no page
	 * was set up.
	 */
	private static String loadedUrl(Activity acti) {
		return shadowOf((WebView) acti.findViewById(100)).getLastLoadedUrl();
	}

	@Test
	public void splashOpensWebActiWhichSendsUncheckedStartToSetUrlActi() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Written before MainActi is built so it finds a saved address.
		try (FileOutputStream fos = app.openFileOutput("EvdalixTmpEnt.txt", Context.MODE_PRIVATE)) {
			fos.write("10.1.1.1:8080".getBytes());
		}
		long from = System.nanoTime();
		final MainActi main = Robolectric.buildActivity(MainActi.class).setup().get();
		final Intent[] started = new Intent[1];
		// Polls the main looper until MainActi's delayed start appears.
		TestUtil.waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
		// 启动屏最少显示1.2秒
		assertTrue(System.nanoTime() - from >= 1200000000L);
		assertEquals(WebActi.class.getName(), started[0].getComponent().getClassName());
		assertEquals("10.1.1.1:8080", started[0].getStringExtra("servUrl"));
		assertEquals("EvdalixTmpEnt.txt", started[0].getStringExtra("tmpFileName"));

		WebActi web = Robolectric.buildActivity(WebActi.class, started[0]).setup().get();
		Intent set = shadowOf(web).getNextStartedActivity();
		assertEquals(SetUrlActi.class.getName(), set.getComponent().getClassName());
		assertEquals("10.1.1.1:8080", set.getStringExtra("servUrl"));
		assertEquals("EvdalixTmpEnt.txt", set.getStringExtra("tmpFileName"));
		// verCode arrives as an int extra; 1 and 1.0 come from getAppCode's package lookup in the
		// test build.
		assertEquals(1, set.getIntExtra("verCode", 0));
		assertEquals("1.0", set.getStringExtra("verName"));
		assertEquals("EvdalixEnt", set.getStringExtra("sysCode"));
		assertEquals("EvdalixEnt.apk", set.getStringExtra("apkFileName"));
		assertNull(web.findViewById(100));
	}

	@Test
	public void webActiLoadsPageOnlyWhenServerChecked() throws Exception {
		Intent intent = TestUtil.webIntent("10.1.1.1:8080", "tmpFileName", "EvdalixTmpEnt.txt");
		ActivityController<WebActi> ctrl = Robolectric.buildActivity(WebActi.class, intent).setup();
		// Drains the SetUrlActi start from the unchecked launch, so the null check below sees only
		// later starts.
		shadowOf(ctrl.get()).getNextStartedActivity();

		// SetUrlActi连接成功后带sysCode回来
		Intent fromSet = TestUtil.webIntent("10.1.1.2:8080", "sysCode", "EvdalixEnt");
		ctrl.newIntent(fromSet);
		assertEquals("file:///android_asset/www/index.html", loadedUrl(ctrl.get()));
		assertNull(shadowOf(ctrl.get()).getNextStartedActivity());

		// 通知：服务器不符时转到服务器设置，地址为最新的
		ctrl.newIntent(TestUtil.webIntent("10.1.1.2:8080", "servOk", "N"));
		assertEquals("10.1.1.2:8080", shadowOf(ctrl.get()).getNextStartedActivity().getStringExtra("servUrl"));

		// A fresh instance, not only onNewIntent, also loads at once when servOk is Y.
		WebActi web = Robolectric.buildActivity(WebActi.class, TestUtil.webIntent("10.1.1.2:8080", "servOk", "Y")).setup().get();
		assertEquals("file:///android_asset/www/index.html", loadedUrl(web));
		assertNull(shadowOf(web).getNextStartedActivity());
	}

}
