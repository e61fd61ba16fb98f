/*
 * Tests Cocos2dxActivity under Robolectric. Each test first resets static state, then launches the
 * manifest's launcher activity, so every test starts from the same state. The test then drives the
 * activity's static entry points and runs the main looper, so that work they post actually runs.
 * It checks three records: the calls the game received, kept in ShadowCocos2dxActivity.received;
 * the analytics events, kept in MobclickAgent.events; and what the stubbed SDKs were handed.
 */
package com.valnomex.starTowers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.fenreren.DianleOfferActivity;
import com.fenreren.DianleOfferHelpService;
import com.umeng.analytics.MobclickAgent;
import com.valnomex.shadows.ShadowCocos2dxActivity;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;

import mm.purchasesdk.Purchase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Cocos2dxActivityTest {
	private ActivityController<Cocos2dxActivity> controller;
	private Cocos2dxActivity activity;

	@Before
	public void start() {
		// These statics belong to the class, not to one activity, so values set by an earlier test
		// would carry into this one without the reset.
		Cocos2dxActivity.isMMInit = false;
		Cocos2dxActivity.payid = -1;
		Cocos2dxActivity.pd = null;
		// The Purchase stub keeps its answer in a static, so a test that switched it to paid would
		// otherwise leak that answer into later tests.
		Purchase.answerPaid(false);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.valnomex.starTowers");
		controller = Robolectric.buildActivity(Cocos2dxActivity.class, launch).setup();
		activity = controller.get();
		// setup() has already run onResume, which records "resume". Clearing the lists here leaves
		// each test only the events and game calls that it caused itself.
		MobclickAgent.events.clear();
		ShadowCocos2dxActivity.received.clear();
	}

	/** The game calls its entry points through JNI, which ignores their access. */
	public static void call(String name) throws Exception {
		// Only a static method with no parameters can be found and invoked this way, because the
		// lookup passes no parameter types and invoke gets a null receiver.
		Method method = Cocos2dxActivity.class.getDeclaredMethod(name);
		method.setAccessible(true);
		method.invoke(null);
		idle();
	}

	static void idle() {
		// Runs the main-looper tasks that are due now, including tasks they post in turn. It
		// leaves delayed tasks pending until the clock advances.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startsFromLauncherWithDeviceJson() throws Exception {
		assertEquals(Cocos2dxActivity.class.getName(), activity.getIntent().getComponent().getClassName());
		JSONObject json = new JSONObject(Cocos2dxActivity.getJsonValue());
		assertEquals("channel", json.getString("channelId"));
		assertEquals("paychannel", json.getString("paychannelId"));
		assertEquals("offwallchannel", json.getString("offwallchannelId"));
		assertEquals("android", json.getString("deviceType"));
		assertEquals("1.0", json.getString("softwareVersion"));
		assertTrue(com.igexin.sdk.PushManager.getInstance().isInitialized());
	}

	@Test
	public void payInitsOnceThenOrders() {
		Cocos2dxActivity.pay("code1", 7);
		idle();
		assertTrue(Cocos2dxActivity.pd.isShowing());
		assertEquals(Arrays.asList("begin enter_charge"), MobclickAgent.events);
		// After plain idle() the dialog was still showing, so the answer comes from delayed work.
		// Advancing the clock one second delivers it: the stub answers unpaid by default, which
		// gives setPay(false, 7).
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(Arrays.asList("setPay(false, 7)"), ShadowCocos2dxActivity.received);
		assertEquals(Arrays.asList("begin enter_charge", "end enter_charge"), MobclickAgent.events);
		assertFalse(Cocos2dxActivity.pd.isShowing());

		Cocos2dxActivity.IAPListener first = Cocos2dxActivity.listener;
		Purchase.answerPaid(true);
		Cocos2dxActivity.pay("code2", 8);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The same listener object shows that the second pay reused the first initialisation. With
		// answerPaid(true) the stub answers ORDER_OK, which reaches the game as setPay(true, 8).
		assertSame(first, Cocos2dxActivity.listener);
		assertEquals(Arrays.asList("setPay(false, 7)", "setPay(true, 8)"), ShadowCocos2dxActivity.received);
	}

	@Test
	public void shareReachesPlatformAndReportsItsOwnType() {
		String[] names = {SinaWeibo.NAME, TencentWeibo.NAME, WechatMoments.NAME};
		// type selects names[type - 1]. For example, type 2 reaches TencentWeibo and expects
		// "shareType(1, 2, 9, null)", with 9 being the stub's ACTION_SHARE. Each share appends
		// exactly one entry, so that entry sits at index type - 1.
		for (int type = 1; type <= 3; type++) {
			Cocos2dxActivity.share("http://example.org/" + type, "msg" + type, null, type);
			idle();
			Platform.ShareParams shared = ShareSDK.getPlatform(activity, names[type - 1]).getShared();
			assertEquals("Game", shared.getTitle());
			assertEquals("msg" + type, shared.getText());
			assertEquals("http://example.org/" + type, shared.getUrl());
			assertEquals("shareType(1, " + type + ", " + Platform.ACTION_SHARE + ", null)",
					ShadowCocos2dxActivity.received.get(type - 1));
		}
		// The ShareSDK stub hands back one Platform per name, so this reads the params of this
		// latest WechatMoments share. An empty link must leave the URL unset.
		Cocos2dxActivity.share("", "no link", null, 3);
		idle();
		assertNull(ShareSDK.getPlatform(activity, WechatMoments.NAME).getShared().getUrl());
	}

	@Test
	public void showDialogShowsTitleAndMessage() {
		activity.showDialog("title", "message");
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("title", shadowOf(dialog).getTitle());
		assertEquals("message", shadowOf(dialog).getMessage());
	}

	@Test
	public void waitDialogAndToastShowTheGamesText() {
		Cocos2dxActivity.showWaitDialog("loading");
		Cocos2dxActivity.showTastMessage("hello");
		idle();
		assertTrue(Cocos2dxActivity.pd.isShowing());
		assertEquals("loading", shadowOf(Cocos2dxActivity.pd).getMessage());
		assertEquals("hello", ShadowToast.getTextOfLatestToast());

		ProgressDialog first = Cocos2dxActivity.pd;
		// Destroying the activity must dismiss its dialog. The next wait dialog must then be built
		// on the new activity, which the test checks through the base context wrapped by the
		// dialog.
		controller.destroy();
		assertFalse(first.isShowing());
		activity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
		Cocos2dxActivity.showWaitDialog("again");
		idle();
		assertSame(activity, ((ContextWrapper) Cocos2dxActivity.pd.getContext()).getBaseContext());
		assertTrue(Cocos2dxActivity.pd.isShowing());
	}

	@Test
	public void resumeAndPauseReachAnalytics() {
		controller.pause().resume();
		assertEquals(Arrays.asList("pause", "resume"), MobclickAgent.events);
	}

	@Test
	public void showOffWallStartsHelperServiceAndOfferScreen() throws Exception {
		// initDianle must run first. showoffwall then starts the helper service and afterwards the
		// offer screen, and the queues are read in that order.
		call("initDianle");
		call("showoffwall");
		assertEquals(DianleOfferHelpService.class.getName(),
				shadowOf(activity).getNextStartedService().getComponent().getClassName());
		assertEquals(DianleOfferActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void creditedPointsReachTheGameOnce() throws Exception {
		call("initDianle");
		// The action is the package name plus ".action.add_score.success", which is the filter
		// that Dianle registers. The broadcast credits 30 points to the stored balance.
		activity.sendBroadcast(new Intent("com.valnomex.starTowers.action.add_score.success").putExtra("number", 30));
		idle();
		call("getOffWall");
		assertEquals(Arrays.asList("setOffWall(true, 30)"), ShadowCocos2dxActivity.received);
		// The game hears of the 30 points only once: this second call adds nothing to received.
		call("getOffWall");
		assertEquals(1, ShadowCocos2dxActivity.received.size());
	}
}
