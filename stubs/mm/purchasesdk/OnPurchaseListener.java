/*
 * Stand-in for China Mobile MM billing's purchase listener: the callbacks that
 * Cocos2dxActivity.IAPListener implements.
 */
package mm.purchasesdk;

import java.util.HashMap;

public interface OnPurchaseListener {
    void onInitFinish(int code);

    void onBillingFinish(int code, HashMap arg1);

    void onQueryFinish(int code, HashMap arg1);

    void onBeforeDownload();

    void onAfterDownload();

    void onBeforeApply();

    void onAfterApply();

    void onUnsubscribeFinish(int code);
}
