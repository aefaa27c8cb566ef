/*
 * Tests the server settings screen that an unchecked WebActi opens; open builds it with the same
 * extras. It covers an empty address and the back-key exit dialog. It covers the answers for no
 * server, a server of another system and an expired client. It also covers update downloads: a
 * missing file, a file that fails the signature check, and the HTTP connection being closed once
 * the body is read.
 */
package com.evdalix.app.ent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * 服务器设置：WebActi未经检查的启动之后
 */
@RunWith(RobolectricTestRunner.class)
public class SetUrlActiTest {

	private final HttpServer[] serv = new HttpServer[1];

	@After
	public void tearDown() {
		if (serv[0] != null) {
			serv[0].stop(0);
		}
	}

	/** 如同WebActi启动SetUrlActi */
	private static SetUrlActi open(String servUrl) {
		Intent intent = new Intent();
		intent.putExtra("servUrl", servUrl);
		intent.putExtra("tmpFileName", "EvdalixTmpEnt.txt");
		intent.putExtra("verCode", 1);
		intent.putExtra("verName", "1.0");
		intent.putExtra("sysCode", "EvdalixEnt");
		intent.putExtra("apkFileName", "EvdalixEnt.apk");
		return Robolectric.buildActivity(SetUrlActi.class, intent).setup().get();
	}

	/** 等待回应的对话框（进度框除外） */
	private static AlertDialog answer(final String title) throws Exception {
		TestUtil.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void emptyAddressShowsErrorAndBackKeyAsksToExit() throws Exception {
		SetUrlActi acti = open("");
		Button btn = (Button) acti.findViewById(R.id.seturl_btn_conn);
		btn.performClick();
		// An empty address only shows the message; the button stays enabled with its normal text.
		assertEquals(View.VISIBLE, acti.findViewById(R.id.seturl_tv_msg).getVisibility());
		assertTrue(btn.isEnabled());
		assertEquals("连接", btn.getText().toString());

		// onKeyDown returns true, consuming the back key, and shows the exit question instead of
		// closing.
		assertTrue(acti.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog dialog = answer("退出系统");
		assertEquals("确定退出系统吗？", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void connectAnswersEachServerState() throws Exception {
		// Nothing listens on this port, so the connect fails.
		open(TestUtil.deadServ());
		assertEquals("无法获取服务器信息！", shadowOf(answer("连接失败")).getMessage());

		// sysCode OtherSys does not match EvdalixEnt, which gives a version error.
		String other = TestUtil.startServ(serv, TestUtil.servData("OtherSys", ""));
		open(other);
		answer("版本错误");
		// Stopped before the holder is reused for the next stub.
		serv[0].stop(0);

		// 输入地址并点连接；服务器替身的有效期已过
		String servUrl = TestUtil.startServ(serv, TestUtil.servData("EvdalixEnt", ""));
		SetUrlActi acti = open("");
		((EditText) acti.findViewById(R.id.seturl_et_url)).setText("http://" + servUrl);
		Button btn = (Button) acti.findViewById(R.id.seturl_btn_conn);
		btn.performClick();
		// The button is disabled while the request runs and enabled again once the answer dialog
		// appears.
		assertFalse(btn.isEnabled());
		// The stub always sets updateEnd to yesterday, so this server reports an expired client.
		assertEquals("App客户端已过期！请联系恒远客服人员。", shadowOf(answer("系统过期")).getMessage());
		assertTrue(btn.isEnabled());
		assertEquals(View.GONE, acti.findViewById(R.id.seturl_tv_msg).getVisibility());
	}

	@Test
	public void updateDownloadsFileAndRefusesUnsignedOne() throws Exception {
		// Mounted so the download can write to external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File data = TestUtil.servData("EvdalixEnt", "");
		String servUrl = TestUtil.startServ(serv, data);
		SetUrlActi acti = open("");

		acti.versionUpdate(servUrl);
		answer("版本更新").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// No EvdalixEnt.apk is in the data folder, so the stub answers 404.
		assertEquals("找不到要下载的安装文件！", shadowOf(answer("下载失败")).getMessage());

		// These text bytes download but fail the signature check.
		Files.write(new File(data, "EvdalixEnt.apk").toPath(), "not an apk".getBytes());
		acti.versionUpdate(servUrl);
		answer("版本更新").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("安装文件签名与当前程序不一致！", shadowOf(answer("下载失败")).getMessage());
		File apk = new File(Environment.getExternalStorageDirectory(), "EvdalixEnt.apk");
		// The file stays at the external storage root, and no installer activity is started.
		assertEquals("not an apk", new String(Files.readAllBytes(apk.toPath())));
		assertEquals(null, shadowOf(acti).getNextStartedActivity());

		// 下载结束后不留连接
		try (ServerSocket listen = new ServerSocket(0)) {
			listen.setSoTimeout(20000);
			acti.versionUpdate("127.0.0.1:" + listen.getLocalPort());
			answer("版本更新").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// accept gives up after 20 s instead of hanging when no request comes.
			Socket socket = listen.accept();
			socket.setSoTimeout(5000);
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			// Skips the request headers up to the blank line.
			while (!reader.readLine().isEmpty()) {
			}
			socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 3\r\n\r\napk".getBytes());
			// -1 means the app closed the connection after reading the 3-byte body.
			assertEquals(-1, reader.read());
		}
	}

}
