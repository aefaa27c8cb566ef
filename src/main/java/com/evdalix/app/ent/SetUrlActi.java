/*
 * Lets the user enter or confirm a server address, fetches one line of app information from that
 * server on a background task, and decides what happens next. The reply is read as JSON. A system
 * code mismatch, or an update end date that is missing or already passed, stops the flow with a
 * dialog. Otherwise the address is saved to a private file and either the web screen opens or,
 * when the version codes differ, an update is offered. An update downloads the package to external
 * storage on a plain thread, reports back through MyHandler, checks the package's name and
 * signatures against this app, and hands the file to the installer.
 */
package com.evdalix.app.ent;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 服务器设置Activity
 */
public class SetUrlActi extends Activity {

	private TextView tv;
	private View line;
	/**
	 * Button labels that freshUi switches between while connecting, idle and connected.
	 */
	private static String linking = "正在连接...";
	private static String link = "连接";
	private static String linkOk = "已连接，请稍候...";
	private Button btn;

	/**
	 * Used both as the path segment of the download URL and as the file name in external storage,
	 * so download and update find the same file.
	 */
	private String apkFileName; // 存储下载文件的名字
	/**
	 * Created by download and cancelled by MyHandler when either result message arrives.
	 */
	private ProgressDialog downPd = null;
	private Handler downHandler = null;

	/** 处理下载任务 */
	static class MyHandler extends Handler {
		/**
		 * Held weakly so a pending message does not keep the activity alive.
		 */
		WeakReference<SetUrlActi> myActi;

