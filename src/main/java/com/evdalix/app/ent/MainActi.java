/*
 * Splash activity that registers itself with ActiManager, reads a stored server address from a
 * private file on a background thread, then starts WebActi with that address and the file name. On
 * first creation it keeps the splash visible for at least SHOW_TIME_MIN milliseconds. When reused
 * through onNewIntent it forwards without waiting.
 */
package com.evdalix.app.ent;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.FileInputStream;

import org.apache.http.util.EncodingUtils;

public class MainActi extends Activity {

	/* 启动屏最小显示时间 */
	private static final int SHOW_TIME_MIN = 1200;
	/**
	 * Private file holding the server address; its name is also passed to WebActi in the extras.
	 */
	private static final String tmpFileName = "EvdalixTmpEnt.txt";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acti_main);

		ActiManager.getInstance().addActivity(this);

		// 启动屏跳转到主体页
		doInit(true);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// 需要重新设置，否则intent会一直为旧的值,最好就是在每次跳转acti时都重新设置一下intent的参数值
		setIntent(intent);

		// No minimum display time here, since the splash has already been shown.
		doInit(false);
	}

	private void doInit(final boolean keepShow) {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				long fromTime = System.currentTimeMillis();
				String servUrl = "";
				FileInputStream fis = null;
				try {
					fis = openFileInput(tmpFileName);
					// 读取临时文件所有文本内容
					int len = fis.available();
					if (len > 0) {
						byte[] buffer = new byte[len];
						fis.read(buffer);
						servUrl = EncodingUtils.getString(buffer, "UTF-8");
					}
					fis.close();
				} catch (Exception e) {
				} finally {
					if (fis != null) {
						try {
							fis.close();
						} catch (Exception e) {
						}
					}
				}
				// Sleeps only for the time left: a 300 ms read waits another 900 ms, while a read
				// over 1200 ms adds no delay.
				if (keepShow) {
					long overTime = System.currentTimeMillis();
					if ((overTime - fromTime) < SHOW_TIME_MIN) {
						try {
							Thread.sleep(SHOW_TIME_MIN
									- (overTime - fromTime));
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				return servUrl;
			}

			@Override
			protected void onPostExecute(String result) {
				Intent intent = new Intent(MainActi.this, WebActi.class);
				// A missing or empty file yields an empty address, which WebActi still receives.
				if (result == null || result.equals("")) {
					result = "";
				}
				intent.putExtra("servUrl", result);
				intent.putExtra("tmpFileName", tmpFileName);
				startActivity(intent);
			}
		};
		task.execute();
	}

}
