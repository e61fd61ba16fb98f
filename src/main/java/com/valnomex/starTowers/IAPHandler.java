package com.valnomex.starTowers;

import android.os.Handler;

/**
 * Handler on the activity's main looper that IAPListener is built with.
 */
public class IAPHandler extends Handler {
	public IAPHandler(Cocos2dxActivity activity) {
		// Messages run on the activity's main thread, whichever thread sends them.
		super(activity.getMainLooper());
	}
}
