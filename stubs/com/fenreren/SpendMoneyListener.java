/*
 * Stand-in for the Dianle offer wall's spend callback, as Cocos2dxActivity implements it.
 */
package com.fenreren;

public interface SpendMoneyListener {
    void spendMoneySuccess(long amount);

    void spendMoneyFailed(String message);
}
