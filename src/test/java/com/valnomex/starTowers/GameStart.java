package com.valnomex.starTowers;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.valnomex.shadows.ShadowCocos2dxActivity;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The program's start under Robolectric, its host here (run it with `mvn -q test -Dtest=GameStart`):
 * launches the manifest's launcher activity, then plays the game's first calls.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends android.app.Activity> activity = Class.forName(launch.getComponent().getClassName())
				.asSubclass(android.app.Activity.class);
		Robolectric.buildActivity(activity, launch).setup();
		// The game calls its entry points through JNI, which ignores their access.
		System.out.println("getJsonValue: " + Cocos2dxActivity.getJsonValue());
		Method initDianle = Cocos2dxActivity.class.getDeclaredMethod("initDianle");
		initDianle.setAccessible(true);
		initDianle.invoke(null);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("the game received: " + ShadowCocos2dxActivity.received);
	}
}