		MyHandler(SetUrlActi acti) {
			myActi = new WeakReference<SetUrlActi>(acti);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			SetUrlActi acti = myActi.get();
			// The progress dialog is closed before either outcome; what 0 shows msg.obj as the
			// failure text, what 1 moves on to install.
			acti.downPd.cancel();
			switch (msg.what) {
			case 0:
				new AlertDialog.Builder(acti).setTitle("下载失败").setMessage((String) msg.obj).setPositiveButton("确定", null).show();
				break;
			case 1:
				acti.update();
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acti_seturl);

		Intent intent = this.getIntent();
		// A non-empty servUrl extra makes the screen connect at once; verCode falls back to 0 when
		// the extra is absent.
		final String servUrl = intent.getStringExtra("servUrl");
		final String tmpFileName = intent.getStringExtra("tmpFileName");
		final int verCode = intent.getIntExtra("verCode", 0);
		final String verName = intent.getStringExtra("verName");
		final String sysCode = intent.getStringExtra("sysCode");
		this.apkFileName = intent.getStringExtra("apkFileName");
		// Created on the main thread, so handleMessage runs there and may touch dialogs.
		this.downHandler = new MyHandler(this);

		final EditText et = (EditText) findViewById(R.id.seturl_et_url);
		this.tv = (TextView) findViewById(R.id.seturl_tv_msg);
		this.line = findViewById(R.id.seturl_line);
		this.btn = (Button) findViewById(R.id.seturl_btn_conn);

		if (servUrl != null && !servUrl.equals("")) {
			freshUi("LINKING");
			et.setText(servUrl);
			connect(servUrl, verCode, verName, sysCode, tmpFileName);
		} else {
			freshUi("NORMAL");
		}

		btn.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("DefaultLocale")
			@Override
			public void onClick(View v) {
				// The button is disabled before validation, so empty input goes straight to the
				// ERR state and re-enables it.
				freshUi("LINKING");

				String val = et.getText().toString();
				if (val == null || val.equals("")) {
					freshUi("ERR");
					return;
				}

				if (val.toLowerCase().startsWith("http://")) {
					val = val.substring("http://".length());
				}
				connect(val, verCode, verName, sysCode, tmpFileName);
			}
		});
	}

	private void connect(final String servUrl, final int verCode, final String verName, final String sysCode, final String tmpFileName) {
		new AsyncTask<Void, Void, String>() { // doInBackground(Params), onProgressUpdate(Progress),
												// onPostExecute(Result)
			@Override
			protected String doInBackground(Void... params) {
				InputStreamReader in = null;
				BufferedReader reader = null;

				try {
					Date dt = new Date();
					// The current time in milliseconds is appended as the query, so each request
					// URL differs, e.g. ".../GetAppInfo.ihtm?12345".
					URL url = new URL("http://" + servUrl + "/app/GetAppInfo.ihtm?" + dt.getTime());

					HttpURLConnection con = (HttpURLConnection) url.openConnection();
					// A timeout throws, which ends in the CONN_ERR result below.
					con.setConnectTimeout(30000);
					con.setReadTimeout(30000);
					con.setDoInput(true);
					con.setDoOutput(true);
					con.setRequestMethod("GET");
					con.connect();

					in = new InputStreamReader(con.getInputStream());
					reader = new BufferedReader(in);
					// Only the first line is returned, so the whole JSON must sit on one line; an
					// empty body yields null.
					return reader.readLine();

				} catch (Exception e) {
					// Every failure becomes this sentinel, which onPostExecute checks for.
					return "CONN_ERR";
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (Exception e2) {
						}
					}
					if (in != null) {
						try {
							in.close();
						} catch (Exception e2) {
						}
					}
				}
			}

			@Override
			protected void onPostExecute(String result) { // 在UI线程中运行
				if (result == null || result.equals("") || result.equals("CONN_ERR")) {
					freshUi("ERR");
					new AlertDialog.Builder(SetUrlActi.this).setTitle("连接失败").setMessage("无法获取服务器信息！").setPositiveButton("确定", null).show();
					return;
				}

				SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				// If a field is missing, node.get returns null and the exception is swallowed, so
				// that field and the ones after it keep these defaults for the checks below.
				int servVerCode = 0;
				String servSysName = "", servSysCode = "";
				Date updateEnd = null;

				try {
					ObjectMapper objectMapper = new ObjectMapper();
					JsonNode node = objectMapper.readTree(result);
					servVerCode = node.get("appVerCode").asInt();
					servSysName = node.get("sysName").asText();
					servSysCode = node.get("sysCode").asText();
					// Parsed with the pattern yyyy-MM-dd, giving the start of that day.
					updateEnd = sf.parse(node.get("updateEnd").asText());
				} catch (Exception e) {
				}

				if (!servSysCode.equals(sysCode)) {
					freshUi("ERR");
					new AlertDialog.Builder(SetUrlActi.this).setTitle("版本错误").setMessage("客户端：" + verName + "；服务器端：" + servSysName).setPositiveButton("确定", null).show();
					return;
				}
				// Because updateEnd is the start of its day, the app already counts as expired
				// during that day itself; the UI returns to NORMAL rather than ERR.
				if (updateEnd == null || updateEnd.before(new Date())) {
					freshUi("NORMAL");
					new AlertDialog.Builder(SetUrlActi.this).setTitle("系统过期").setMessage("App客户端已过期！请联系恒远客服人员。").setPositiveButton("确定", null).show();
					return;
				}

				freshUi("LINKED");

				FileOutputStream fos = null;
				try {
					// Stores the address without its scheme in a private file named by
					// tmpFileName, replacing earlier contents; a write failure is ignored and the
					// flow goes on.
					fos = SetUrlActi.this.openFileOutput(tmpFileName, Context.MODE_PRIVATE);
					byte[] bytes = servUrl.getBytes();
					fos.write(bytes);
					fos.flush();
					fos.close();
				} catch (Exception ex) {
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (Exception e2) {
						}
					}
				}

				// Any difference in version code, higher or lower, leads to the update prompt
				// instead of the web screen.
				if (servVerCode != verCode) {
					SetUrlActi.this.versionUpdate(servUrl);
					return;
				}

				// Opens WebActi with the address, system code and client version, and closes this
				// screen.
				Intent intent = new Intent(SetUrlActi.this, WebActi.class);
				intent.putExtra("servUrl", servUrl);
				intent.putExtra("sysCode", sysCode);
				intent.putExtra("verCode", verCode);
				SetUrlActi.this.startActivity(intent);
				SetUrlActi.this.finish();
			}
		}.execute();
	}

	/** 检测到新版本的处理 */
	public void versionUpdate(final String servUrl) {
		// show does not block, so freshUi("NORMAL") below re-enables the button at once; Cancel
		// only closes the dialog.
		new AlertDialog.Builder(this).setTitle("版本更新").setMessage("发现新版本，需要更新才能继续使用。现在更新程序吗？")
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						download(servUrl);
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).show();
		freshUi("NORMAL");
	}
	/**
	 * Maps a state name to the message views and the button: only ERR shows the message text and
	 * line, LINKING and LINKED disable the button with their labels, and an unknown code changes
	 * nothing.
	 */
	private void freshUi(String code) {
		if (code.equals("NORMAL")) {
			tv.setVisibility(View.GONE);
			line.setVisibility(View.GONE);
			btn.setEnabled(true);
			btn.setText(link);
		} else if (code.equals("ERR")) {
			tv.setVisibility(View.VISIBLE);
			line.setVisibility(View.VISIBLE);
			btn.setEnabled(true);
			btn.setText(link);
		} else if (code.equals("LINKING")) {
			tv.setVisibility(View.GONE);
			line.setVisibility(View.GONE);
			btn.setEnabled(false);
			btn.setText(linking);
		} else if (code.equals("LINKED")) {
			tv.setVisibility(View.GONE);
			line.setVisibility(View.GONE);
			btn.setEnabled(false);
			btn.setText(linkOk);
		}
	}

	/**
	 * 在新线程中下载
	 */
	private void download(final String servUrl) {
		// The dialog cannot be dismissed by the user, so it stays until MyHandler cancels it.
		this.downPd = new ProgressDialog(this);
		this.downPd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); // 设置进度条水平样式
		this.downPd.setTitle("文件下载");
		this.downPd.setMessage("正在下载，请稍候...");
		this.downPd.setCancelable(false);
		this.downPd.setCanceledOnTouchOutside(false);
		this.downPd.show();

		new Thread() {
			public void run() {
				HttpClient client = new DefaultHttpClient();
				String url = "http://" + servUrl + "/app/" + apkFileName;
				HttpGet get = new HttpGet(url);
				HttpResponse response;
				FileOutputStream fos = null;
				InputStream is = null;
				try {
					response = client.execute(get);
					HttpEntity entity = response.getEntity();
					long length = entity.getContentLength();
					// A known positive length is required, because it is the divisor of the
					// progress percentage; an unknown length (-1) is reported as a missing file.
					if (length <= 0) {
						showDownMsg(0, "找不到要下载的安装文件！");
						return;
					}

					// 判断SD卡是否存在
					if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						showDownMsg(0, "找不到手机SDCard！");
						return;
					}

					is = entity.getContent();
					if (is != null) {
						// Writes into the root of external storage, replacing any file with the
						// same name.
						File file = new File(Environment.getExternalStorageDirectory(), apkFileName);
						fos = new FileOutputStream(file);
						byte[] buff = new byte[1024];
						int count = -1;
						int readLen = 0;
						while ((count = is.read(buff)) != -1) {
							fos.write(buff, 0, count);
							readLen += count;
							// The product is taken in long so it cannot overflow int for large
							// files; e.g. 5,120 bytes read of 10,240 gives 50.
							SetUrlActi.this.downPd.setProgress((int) (readLen * 100L / length));
						}
						fos.flush();
						fos.close();
					}
					// Reached after the stream is fully written; the handler then closes the
					// dialog and calls update.
					showDownMsg(1, null);
				} catch (Exception ex) {
					// The exception text becomes the body of the failure dialog.
					showDownMsg(0, ex.toString());
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (Exception e2) {
						}
					}
					if (is != null) {
						try {
							is.close();
						} catch (Exception e2) {
						}
					}
					// Runs on every path, including the early returns above, so the client's
					// connections are released.
					client.getConnectionManager().shutdown();
				}
			}
		}.start();
	}

	/**
	 * 显示下载的处理结果
	 *
	 * @param code
	 *            0下载失败，1下载成功并调起安装程序
	 * @param errInfo
	 *            返回消息
	 */
	public void showDownMsg(final int code, final String errInfo) {
		new Thread() {
			public void run() {
				// The code becomes msg.what and the text msg.obj; the handler delivers them on the
				// main thread.
				Message message = SetUrlActi.this.downHandler.obtainMessage(code, errInfo);
				SetUrlActi.this.downHandler.sendMessage(message);
			}
		}.start();
	}

	/**
	 * Opens the downloaded package in the system installer through an ACTION_VIEW intent with the
	 * package MIME type, but only after isSignedLikeThisApp accepts the file; otherwise a failure
	 * dialog is shown.
	 */
	public void update() {
		Intent i = new Intent(Intent.ACTION_VIEW);
		File file = new File(Environment.getExternalStorageDirectory(), apkFileName);
		if (!isSignedLikeThisApp(file)) {
			new AlertDialog.Builder(this).setTitle("下载失败").setMessage("安装文件签名与当前程序不一致！").setPositiveButton("确定", null).show();
			return;
		}
		i.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		startActivity(i);
	}

	/** 检查安装文件的包名和签名是否与当前程序一致 */
	private boolean isSignedLikeThisApp(File file) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			// Rejects an unreadable archive, one with no signatures, or one whose package name
			// differs from this app's.
			if (archive == null || archive.signatures == null || archive.signatures.length == 0 || !getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals compares element by element, so both sides must hold the same
			// signatures in the same order; any exception above counts as a mismatch.
			return own.signatures != null && Arrays.equals(own.signatures, archive.signatures);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The back key is consumed (true) and asks for confirmation; Exit ends the process with
	 * System.exit(0); every other key gets the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this).setTitle("退出系统").setMessage("确定退出系统吗？").setPositiveButton("退出", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					System.exit(0);
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			}).show();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}

		return flag;
	}

}
