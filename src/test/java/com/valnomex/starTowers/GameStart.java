package com.valnomex.starTowers;

import android.content.Context;
import android.content.Intent;

import com.valnomex.shadows.ShadowCocos2dxActivity;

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
		// The launcher activity is read from the manifest, so this starts whatever activity the
		// manifest declares.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends android.app.Activity> activity = Class.forName(launch.getComponent().getClassName())
				.asSubclass(android.app.Activity.class);
		Robolectric.buildActivity(activity, launch).setup();
		System.out.println("getJsonValue: " + Cocos2dxActivity.getJsonValue());
		// This goes through the same reflective call as the tests, then idles the main looper so
		// posted callbacks have reached the game.
		Cocos2dxActivityTest.call("initDianle");
		System.out.println("the game received: " + ShadowCocos2dxActivity.received);
	}
}
