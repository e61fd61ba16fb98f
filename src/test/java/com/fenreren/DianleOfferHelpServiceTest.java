/*
 * Robolectric tests that drive the offer helper service the way the game does. Broadcasts carrying
 * offer extras go to the app, and a local HTTP server serves the downloads. Paths ending in ".apk"
 * get the build's resource APK and any other path a short text body, while paths starting with
 * "/slow" hold their body until the release latch opens. Assertions read toasts, started
 * activities, sent broadcasts, preferences and the static lists and report logs that setUp clears.
 * Background work is awaited with waitFor.
 */
package com.fenreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;
import com.valnomex.shadows.ShadowCocos2dxActivity;
import com.valnomex.starTowers.Cocos2dxActivity;
import com.valnomex.starTowers.Cocos2dxActivityTest;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DianleOfferHelpServiceTest {
    private static final String PKG = "com.example.offer";
    /** The build's resource APK: a real APK that the package manager reads. */
    private static final byte[] APK = read("target/resources.ap_");
    /**
     * Opened once per test, either by the test itself or by tearDown, to let held "/slow"
     * responses finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private Application app;
    private DianleOfferHelpService service;

    /**
     * Runs during class initialisation, so a missing resource file fails the whole class at load.
     */
    private static byte[] read(String path) {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // With storage mounted, CacheDirs returns a folder, so save paths point at real files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Settings.Secure.putInt(app.getContentResolver(), "install_non_market_apps", 1);
        // These lists and logs are static and outlive a test, so each test starts with them empty.
        DianleOfferHelpService.successList.clear();
        DianleOfferHelpService.pendingOpenList.clear();
        TaskReporter.queued.clear();
        TaskReporter.opened.clear();
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pooled executor lets a held "/slow" response block one thread while other requests are
        // still served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".apk") ? APK : "no apk".getBytes();
            // The full length goes out with the headers first, so during a held body the client
            // already knows its total and waits in its read.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/slow")) {
                    release.await();
                }
                out.write(body);
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        service = Robolectric.buildService(DianleOfferHelpService.class).create().get();
    }

    @After
    public void tearDown() {
        // Releases any held response before the server stops, so no handler thread stays blocked.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * The action is the package name plus ".android.intent.action." plus the name, the prefix
     * ActionReceiver strips. The extras fill every field the tests check, with 25 points.
     */
    private Intent offer(String action, int type, String path) {
        return new Intent(String.valueOf(app.getPackageName()) + ".android.intent.action." + action)
                .putExtra("type", type).putExtra("number", 25).putExtra("name", "offer")
                .putExtra("app_name", "Offer").putExtra("package_name", PKG).putExtra("hint", "try it")
                .putExtra("offer_key", "o1").putExtra("ad_key", "a1").putExtra("verified", "0")
                .putExtra("download_url", url(path));
    }

    /**
     * Idling the main looper lets registered receivers run before send returns.
     */
    private void send(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 200 times with 50 ms sleeps, about 10 seconds in all, idling the main looper
     * each time so posted work and toasts land; the test fails on timeout.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }

    /**
     * Writes the APK at the path a download of the test offer uses, so that offer's file is
     * already present.
     */
    private File savedApk() throws Exception {
        File apk = new File(new DownloadTask(offer("add_downloading_app", 3, "").getExtras()).getSavePath());
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), APK);
        return apk;
    }

    /**
     * Installs the offer package with a launcher activity, so launch intents for it resolve to
     * PKG/.Main.
     */
    private void installOffer() {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        info.applicationInfo.icon = android.R.drawable.sym_def_app_icon;
        pm.installPackage(info);
        ComponentName main = new ComponentName(PKG, PKG + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Sends the same offer three times. The first is queued and reported, and the second gets a
     * different toast while the held download runs. Once the download ends and the installer
     * opens, the third opens the installer again for the same file.
     */
    @Test
    public void downloadOpensInstallerOnce() throws Exception {
        Intent add = offer("add_downloading_app", 3, "/slow.apk");
        send(add);
        assertEquals("Offer已加入下载队列...请稍候...", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(PKG), TaskReporter.queued);
        send(add);
        assertEquals("Offer 已加入下载任务中或已下载完成！", ShadowToast.getTextOfLatestToast());
        release.countDown();

        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent installer = nextStarted();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        File apk = new File(installer.getData().getPath());
        assertTrue(apk.exists());
        assertTrue(PrefsUtil.loadString(app, "downedAppList").contains(PKG));
        assertTrue(service.downloadQueue.isEmpty());

        send(add);
        assertEquals(Uri.fromFile(apk), nextStarted().getData());
    }

    /**
     * The "/page" path serves text, so the saved file fails the APK check: a toast shows and no
     * activity starts.
     */
    @Test
    public void fileThatIsNoApkToastsError() throws Exception {
        send(offer("add_downloading_app", 3, "/page"));
        waitFor(() -> "Offer下载出现错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(nextStarted());
    }

    /**
     * Stops the download while the held response blocks the read. Once released, the loop sees the
     * flag, deletes the partial file and clears its name from the list.
     */
    @Test
    public void stopEndsRunningDownload() throws Exception {
        send(offer("add_downloading_app", 3, "/slow.apk"));
        DownloadTask task = service.downloadQueue.getFirst();
        waitFor(() -> new File(task.getSavePath()).exists());
        send(offer("stop_downloading_app", 3, ""));
        assertTrue(service.downloadQueue.isEmpty());
        release.countDown();
        waitFor(() -> task.downloader.isEnded());
        assertFalse(new File(task.getSavePath()).exists());
        assertEquals("[]", PrefsUtil.loadString(app, "threadDownSize"));
    }

    /**
     * Saves a task list and a leftover file name as a service that died mid-download would leave
     * them, then creates a second service.
     */
    @Test
    public void newServiceLoadsListsAndDeletesLeftDownload() throws Exception {
        DownloadTask task = new DownloadTask(offer("add_downloading_app", 3, "").getExtras());
        task.state = 3;
        task.setExtra("ad_opentime", "1");
        LinkedList<DownloadTask> list = new LinkedList<>(Arrays.asList(task));
        PrefsUtil.saveString(app, "downedAppList", PrefsUtil.serialize(list));
        File left = savedApk();
        LinkedList<DownloadItem> items = new LinkedList<>(Arrays.asList(new DownloadItem(left.getName())));
        PrefsUtil.saveDownloadSizes(app, "threadDownSize", items);

        DianleOfferHelpService next = Robolectric.buildService(DianleOfferHelpService.class).create().get();
        DownloadTask loaded = next.downedAppList.getFirst();
        assertEquals(PKG, loaded.getPackageName());
        assertEquals(3, loaded.state);
        // Extras set after creation, such as ad_opentime, survive because toJson stores the whole
        // data object.
        assertEquals("1", loaded.toJson().getJSONObject("data").getString("ad_opentime"));
        assertFalse(left.exists());
    }

    /**
     * With the APK already saved, only the offer with verified "1" toasts; the same offer with "0"
     * shows no toast at all.
     */
    @Test
    public void onlyVerifiedDownloadToastsVerified() throws Exception {
        savedApk();
        send(offer("add_downloading_app", 3, "").putExtra("verified", "1"));
        assertEquals("Offer已下载成功，官方已验证，请放心安装试用", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        send(offer("add_downloading_app", 3, ""));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /**
     * Follows the whole path from the game's initialisation: saved APK, installer, then a
     * package-added broadcast answered with a shortcut broadcast, a launch of the offer and its
     * hint toast.
     */
    @Test
    public void installedOfferLaunchesAndItsPointsReachTheGame() throws Exception {
        Robolectric.buildActivity(Cocos2dxActivity.class).setup();
        Cocos2dxActivityTest.call("initDianle");
        savedApk();
        send(offer("add_downloading_app", 3, ""));
        nextStarted();
        installOffer();

        send(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PKG)));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())));
        assertEquals(PKG, nextStarted().getComponent().getPackageName());
        assertEquals("try it", ShadowToast.getTextOfLatestToast());
        // Waits for the award off the main thread, then checks that the score broadcast carries
        // the offer's number, name and app name.
        waitFor(() -> DianleOfferHelpService.successList.size() == 1);
        Intent score = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> i.getAction().endsWith("action.add_score.success")).findFirst().get();
        assertEquals(25, score.getIntExtra("number", 0));
        assertEquals("offer", score.getStringExtra("name"));
        assertEquals("Offer", score.getStringExtra("app_name"));

        // Clears what the game activity's shadow recorded, so only its reply to getOffWall is
        // compared.
        ShadowCocos2dxActivity.received.clear();
        Cocos2dxActivityTest.call("getOffWall");
        assertEquals(Arrays.asList("setOffWall(true, 25)"), ShadowCocos2dxActivity.received);
    }

    /**
     * The offer's package is not installed here, so the broadcast grants nothing. Calling
     * awardPoints directly leaves state 0 after one call and sets state 3 after the second.
     */
    @Test
    public void pointsForAppNotInstalledFailTwiceThenStop() {
        send(offer("add_abroad_points", 3, ""));
        assertFalse(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> i.getAction().endsWith("action.add_score.success")));
        DownloadTask task = new DownloadTask(offer("add_abroad_points", 3, "").getExtras());
        service.awardPoints(task, service);
        assertEquals(0, task.state);
        service.awardPoints(task, service);
        assertEquals(3, task.state);
    }

    /**
     * Installs first so the open task can launch. A second identical offer adds nothing to
     * pendingOpenList even after 800 ms, and the screen-on broadcast reports the pending entry
     * once and empties the list.
     */
    @Test
    public void openAppTaskIsLaunchedAndReportedOpenedOnce() throws Exception {
        installOffer();
        send(offer("add_open_app", 1, ""));
        assertTrue(PrefsUtil.loadString(app, "openAppTaskList").contains(PKG));
        assertEquals(PKG, nextStarted().getComponent().getPackageName());
        waitFor(() -> DianleOfferHelpService.pendingOpenList.size() == 1);
        send(offer("add_open_app", 1, ""));
        Thread.sleep(800);
        assertEquals(1, DianleOfferHelpService.pendingOpenList.size());

        send(new Intent(Intent.ACTION_SCREEN_ON));
        waitFor(() -> !TaskReporter.opened.isEmpty());
        assertEquals(Arrays.asList(PKG), TaskReporter.opened);
        assertTrue(DianleOfferHelpService.pendingOpenList.isEmpty());
    }
}
