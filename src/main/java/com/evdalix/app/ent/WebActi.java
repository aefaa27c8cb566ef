/*
 * Hosts the Cordova page and offers static helpers that all act on the most recently created
 * instance, kept in acti. Each creation or new intent runs doInit. An intent marked servOk=Y, or
 * one carrying any sysCode, loads launchUrl. Any other intent sends the app's identity to
 * SetUrlActi instead. connServ asks the server off the UI thread, keeps the reply in
 * connServResult and, on a usable reply, starts EvdalixService. Page parameters, the last connect
 * reply and the exit-press time are static, so they outlive a single instance.
 */
package com.evdalix.app.ent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaActivity;
import org.apache.http.util.EncodingUtils;

/**
 * 主体页Activity，供EvdalixPlugin调用
 */
public class WebActi extends CordovaActivity {

	private static final String sysCode = "EvdalixEnt";
	private static final String apkFileName = "EvdalixEnt.apk";
	/**
	 * App-private file that setInfos overwrites and getInfos reads back; it lives in internal
	 * storage, not in the instance, so a new WebActi still sees its text.
	 */
	private static final String infosFileName = "EvdalixInfosEnt.txt";

	/* 当前运行的实例 */
	private static WebActi acti;
	/* 供下一页面使用的参数 */
	private static Map<String, String> prevParas = new HashMap<String, String>();
	/**
	 * Empty while a connServ call is pending or before any call; afterwards it holds the server
	 * reply or CONN_ERR, or is empty again when the reply was null.
	 */
	private static String connServResult = "";
	/**
	 * Time of the last press that prompted; starting at 0 makes the first press always prompt.
	 */
	private static long exitTime = 0;

	/**
	 * Both keep their old value when a new intent lacks the extra, so an intent carrying only
	 * servOk keeps the earlier tmpFileName.
	 */
	private String servUrl = "";
	private String tmpFileName = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every static method dereferences acti, so none may run before the first onCreate; a
		// newer instance replaces the reference.
		acti = this;

		ActiManager.getInstance().addActivity(this);

		doInit();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// 需要重新设置，否则intent会一直为旧的值
		setIntent(intent);

		doInit();
	}

	private void doInit() {
		Intent intent = getIntent();
		if (intent.hasExtra("servUrl")) {
			servUrl = intent.getStringExtra("servUrl");
		}
		if (intent.hasExtra("tmpFileName")) {
			tmpFileName = intent.getStringExtra("tmpFileName");
		}
		// 服务器已检查过，直接加载页面
		if ("Y".equals(intent.getStringExtra("servOk")) || intent.hasExtra("sysCode")) {
			// Reached when servOk is exactly Y or a sysCode extra exists with any value; returning
			// here means SetUrlActi is not started.
			loadUrl(launchUrl);
			return;
		}

		// 否则转到服务器设置
		Intent setIntt = new Intent(this, SetUrlActi.class);
		setIntt.putExtra("servUrl", servUrl);
		setIntt.putExtra("tmpFileName", tmpFileName);
		// verCode travels as an int extra here, while connServ gives it to the service as a
		// String, so each receiver must read the matching type.
		setIntt.putExtra("verCode", Integer.parseInt(getAppCode("verCode")));
		setIntt.putExtra("verName", getAppCode("verName"));
		setIntt.putExtra("sysCode", sysCode);
		setIntt.putExtra("apkFileName", apkFileName);
		startActivity(setIntt);
	}

	/** 确认退出系统 */
	public static void sureExit() {
		acti.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(acti).setTitle("退出系统").setMessage("确定退出系统吗？").setPositiveButton("退出", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActiManager.getInstance().exit();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).show();
			}
		});
	}

	/** 2秒内再按一次退出系统 */
	public static void toastExit() {
		acti.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Example: with exitTime 0, a press at 10000 ms prompts and stores 10000; a press
				// at 11500 (1500 ≤ 2000) exits, while one at 12100 prompts again and restarts the
				// window.
				if ((System.currentTimeMillis() - exitTime) > 2000) {
					Toast.makeText(acti, "再按一次退出系统", Toast.LENGTH_SHORT).show();
					exitTime = System.currentTimeMillis();
				} else {
					ActiManager.getInstance().exit();
				}
			}
		});
	}

	public static void setPrevParas(String key, String value) {
		// The map is static, so a value stays readable across pages and instances; a repeated key
		// overwrites the earlier value.
		prevParas.put(key, value);
	}

	public static String getPrevParas(String key) {
		String value = prevParas.get(key);
		return value == null ? "" : value;
	}

	public static String getServUrl() {
		return acti.servUrl;
	}

	public static void callPhone(String phone) {
		acti.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone)));
	}

	public static void openBrowser(String url) {
		acti.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/** 连接服务器，成功后启动新消息服务 */
	public static void connServ(final String servUrl, final String stafId) {
		// Cleared first so a caller polling getConnServResult sees empty until this call's reply
		// arrives, not the previous reply.
		connServResult = "";
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return EvdalixService.getMsgLine(servUrl, stafId);
			}

			@Override
			protected void onPostExecute(String result) {
				if (result == null) {
					result = "";
				}
				connServResult = result;
				// No service starts for an empty reply or CONN_ERR; the tests get CONN_ERR from a
				// port where nothing listens.
				if (result.equals("") || result.equals("CONN_ERR")) {
					return;
				}
				Intent intent = new Intent(acti, EvdalixService.class);
				intent.putExtra("servUrl", servUrl);
				// tmpFileName comes from the current instance, but servUrl is the argument, which
				// can differ from the instance's servUrl.
				intent.putExtra("tmpFileName", acti.tmpFileName);
				intent.putExtra("sysCode", sysCode);
				intent.putExtra("verCode", getAppCode("verCode"));
				intent.putExtra("stafId", stafId);
				acti.startService(intent);
			}
		};
		task.execute();
	}

	public static String getConnServResult() {
		return connServResult;
	}

	public static void setInfos(String infos) {
		FileOutputStream fos = null;
		try {
			fos = acti.openFileOutput(infosFileName, Context.MODE_PRIVATE);
			fos.write(infos.getBytes());
			fos.flush();
			fos.close();
		} catch (Exception e) {
		} finally {
			// Every failure is swallowed, so the caller cannot tell whether the text was stored.
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public static String getInfos() {
		String infos = "";
		FileInputStream fis = null;
		try {
			// A missing file throws here and is swallowed, so getInfos returns empty before the
			// first setInfos.
			fis = acti.openFileInput(infosFileName);
			// 读取文件所有文本内容
			int len = fis.available();
			if (len > 0) {
				byte[] buffer = new byte[len];
				fis.read(buffer);
				infos = EncodingUtils.getString(buffer, "UTF-8");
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
		return infos;
	}

	/** sysCode、verCode、verName */
	public static String getAppCode(String name) {
		if (name.equals("sysCode")) {
			return sysCode;
		}
		try {
			PackageInfo info = acti.getPackageManager().getPackageInfo(acti.getPackageName(), 0);
			if (name.equals("verCode")) {
				return info.versionCode + "";
			} else if (name.equals("verName")) {
				return info.versionName;
			}
		} catch (Exception e) {
		}
		// Reached for any other name, e.g. "other", or when the package lookup throws.
		return "";
	}

}
