/*
 * A manual runner, not an assertion test. It starts MainActi and follows each activity start. When
 * SetUrlActi appears, it fills in the servUrl system property and presses connect. It prints each
 * screen, the loaded page and any dialog. The loop idles the main looper every 50 ms for at most
 * 1200 rounds, about a minute, and stops at the first dialog or loaded page.
 */
package com.evdalix.app.ent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * App的启动：宿主Robolectric启动入口MainActi，把App启动的每个Activity交给Robolectric，
 * 在服务器设置中输入-DservUrl的地址并点连接，打印所到的画面、对话框和WebActi加载的页面。
 * 不在默认测试中：mvn test -Dtest=Start -DservUrl=127.0.0.1:8090
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Activity acti = Robolectric.buildActivity(MainActi.class).setup().get();
		System.out.println("画面：" + acti.getClass().getSimpleName());
		ActivityController<WebActi> web = null;
		String page = null;
		AlertDialog dialog = null;
		for (int i = 0; i < 1200 && page == null && dialog == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			dialog = ShadowAlertDialog.getLatestAlertDialog();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next == null) {
				continue;
			}
			// 已有的WebActi经onNewIntent收到（singleTask）
			if (web != null && next.getComponent().getClassName().equals(WebActi.class.getName())) {
				web.newIntent(next);
			} else {
				// Other starts are built by reflection from the intent's class name.
				ActivityController<? extends Activity> ctrl = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
				if (ctrl.get() instanceof WebActi) {
					web = (ActivityController<WebActi>) ctrl;
				}
				acti = ctrl.get();
			}
			System.out.println("画面：" + acti.getClass().getSimpleName());
			if (acti instanceof SetUrlActi) {
				((EditText) acti.findViewById(R.id.seturl_et_url)).setText(System.getProperty("servUrl", ""));
				// Connect is pressed each time SetUrlActi appears, with an empty address if
				// servUrl is unset.
				acti.findViewById(R.id.seturl_btn_conn).performClick();
			} else if (web != null && web.get().findViewById(100) != null) {
				// Read only once the view exists, since no page view is there before the server
				// check passes.
				page = shadowOf((WebView) web.get().findViewById(100)).getLastLoadedUrl();
				System.out.println("页面：" + page);
			}
		}
		// A dialog can end the loop before any page loads, e.g. a connect failure.
		if (dialog != null) {
			System.out.println("对话框：" + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
		}
	}

}
