/*
 * Stand-in for the Dianle offer wall's balance callback, as Cocos2dxActivity implements it.
 */
package com.fenreren;

public interface GetTotalMoneyListener {
    void getTotalMoneySuccessed(String message, long amount);

    void getTotalMoneyFailed(String message);
}
