/*
 * Background service that polls a server for new messages for one staff id and posts a system
 * notification when a newer message appears. The last staff id and message id live in fields. They
 * are loaded from a private file in onCreate and written back in onDestroy as "stafId;msgId". Each
 * start command brings the server address and codes in its extras, settles on a staff id, and runs
 * an AsyncTask. The task fetches one JSON line over HTTP and then decides on the main thread
 * whether to notify. The notification opens WebActi with the address and a flag telling whether
 * the server's codes match.
 */
package com.evdalix.app.ent;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.util.EncodingUtils;

public class EvdalixService extends Service {

	private static final String servTmpFileName = "EkServTmpEnt.txt";
	
	/**
	 * Id of the newest message already notified. 0 means none yet, which lets any positive count
	 * trigger a notification.
	 */
	private long prevMsgId = 0;
	private long prevStafId = 0;
	
	@Override
	public void onCreate() {
		super.onCreate();
		FileInputStream fis = null;
		try {
			fis = openFileInput(servTmpFileName);
			// 读取临时文件所有文本内容
			int len = fis.available();
			if (len > 0) {
				byte[] buffer = new byte[len];
				fis.read(buffer);
				String text = EncodingUtils.getString(buffer, "UTF-8");
				// For example "42;1007" gives prevStafId 42 and prevMsgId 1007. A malformed file
				// throws into the empty catch, leaving any field not yet parsed at 0.
				String[] texts = text.split(";");
				prevStafId = Long.parseLong(texts[0]);
				prevMsgId = Long.parseLong(texts[1]);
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
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, as on a sticky restart by the system, makes no request.
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			String servUrl = bundle.getString("servUrl");
			String tmpFileName = bundle.getString("tmpFileName");
			String sysCode = bundle.getString("sysCode");
			String verCode = bundle.getString("verCode");
			String stafId = bundle.getString("stafId");
			
			long curStafId = 0;
			// A missing or empty stafId falls back to the stored one, so the last known staff is
			// still polled.
			if (stafId != null && !stafId.equals("")) {
				curStafId = Long.parseLong(stafId);
			} else {
				curStafId = prevStafId;
			}
			// Switching staff resets prevMsgId to 0, so the new staff's first positive count is
			// notified even if its ids are lower.
			if (prevStafId != curStafId) {
				prevStafId = curStafId;
				prevMsgId = 0;
			}
			
			// Staff id 0 means no staff is known, so no request is made.
			if (curStafId != 0) {
				getMsgCoun(servUrl, tmpFileName, sysCode, verCode, curStafId);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		FileOutputStream fos = null;
		try {
			fos = openFileOutput(servTmpFileName, MODE_PRIVATE);
			String text = prevStafId + ";" + prevMsgId;
			fos.write(text.getBytes());
			fos.flush();
			fos.close();
		} catch (Exception e) {
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * 读取服务器回应的新消息条数（一行JSON），连接失败时为CONN_ERR
	 * @param servUrl
	 * @param stafId
	 */
	static String getMsgLine(String servUrl, String stafId) {
		// Returned unchanged when any step throws. readLine can also give null on an empty body,
		// which the caller treats like a failure.
		String msgCtnt = "CONN_ERR";
		HttpURLConnection conn = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		try {
			// servUrl is a host, optionally with a port, without a scheme; the staff id goes in
			// the query string.
			URL url = new URL("http://" + servUrl + "/app/GetMessCoun.ihtm?staf_id=" + stafId);
			conn = (HttpURLConnection) url.openConnection();
			// Both connecting and reading are limited to 30 seconds.
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("GET");
			conn.connect();
			isr = new InputStreamReader(conn.getInputStream());
			br = new BufferedReader(isr);
			// Only the first line of the response is read; it is expected to hold one JSON object.
			msgCtnt = br.readLine();
		} catch (Exception e) {
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
				}
			}
			if (isr != null) {
				try {
					isr.close();
				} catch (Exception e) {
				}
			}
		}
		return msgCtnt;
	}
	
	/**
	 * 获取新消息条数
	 * @param servUrl
	 * @param tmpFileName
	 * @param sysCode
	 * @param verCode
	 * @param stafId
	 */
	private void getMsgCoun(final String servUrl, final String tmpFileName, final String sysCode, final String verCode, final long stafId) {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// Runs on a worker thread; the long staff id is turned into its decimal string for
				// the query.
				return getMsgLine(servUrl, stafId + "");
			}

			@Override
			@SuppressLint("NewApi")
			protected void onPostExecute(String result) {
				// Runs on the main thread. Failure markers stop here and leave prevMsgId
				// untouched.
				if (result == null || result.equals("") || result.equals("CONN_ERR")) {
					return;
				}
				try {
					ObjectMapper objMapr = new ObjectMapper();
					JsonNode respNode = objMapr.readTree(result);
					
					// A missing key makes get return null, and the resulting exception lands in
					// the empty catch, so nothing is notified.
					int servVerCode = respNode.get("verCode").asInt();
					String servSysCode = respNode.get("sysCode").asText();
					int msgCoun = respNode.get("msgCoun").asInt();
					long lastMsgId = respNode.get("lastMsgId").asLong();
					String lastMsgTitl = respNode.get("lastMsgTitl").asText();
					
					boolean needPush = false;
					if (msgCoun > 0) {
						// For example, with prevMsgId 1007, a lastMsgId of 1010 notifies but a
						// repeated 1007 does not.
						if (prevMsgId == 0 || lastMsgId > prevMsgId) {
							needPush = true;
						}
					}
					if (needPush) {
						prevMsgId = lastMsgId;
						String servOk = "N";
						// servOk is Y only when both codes match. The server's integer is compared
						// as text, so 3 matches "3" but not "03".
						if (sysCode.equals(servSysCode) && verCode.equals(servVerCode + "")) {
							servOk = "Y";
						}
						Intent intent = new Intent(EvdalixService.this, WebActi.class);
						intent.putExtra("servUrl", servUrl);
						intent.putExtra("tmpFileName", tmpFileName);
						intent.putExtra("servOk", servOk);
						intent.putExtra("fromBcr", "Y");
						// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
						// replaces its extras with the newest ones.
						PendingIntent penIntt = PendingIntent.getActivity(EvdalixService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
						
						Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.aler_big);
						Notification.Builder notifBuil = new Notification.Builder(EvdalixService.this).
								setAutoCancel(true).setContentTitle(msgCoun + "条新消息").setContentText(lastMsgTitl).
								setContentIntent(penIntt).setSmallIcon(R.drawable.aler).setLargeIcon(icon).
								setWhen(System.currentTimeMillis()).setNumber(msgCoun).
								setTicker(lastMsgTitl).setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
						Notification notif = notifBuil.build();
						NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						// 通过NotificationManager.notify()实现消息推送
						manager.notify(1234, notif);
					}
				} catch (Exception e) {
				}
			}
		};
		// execute returns at once; the response is handled later in onPostExecute.
		task.execute();
	}
	
}
