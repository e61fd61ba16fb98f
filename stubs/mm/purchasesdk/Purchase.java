/*
 * Stand-in for China Mobile MM billing's Purchase. Billing is not rebuilt: every order answers
 * unpaid, unless a test's own call to answerPaid says otherwise. Answers are posted to the main
 * looper, never called inline.
 */
package mm.purchasesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Purchase {
    public static final int INIT_OK = 100;
    public static final int ORDER_OK = 102;
    public static final int ORDER_FAILED = 401;
    private static Purchase instance;
    private static boolean paid = false;
    private final Handler main = new Handler(Looper.getMainLooper());

    public static synchronized Purchase getInstance() {
        if (instance == null) {
            instance = new Purchase();
        }
        return instance;
    }

    /** For tests only: makes the next orders answer paid (true) or unpaid (false). */
    public static void answerPaid(boolean answer) {
        paid = answer;
    }

    public static String getReason(int code) {
        return code == ORDER_OK ? "订购成功" : String.valueOf(code) + " 订购失败：未付费";
    }

    public void setAppInfo(String appId, String appKey) {
    }

    public void init(Context context, final OnPurchaseListener listener) {
        main.post(() -> listener.onInitFinish(INIT_OK));
    }

    public void order(Context context, String payCode, int count, final OnPurchaseListener listener) {
        final int code = paid ? ORDER_OK : ORDER_FAILED;
        main.post(() -> listener.onBillingFinish(code, null));
    }
}
