/*
 * Stand-in for the game (C++, not in this repository): receives the calls that Cocos2dxActivity
 * makes to its native methods, and keeps them in order, as "setPay(false, 3)" and the like.
 */
package com.valnomex.shadows;

import com.valnomex.starTowers.Cocos2dxActivity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Cocos2dxActivity.class)
public class ShadowCocos2dxActivity extends ShadowNativeActivity {
    public static final List<String> received = new ArrayList<>();

    @Implementation
    protected void setPay(boolean success, int id) {
        received.add("setPay(" + success + ", " + id + ")");
    }

    @Implementation
    protected void setOffWall(boolean success, int count) {
        received.add("setOffWall(" + success + ", " + count + ")");
    }

    @Implementation
    protected void shareType(int code, int type, int index, String str) {
        received.add("shareType(" + code + ", " + type + ", " + index + ", " + str + ")");
    }
}
