/*
 * Helpers shared by the tests: waiting on the main looper for async results, building the stub
 * server's data and address, making intents shaped like WebActi's, and calling EvdalixPlugin
 * either through PluginManager or directly with a capturing callback.
 */
package com.evdalix.app.ent;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

/**
 * 测试共用：等待异步结果、服务器替身、插件调用
 */
final class TestUtil {

	/** 推进主线程直到条件成立（最多约20秒） */
	static void waitFor(BooleanSupplier cond) throws InterruptedException {
		// Each round sleeps 50 ms, then runs queued main-thread work such as onPostExecute; after
		// 400 rounds, about 20 s, the assertion fails.
		for (int i = 0; !cond.getAsBoolean(); i++) {
			assertTrue(i < 400);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** 服务器替身的数据目录 */
	static File servData(String sysCode, String messages) throws Exception {
		// A fresh temp folder on each call, so tests never share message files; appVerCode 1
		// equals the verCode the tests read back.
		File dir = Files.createTempDirectory("serv").toFile();
		Files.write(new File(dir, "appInfo.txt").toPath(), ("sysCode=" + sysCode + "\nsysName=Evdalix\nappVerCode=1\n").getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "messages.txt").toPath(), messages.getBytes(StandardCharsets.UTF_8));
		return dir;
	}

	/** 启动服务器替身，返回地址 */
	static String startServ(HttpServer[] holder, File dir) throws Exception {
		// Port 0 lets the system pick a free port, which is read back for the address.
		holder[0] = ServStub.start(0, dir);
		return "127.0.0.1:" + holder[0].getAddress().getPort();
	}

	/** 无服务器监听的地址 */
	static String deadServ() throws Exception {
		// The socket closes on return, leaving the port with nothing listening.
		try (ServerSocket socket = new ServerSocket(0)) {
			return "127.0.0.1:" + socket.getLocalPort();
		}
	}

	/** 等到此前已排队的AsyncTask都执行完（串行执行） */
	static void settle() throws InterruptedException {
		final boolean[] done = new boolean[1];
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// onPostExecute only runs when waitFor idles the main looper.
				done[0] = true;
			}
		}.execute();
		waitFor(() -> done[0]);
	}

	static Intent webIntent(String servUrl, String key, String value) {
		Intent intent = new Intent();
		intent.putExtra("servUrl", servUrl);
		intent.putExtra(key, value);
		return intent;
	}

	static CordovaWebView appView(WebActi acti) throws Exception {
		// appView is not reachable from WebActi, so it is read by reflection from CordovaActivity.
		Field field = CordovaActivity.class.getDeclaredField("appView");
		field.setAccessible(true);
		return (CordovaWebView) field.get(acti);
	}

	/** 页面的调用方式：经PluginManager执行 */
	static void exec(WebActi acti, String action, String args) throws Exception {
		// Any result goes to the web view under callback id cb; nothing comes back to the test.
		appView(acti).getPluginManager().exec("EvdalixPlugin", action, "cb", args);
	}

	/** 执行有回应的插件动作，返回回应；动作不被接受时为null */
	static String answer(WebActi acti, String action, String args) throws Exception {
		final String[] msg = new String[1];
		boolean ok = appView(acti).getPluginManager().getPlugin("EvdalixPlugin").execute(action, new JSONArray(args), new CallbackContext("cb", appView(acti)) {
			@Override
			public void sendPluginResult(PluginResult result) {
				// Only the last result sent during execute is kept; msg stays null if none is sent
				// before execute returns.
				msg[0] = result.getStrMessage();
			}
		});
		// false means the plugin did not accept the action.
		return ok ? msg[0] : null;
	}

}
