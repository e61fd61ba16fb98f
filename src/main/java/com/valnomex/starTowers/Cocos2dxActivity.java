/*
 * A NativeActivity that collects device and network details at startup and hands them to native
 * code as JSON. It also bridges native calls to a carrier billing SDK, social sharing, an offer
 * wall and analytics. Most static entry points post a message code to the Handler hd, so SDK calls
 * and dialogs run on the looper of the thread that created the activity. Each static entry point
 * dereferences the static main, so onCreate must have run first. A payment records its id and
 * code, initializes the billing SDK if needed, then orders; IAPListener reports the outcome
 * through the native setPay.
 */
package com.valnomex.starTowers;

import android.app.AlertDialog;
import android.app.NativeActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.fenreren.Dianle;
import com.fenreren.GetTotalMoneyListener;
import com.fenreren.SpendMoneyListener;
import com.igexin.sdk.PushManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.common.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

import org.apache.http.conn.util.InetAddressUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Cocos2dxActivity extends NativeActivity implements
		GetTotalMoneyListener, SpendMoneyListener {
	/**
	 * Filled once by getInfo during onCreate and read back by getJsonValue; any of them may be
	 * null when the platform returns nothing.
	 */
	public static String device, mac, deviceModel, phoneType, deviceType,
			deviceVersion, osVersion, softwareVersion;
	private static String TAG = "Cocos2dxActivity:MMPAY";
	public static int netEnvironment = 0;// 0 WIFI, 1 fast mobile, 2 slow mobile, -1 offline
	/**
	 * Set true only in onInitFinish; pay uses it to choose between ordering at once and
	 * initializing the billing SDK first.
	 */
	static boolean isMMInit = false;
	private static final String APPID = "YOUR_MM_APPID";
	private static final String APPKEY = "YOUR_MM_APPKEY";
	/**
	 * -1 means no payment is pending; onInitFinish uses it to decide whether to continue into an
	 * order, and onBillingFinish puts it back to -1.
	 */
	static int payid = -1;
	static Cocos2dxActivity main;
	static String payCode = "";
	/**
	 * Created lazily by handler message 1 and reused for every later progress message.
	 */
	static ProgressDialog pd;
	static IAPListener listener;
	static Purchase purchase;

	/**
	 * The network value is sent as text, e.g. -1 becomes "-1", and the channel ids come from
	 * string resources. A JSONException is only printed, so whatever was put so far is still
	 * returned; JSONObject.put with a null value stores no key, so missing fields are omitted.
	 */
	public static String getJsonValue() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("mac", mac);
			obj.put("device", device);
			obj.put("deviceType", deviceType);
			obj.put("deviceModel", deviceModel);
			obj.put("phoneType", phoneType);
			obj.put("deviceVersion", deviceVersion);
			obj.put("osVersion", osVersion);
			obj.put("softwareVersion", softwareVersion);
			obj.put("netEnvironment", netEnvironment + "");
			obj.put("channelId",
					main.getResources().getString(R.string.channelId));
			obj.put("paychannelId",
					main.getResources().getString(R.string.payChannelId));
			obj.put("offwallchannelId",
					main.getResources().getString(R.string.offwallChannelId));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before getInfo, which reads main for its system services.
		main = this;
		getInfo();
		PushManager.getInstance().initialize(this.getApplicationContext());
		initShareSDK();
		Log.LOG = true;
		// 1000 * 60 * 5 = 300000 ms, i.e. five minutes.
		MobclickAgent.setSessionContinueMillis(1000 * 60 * 5);
	}

	private static void initDianle() {
		// Message 5 runs the offer wall SDK setup on the handler's looper.
		main.hd.sendEmptyMessage(5);
	}

	private static void showoffwall() {
		main.hd.sendEmptyMessage(3);
	}

	private void initMM() {
		hd.sendEmptyMessage(7);
	}

	@Override
	protected void onDestroy() {
		ShareSDK.stopSDK(this);
		// The static dialog belongs to this activity's window: a new activity makes its own.
		if (pd != null) {
			dismissProgressDialog();
			pd = null;
		}
		super.onDestroy();
	}

	public static void initShareSDK() {
		ShareSDK.initSDK(main, "YOUR_SHARESDK_APP_KEY");
	}

	public static void showTastMessage(String msg) {
		// Posting to hd lets callers on any thread show the toast.
		main.hd.post(() -> Toast.makeText(main, msg, Toast.LENGTH_SHORT).show());
	}

	public static void showWaitDialog(String msg) {
		main.startProDialog(msg);
	}

	private void payFinish() {
		setPay(true, payid);
	}

	private static void mmpay(String code) {
		// Orders a quantity of 1; purchase and listener must already have been set by handler
		// message 7.
		purchase.order(main, code, 1, listener);
	}

	public static void pay(String code, int id) {
		payid = id;
		payCode = code;
		// Message 9 begins the "enter_charge" analytics event, which onBillingFinish ends; it is
		// queued ahead of the dialog, order and init messages sent below.
		main.hd.sendEmptyMessage(9);
		if (isMMInit) {
			main.MMpay();
		} else {
			main.initMM();
		}
	}

	/**
	 * Shows the wait dialog now and places the order 1000 ms later as message 0, carrying the
	 * payCode current at send time.
	 */
	public void MMpay() {
		startProDialog("请稍后...");
		Message msg = Message.obtain();
		msg.what = 0;
		msg.obj = payCode;
		main.hd.sendMessageDelayed(msg, 1000);
	}

	/**
	 * Dispatches on message codes: 0 orders, 1 shows the progress text, 2 shows a prepared
	 * AlertDialog.Builder, 3 opens the offer wall, 4 queries the offer wall balance, 5 sets up the
	 * offer wall SDK, 6 reports points to native code, 7 initializes billing, 9 starts the
	 * analytics event; any other code is ignored.
	 */
	Handler hd = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				mmpay((String) msg.obj);
				break;
			case 1:
				String text = (String) msg.obj;
				if (pd == null) {
					pd = new ProgressDialog(main);
					pd.setCanceledOnTouchOutside(false);
				}
				// The single dialog is dismissed before its text changes and shown again, so
				// repeated messages update one dialog instead of stacking new ones.
				pd.dismiss();
				pd.setMessage(text);
				pd.show();
				break;
			case 2:
				AlertDialog.Builder b = (AlertDialog.Builder) msg.obj;
				b.show();
				break;
			case 3:
				Dianle.showOffers(Cocos2dxActivity.this);
				break;
			case 4:
				Dianle.getTotalMoney(Cocos2dxActivity.this,
						Cocos2dxActivity.this);
				break;
			case 5:
				Dianle.initDianleContext(
						main,
						"YOUR_DIANLE_APP_ID",
						main.getResources().getString(R.string.dianle));
				Dianle.setCustomActivity("com.fenreren.DianleOfferActivity");
				Dianle.setCustomService("com.fenreren.DianleOfferHelpService");
				break;
			case 6:
				// The long point is narrowed to int, then cleared so the same balance is not
				// reported twice.
				setOffWall(true, (int) point);
				point = 0;
				break;
			case 7:
				// onInitFinish on this listener continues any pending payment once init completes.
				listener = new IAPListener(new IAPHandler(main));
				startProDialog("正在初始化，请稍后...");
				purchase = Purchase.getInstance();
				try {
					purchase.setAppInfo(APPID, APPKEY);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				purchase.init(main, listener);
				break;
			case 9:
				MobclickAgent.setDebugMode(true);
				MobclickAgent.onEventBegin(main, "enter_charge");
				break;

			default:
				break;
			}
		};
	};
	/**
	 * Written by getTotalMoneySuccessed and consumed by handler message 6.
	 */
	long point = 0;

	void startProDialog(String text) {
		Message msg = Message.obtain();
		msg.what = 1;
		msg.obj = text;
		hd.sendMessage(msg);
	}

	private native void shareType(int code, int type, int index, String str);

	private static PlatformActionListener pa = null;

	/**
	 * type 1 shares to Sina Weibo, 3 to Wechat Moments, and any other value to Tencent Weibo. Each
	 * call builds its own listener, which reports that call's type.
	 */
	public static void share(String url, String msg, String imgpath, int type) {
		pa = new PlatformActionListener() {

			@Override
			public void onError(Platform platform, int action, Throwable t) {
				android.util.Log.e("weiboshare", "onError");
				// Reports code 0 with the platform action and the error text; onComplete reports
				// code 1 and onCancel reports nothing to native code.
				main.shareType(0, type, action, t.getMessage());
			}

			@Override
			public void onComplete(Platform platform, int action,
					HashMap<String, Object> res) {
				android.util.Log.e("weiboshare", "onComplete");
				main.shareType(1, type, action, null);

			}

			@Override
			public void onCancel(Platform platform, int action) {
				android.util.Log.e("weiboshare", "onCancel");
			}
		};
		initShareSDK();
		// Both branches fill WechatMoments.ShareParams; the Weibo platforms receive the same
		// params class.
		if (type != 3) {
			Platform platform = ShareSDK.getPlatform(main,
					(type == 1) ? SinaWeibo.NAME : TencentWeibo.NAME);
			WechatMoments.ShareParams sp = new WechatMoments.ShareParams();
			sp.setTitle(main.getString(R.string.app_name));
			sp.setText(msg);
			sp.setShareType(1);
			// The url is set only when non-null and non-empty; otherwise the share carries title
			// and text alone.
			if (null != url && url.length() > 0) {
				sp.setUrl(url);
			}
			platform.setPlatformActionListener(pa); // 设置分享事件回调
			platform.share(sp);
		} else {
			Platform squarePlatform = ShareSDK.getPlatform(main,
					WechatMoments.NAME);
			WechatMoments.ShareParams sp = new WechatMoments.ShareParams();
			sp.setTitle(main.getString(R.string.app_name)); // 在这里调用ShareParams的set方法
			sp.setText(msg); // 在这里调用ShareParams的set方法
			sp.setShareType(1); // 在这里调用ShareParams的set方法
			if (null != url && 0 < url.length()) {
				sp.setUrl(url);
			}
			squarePlatform.setPlatformActionListener(pa);
			squarePlatform.share(sp);
		}
	}

	public void showDialog(String title, String msg) {
		// The builder is made on the calling thread but shown by hd through message 2.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setPositiveButton("确定", null);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(msg);
		Message m = Message.obtain();
		m.obj = builder;
		m.what = 2;
		hd.sendMessage(m);
	}

	/**
	 * Uses the interface that owns the first non-loopback IPv4 address and renders its hardware
	 * address with byte2hex. Any exception, including a null interface, leaves the empty string.
	 */
	public static String getLocalMacAddressFromIp(Context mContext) {
		String mac_s = "";
		try {
			byte[] mac;
			NetworkInterface ne = NetworkInterface
					.getByInetAddress(InetAddress.getByName(getLocalIpAddress()));
			mac = ne.getHardwareAddress();
			if (mac != null && mac.length > 0) {
				mac_s = byte2hex(mac);
			} else {
				mac_s = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mac_s;
	}

	/**
	 * Returns the first non-loopback IPv4 address in interface enumeration order, or null when
	 * none exists or enumeration throws SocketException.
	 */
	private static String getLocalIpAddress() {
		try {
			ArrayList<NetworkInterface> nilist = Collections
					.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface ni : nilist) {
				ArrayList<InetAddress> ialist = Collections.list(ni
						.getInetAddresses());
				for (InetAddress address : ialist) {
					if (!address.isLoopbackAddress()) {
						String ipv4 = address.getHostAddress();
						if (InetAddressUtils.isIPv4Address(ipv4))
							return ipv4;
					}
				}
			}

		} catch (SocketException ex) {

			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * 方法名 ：byte2hex 功能 ：转换字节数组为16进制字串 参数： 输入字节数组 结果 ：输出字串值
	 */
	private static String byte2hex(byte[] b) {
		StringBuffer hs = new StringBuffer(b.length);
		String stmp = "";
		int len = b.length;
		for (int n = 0; n < len; n++) {
			// Masking with 0xFF stops sign extension: byte -1 gives "ff" rather than "ffffffff".
			// Single digits get a leading zero, so {0x0A, 0xFF} yields "0aff".
			stmp = Integer.toHexString(b[n] & 0xFF);
			if (stmp.length() == 1)
				hs = hs.append("0").append(stmp);
			else
				hs = hs.append(stmp);
		}
		return String.valueOf(hs);
	}

	private void getInfo() {
		TelephonyManager mTm = (TelephonyManager) main
				.getSystemService(Context.TELEPHONY_SERVICE);
		device = mTm.getDeviceId();
		// Falls back to the subscriber id when no device id is available.
		if (device == null) {
			device = mTm.getSubscriberId();
		}
		deviceModel = Build.MODEL;
		deviceVersion = getBasebandVersion();
		osVersion = Build.VERSION.RELEASE;
		softwareVersion = getVersionName();
		mac = getLocalMacAddressFromIp(main);
		deviceType = "android";
		phoneType = "android";
		ConnectivityManager connectMgr = (ConnectivityManager) main
				.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo info = connectMgr.getActiveNetworkInfo();
		// A failover connection, or none at all, counts as offline (-1).
		if (null != info && info.isAvailable() && info.isConnected()
				&& !info.isFailover()) {
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				netEnvironment = 0;
			} else {
				// A subtype outside both lists leaves netEnvironment at its previous value, which
				// is 0 on a first run.
				switch (info.getSubtype()) {
				// slow mobile networks
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_CDMA:
					netEnvironment = 2;
					break;
				// fast mobile networks
				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_HSDPA:

				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
				case TelephonyManager.NETWORK_TYPE_LTE:
				case TelephonyManager.NETWORK_TYPE_EHRPD:
					netEnvironment = 1;
					break;
				}
			}
		} else {
			netEnvironment = -1;
		}
	}

	/**
	 * Returns null if the package manager cannot find this package.
	 */
	private String getVersionName() {
		PackageManager packageManager = main.getPackageManager();
		PackageInfo packInfo = null;
		try {
			packInfo = packageManager.getPackageInfo(main.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		return packInfo.versionName;
	}

	/**
	 * Calls SystemProperties.get through reflection, which yields "no message" when the baseband
	 * property is unset; any reflection failure falls back to the kernel version.
	 */
	private String getBasebandVersion() {
		String baseVer;
		try {
			Class<?> cl = Class.forName("android.os.SystemProperties");
			Object invoker = cl.newInstance();
			Method m = cl.getMethod("get", new Class[] { String.class,
					String.class });
			Object result = m.invoke(invoker, new Object[] {
					"gsm.version.baseband", "no message" });
			baseVer = (String) result;
		} catch (Exception e) {
			baseVer = getKernelVersion();
		}
		return baseVer;
	}

	/**
	 * Joins every line of /proc/version without separators and returns the token after the first
	 * "version ". For example "Linux version 3.4.0-g1 (build@host)" gives "3.4.0-g1".
	 */
	private String getKernelVersion() {
		String kernelVer = "";
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream("/proc/version");
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return kernelVer;
		}
		BufferedReader bufferedReader = new BufferedReader(
				new InputStreamReader(inputStream), 8 * 1024);
		String info = "";
		String line = "";
		try {
			while ((line = bufferedReader.readLine()) != null) {
				info += line;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				bufferedReader.close();
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		try {
			if (info != "") {
				final String keyword = "version ";
				int index = info.indexOf(keyword);
				line = info.substring(index + keyword.length());
				index = line.indexOf(" ");
				// If no space follows the token, indexOf gives -1, substring throws, and the empty
				// string is returned.
				kernelVer = line.substring(0, index);
			}
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}

		return kernelVer;
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	private static void getOffWall() {
		// The balance arrives asynchronously in getTotalMoneySuccessed.
		main.hd.sendEmptyMessage(4);
	}

	public class IAPListener implements OnPurchaseListener {
		private IAPHandler iapHandler;

		public IAPListener(IAPHandler iapHandler) {
			this.iapHandler = iapHandler;
		}

		// 初始化回调
		@Override
		public void onInitFinish(int code) {
			android.util.Log.d(TAG, "Init finish, status code = " + code);

			// Init counts as done whatever the status code; a payment waiting on init proceeds
			// straight to ordering.
			isMMInit = true;
			dismissProgressDialog();
			if (payid != -1) {
				MMpay();
			}
		}

		// 计费业务回调
		@Override
		public void onBillingFinish(int code, HashMap arg1) {
			android.util.Log.d(TAG, "billing finish, status code = " + code);
			String result = "订购结果：订购成功";

			switch (code) {
			// 订购成功
			case 102:
			case 104:
				// Codes 102 and 104 both count as success and call the native setPay with true.
				payFinish();
				break;
			// 订购失败。结果中会给出错误码及相应错误原因。
			default:
				result = "订购结果：" + Purchase.getReason(code);
				setPay(false, payid);
			}
			// Cleared after success or failure so a later init callback does not reorder.
			payid = -1;
			MobclickAgent.onEventEnd(main, "enter_charge");
			dismissProgressDialog();
			System.out.println(result);
		}

		// 查询订购关系的回调。
		@Override
		public void onQueryFinish(int code, HashMap arg1) {
			android.util.Log.d(TAG, "license finish, status code = " + code);

			dismissProgressDialog();
		}

		@Override
		public void onBeforeDownload() {
		}

		@Override
		public void onAfterDownload() {
		}

		@Override
		public void onBeforeApply() {
		}

		@Override
		public void onAfterApply() {
		}

		@Override
		public void onUnsubscribeFinish(int code) {
			String result = "退订结果：" + Purchase.getReason(code);

			System.out.println(result);
			dismissProgressDialog();

		}
	}

	protected void dismissProgressDialog() {
		// Expects pd to have been created by handler message 1.
		pd.dismiss();
	}

	private native void setPay(boolean success, int id);

	native void setOffWall(boolean success, int count);

	@Override
	public void spendMoneyFailed(String message) {
	}

	@Override
	public void spendMoneySuccess(long amount) {
		// The amount argument is ignored; message 6 reports the balance kept in point.
		main.hd.sendEmptyMessage(6);
	}

	@Override
	public void getTotalMoneyFailed(String message) {
	}

	@Override
	public void getTotalMoneySuccessed(String message, long amount) {
		// Spends the whole balance at once, e.g. a balance of 30 spends 30 and holds 30 in point
		// until message 6 reports it; a balance of 0 spends nothing.
		point = 0;
		if (amount > 0) {
			point = amount;
			Dianle.spendMoney(this, (int) point, this);
		}
	}
}
