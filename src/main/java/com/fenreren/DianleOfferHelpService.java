/*
 * Runs as a background Android service that queues app downloads for offer tasks, installs the
 * finished APKs, launches installed apps with a hint toast and decides when to broadcast that
 * points were earned. onCreate registers the package, action and screen receivers, reloads the
 * persisted open-app and downloaded-app lists, creates a two-thread download pool, starts a
 * one-second queue-check timer and deletes leftover download files. Tasks move through static and
 * instance LinkedLists, and the receivers and timer tasks are all constructed with this service.
 * Only the open-app and downloaded-app lists are written back to preferences, through
 * saveTaskLists. onDestroy tears this down and restarts the service with the last start intent.
 */
package com.fenreren;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DianleOfferHelpService extends Service {
    /**
     * Static and created only in onCreate, so submitDownload must not run before the service is
     * created; a later onCreate replaces the pool.
     */
    private static ExecutorService executor;
    public static DownloadTask currentTask = null;
    static boolean started = false;
    public static LinkedList<DownloadTask> successList = new LinkedList<>();
    public static LinkedList<DownloadTask> pendingOpenList = new LinkedList<>();
    static LinkedList<DownloadTask> pendingList = new LinkedList<>();
    private BroadcastReceiver screenReceiver = new ScreenReceiver(this);
    private BroadcastReceiver actionReceiver = new ActionReceiver(this);
    private BroadcastReceiver packageReceiver = new PackageReceiver(this);
    /**
     * Last intent passed to onStart; onDestroy restarts the service with it, and nothing is
     * restarted if onStart never ran.
     */
    Intent startIntent;
    LinkedList<DownloadTask> downedAppList = new LinkedList<>();
    LinkedList<DownloadTask> downloadQueue = new LinkedList<>();
    /**
     * Built when the service object is constructed, so showToast can be called from timer or pool
     * threads and the toast is still shown on the thread that owns this handler.
     */
    private Handler toastHandler = new ToastHandler(this);
    private Timer queueTimer;
    LinkedList<DownloadTask> openAppTaskList = new LinkedList<>();
    private static IntentFilter screenFilter = null;
    private static IntentFilter actionFilter = null;
    private static IntentFilter packageFilter = null;

    /**
     * Does nothing unless CacheDirs.getDir() returns non-null.
     */
    void awardPoints(DownloadTask task, Context context) {
        if (TraceLog.level == 2) {
            TraceLog.log = String.valueOf(TraceLog.log) + "ap";
            TraceLog.level++;
        }
        if (CacheDirs.getDir() != null) {
            // Types 0, 1 and 2 only need the open check and go to pendingOpenList; any other type
            // needs shouldAward and, on success, broadcasts "<host
            // package>.action.add_score.success" with number, name and app_name and records the
            // award in preferences.
            if (task.getType() != 1 && task.getType() != 2 && task.getType() != 0) {
                if (TaskChecker.shouldAward(this, task)) {
                    Intent intent = new Intent();
                    intent.setAction(String.valueOf(context.getPackageName()) + "." + "action.add_score.success");
                    intent.putExtra("number", task.getNumber());
                    intent.putExtra("name", task.getName());
                    intent.putExtra("app_name", task.getAppName());
                    sendBroadcast(intent);
                    successList.add(task);
                    task.state = 1;
                    PrefsUtil.saveString(context, "is_add_point_just_now", "true");
                } else {
                    // With retryCount starting at 0, the first failure leaves it at 1 and the
                    // state unchanged, and the second failure makes it 2, which passes the check
                    // below.
                    task.retryCount++;
                    // a second failed check marks the task as failed
                    if (task.retryCount > 1) {
                        task.state = 3;
                    }
                }
            } else if (TaskChecker.shouldAwardOpen(this, task.getOfferKey(), task.getAdKey())) {
                task.state = 1;
                pendingOpenList.add(task);
            }
        }
    }

    /**
     * Returns false without sending anything when no launcher activity belongs to packageName;
     * otherwise it uses the first matching activity's label, class name and icon and reports true
     * once the broadcast is sent.
     */
    static final boolean createShortcut(Context context, String packageName) {
        String activityName;
        int iconRes;
        boolean result = false;
        String appName = "unknown";
        PackageManager pm = context.getPackageManager();
        Intent mainIntent = new Intent("android.intent.action.MAIN", null);
        mainIntent.addCategory("android.intent.category.LAUNCHER");
        List<ResolveInfo> list = pm.queryIntentActivities(mainIntent, PackageManager.GET_ACTIVITIES);
        int i = 0;
        while (true) {
            if (i >= list.size()) {
                activityName = null;
                iconRes = 0;
                break;
            }
            ResolveInfo info = list.get(i);
            if (info.activityInfo.packageName.equals(packageName)) {
                appName = info.loadLabel(pm).toString();
                activityName = info.activityInfo.name;
                iconRes = info.activityInfo.applicationInfo.icon;
                break;
            }
            i++;
        }
        if (activityName != null) {
            Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            shortcutIntent.putExtra("android.intent.extra.shortcut.NAME", appName);
            // The "duplicate" extra set to false asks the launcher not to add a second shortcut
            // with the same name.
            shortcutIntent.putExtra("duplicate", false);
            ComponentName comp = new ComponentName(packageName, activityName);
            shortcutIntent.putExtra("android.intent.extra.shortcut.INTENT", new Intent("android.intent.action.MAIN").setComponent(comp));
            Context shortcutContext = null;
            if (context.getPackageName().equals(packageName)) {
                shortcutContext = context;
            } else {
                try {
                    // The icon is a resource id of the target package, so it must be resolved in
                    // that package's own context; if the lookup fails, the shortcut is still sent,
                    // only without an icon.
                    shortcutContext = context.createPackageContext(packageName, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            if (shortcutContext != null) {
                Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(shortcutContext, iconRes);
                shortcutIntent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE", icon);
            }
            context.sendBroadcast(shortcutIntent);
            result = true;
        }
        return result;
    }

    /**
     * Returns false when the package has no launcher intent, for example when it is not installed.
     */
    boolean launchApp(String packageName) {
        Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return false;
        }
        startActivity(intent);
        return true;
    }

    private void submitDownload(DownloadTask downloadTask) {
        executor.execute(new DownloadRunnable(this, downloadTask));
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The first run is immediate and then every second; onDestroy cancels this timer.
     */
    private void startQueueTimer() {
        this.queueTimer = new Timer();
        this.queueTimer.schedule(new QueueCheckTask(this), 0L, 1000L);
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // TraceLog grows only in the order onCreate, onStart and then "ap", because each step runs
        // only at its expected level and then raises the level, so each is appended at most once.
        if (TraceLog.level == 0) {
            TraceLog.log = String.valueOf(TraceLog.log) + "onCreate";
            TraceLog.level++;
        }
        registerReceivers();
        loadTaskLists();
        executor = Executors.newFixedThreadPool(2);
        startQueueTimer();
        cleanDownloadFiles();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Mirrors registerReceivers; all three receivers must be registered, so this relies on
        // onCreate having run.
        unregisterReceiver(this.actionReceiver);
        unregisterReceiver(this.packageReceiver);
        unregisterReceiver(this.screenReceiver);
        this.queueTimer.cancel();
        executor.shutdown();
        if (this.startIntent != null) {
            startService(this.startIntent);
        }
    }

    @Override
    public final void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        if (TraceLog.level == 1) {
            TraceLog.log = String.valueOf(TraceLog.log) + "onStart";
            TraceLog.level++;
        }
        this.startIntent = intent;
    }

    /**
     * When there is no launch intent, it still counts the app as present if any installed package
     * name matches case-insensitively; in that case nothing is launched, but the tip toast and
     * LaunchTask are still scheduled.
     */
    final boolean launchOrPrompt(DownloadTask task) {
        String tip;
        PackageManager pm = getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(task.getPackageName());
        if (intent == null) {
            List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            boolean find = false;
            Iterator<ApplicationInfo> it = apps.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                ApplicationInfo app = it.next();
                String name = app.packageName;
                if (name.equalsIgnoreCase(task.getPackageName())) {
                    find = true;
                    break;
                }
            }
            if (!find) {
                return false;
            }
        } else {
            startActivity(intent);
        }
        String hint = task.getHint();
        // A blank hint, such as "  ", falls back to a default tip that depends on whether the
        // register type is "注册".
        if (hint == null || hint.trim().equals("")) {
            String regType = task.getRegisterType();
            if (regType != null && regType.equals("注册")) {
                tip = "温馨提示：请试用" + task.getAppName() + "，然后注册以获得积分 ！";
            } else {
                tip = "温馨提示：请试用" + task.getAppName() + "，然后体验30秒以获得积分！ ";
            }
        } else {
            tip = hint;
        }
        showToast(tip);
        Timer timer = new Timer();
        // The timer is handed to LaunchTask, which runs once after 400 ms.
        timer.schedule(new LaunchTask(this, task, timer), 400L);
        return true;
    }

    /**
     * The text goes under the "toast" key, which the handler is expected to read; a zero delay
     * simply queues the message.
     */
    void showToast(String msgStr) {
        Bundle bundle = new Bundle();
        bundle.putString("toast", msgStr);
        Message msg = new Message();
        msg.setData(bundle);
        this.toastHandler.sendMessageDelayed(msg, 0L);
    }

    private void registerReceivers() {
        packageFilter = new IntentFilter("com.downapp_receive");
        // Package broadcasts carry a package: data URI, so without this scheme the added, removed
        // and replaced actions would not match the filter.
        packageFilter.addDataScheme("package");
        packageFilter.addAction("android.intent.action.PACKAGE_ADDED");
        packageFilter.addAction("android.intent.action.PACKAGE_REMOVED");
        packageFilter.addAction("android.intent.action.PACKAGE_REPLACED");
        registerReceiver(this.packageReceiver, packageFilter);
        actionFilter = new IntentFilter();
        // Each custom action is prefixed with the host package name, so a sender must use the same
        // prefix for the receiver to see it.
        actionFilter.addAction(String.valueOf(getPackageName()) + "." + "android.intent.action.add_downloading_app");
        actionFilter.addAction(String.valueOf(getPackageName()) + "." + "android.intent.action.stop_downloading_app");
        actionFilter.addAction(String.valueOf(getPackageName()) + "." + "android.intent.action.add_open_app");
        actionFilter.addAction(String.valueOf(getPackageName()) + "." + "android.intent.action.downedapp.tip");
        actionFilter.addAction(String.valueOf(getPackageName()) + "." + "android.intent.action.downedapp.circletimer");
        actionFilter.addAction(String.valueOf(getPackageName()) + "." + "android.intent.action.downedapp.tasktip");
        actionFilter.addAction(String.valueOf(getPackageName()) + "." + "android.intent.action.downedapp.abroadoffer");
        actionFilter.addAction(String.valueOf(getPackageName()) + "." + "android.intent.action.add_abroad_points");
        registerReceiver(this.actionReceiver, actionFilter);
        screenFilter = new IntentFilter();
        screenFilter.addAction("android.intent.action.SCREEN_ON");
        registerReceiver(this.screenReceiver, screenFilter);
    }

    /**
     * Starts immediately and repeats every second; this method keeps no reference to the timer.
     */
    final void startProgressTimer(DownloadTask task) {
        Timer timer = new Timer();
        timer.schedule(new ProgressTask(this, task), 0L, 1000L);
    }

    /**
     * Synchronized on the service, like startDownload and saveTaskLists, so cleanup does not
     * interleave with those file and list updates.
     */
    final synchronized void cleanDownloadFiles() {
        LinkedList<DownloadItem> list = PrefsUtil.loadDownloadSizes(this, "threadDownSize");
        if (list.size() > 0) {
            int i = 0;
            while (true) {
                if (i >= list.size()) {
                    break;
                }
                DownloadItem item = list.get(i);
                String fileName = item.getFileName();
                String path = String.valueOf(CacheDirs.getDir()) + "/download";
                File file = new File(path, fileName);
                if (file.exists()) {
                    file.delete();
                }
                // the removal shifts the next item into the current index
                list.remove(i);
            }
            // Clears the stored list after every listed file has been handled, so later startups
            // do not repeat the cleanup.
            PrefsUtil.saveString(this, "threadDownSize", "");
        }
    }

    /**
     * Uses the same level-2 trace step as awardPoints, so "ap" is appended by whichever of the two
     * runs first.
     */
    final void reportOpenedApp(DownloadTask task) {
        if (TraceLog.level == 2) {
            TraceLog.log = String.valueOf(TraceLog.log) + "ap";
            TraceLog.level++;
        }
        String path = CacheDirs.getDir();
        if (path != null) {
            boolean should = TaskChecker.shouldAward(this, task);
            if (should) {
                // Only reports the open; unlike awardPoints, it changes no task state and sends no
                // broadcast.
                TaskReporter.reportOpened(task.getPackageName());
            }
        }
    }

    final void startOpenAppPolling() {
        // Polling starts only when there is work; the first poll is immediate, then every 3.5 s,
        // and the timer is passed to the task.
        if (successList.size() != 0) {
            Timer timer = new Timer();
            timer.schedule(new OpenAppPollTask(this, timer), 0L, 3500L);
        }
    }

    final void startDownedAppPolling() {
        if (pendingOpenList.size() != 0) {
            Timer timer = new Timer();
            timer.schedule(new DownedAppPollTask(this, timer), 0L, 3500L);
        }
    }

    synchronized void saveTaskLists() {
        // Only these two lists are persisted; downloadQueue and the static lists are not stored
        // here.
        PrefsUtil.saveString(this, "openAppTaskList", PrefsUtil.serialize(this.openAppTaskList));
        PrefsUtil.saveString(this, "downedAppList", PrefsUtil.serialize(this.downedAppList));
    }

    /**
     * First drops the first entry with the same package name, so the new task replaces it instead
     * of being added a second time.
     */
    void updateOpenAppTask(DownloadTask task) {
        for (int i = 0; i < this.openAppTaskList.size(); i++) {
            if (this.openAppTaskList.get(i).getPackageName().equals(task.getPackageName())) {
                this.openAppTaskList.remove(i);
                break;
            }
        }
        if (task.getType() == 1) {
            this.openAppTaskList.add(task);
            saveTaskLists();
        } else if (task.getLimit() <= 0 || task.getType() != 0 && task.getType() != 2) {
            this.openAppTaskList.add(task);
            saveTaskLists();
            TaskReporter.reportQueued(task.getPackageName());
        }
    }

    final void installApk(File apkFile, DownloadTask task) {
        // An invalid file only produces the error toast and no install screen.
        if (PrefsUtil.isFileValid(this, apkFile.getPath())) {
            String verified = task.getVerified();
            if (verified.equals("1")) {
                showToast(String.valueOf(task.getAppName()) + "已下载成功，官方已验证，请放心安装试用");
            }
            // When installs from unknown sources are off, InstallWaitTask runs after 3.5 s, and
            // the installer screen is still opened at once.
            if (Settings.Secure.getInt(getContentResolver(), "install_non_market_apps", 0) == 0) {
                Timer waitInstall = new Timer();
                waitInstall.schedule(new InstallWaitTask(this), 3500L);
            }
            Intent i = new Intent();
            i.setAction("android.intent.action.VIEW");
            // Needed because the activity is started from a Service context, which has no task of
            // its own.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            startActivity(i);
            return;
        }
        showToast(String.valueOf(task.getAppName()) + "下载出现错误");
    }

    /**
     * Two tasks count as the same only when both package name and type match, so one package can
     * be queued once for each type.
     */
    boolean containsTask(LinkedList<DownloadTask> list, DownloadTask task) {
        boolean doContain = false;
        for (int i = 0; i < list.size(); i++) {
            String pkg = list.get(i).getPackageName();
            String targetPkg = task.getPackageName();
            if (pkg.equals(targetPkg) && list.get(i).getType() == task.getType()) {
                doContain = true;
                break;
            }
        }
        return doContain;
    }

    /**
     * Canonical paths resolve ".." and symbolic links, and the trailing separator stops a sibling
     * such as ".../download2" from matching ".../download"; any IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Replaces both lists wholesale with the stored versions, dropping any unsaved in-memory
     * entries.
     */
    void loadTaskLists() {
        this.openAppTaskList = PrefsUtil.loadList(this, "openAppTaskList");
        this.downedAppList = PrefsUtil.loadList(this, "downedAppList");
    }

    /**
     * The APK path is "<cache dir>/download/<package>.apk"; a package name such as "../x" resolves
     * outside that folder and makes the method return silently.
     */
    synchronized void startDownload(DownloadTask task) {
        String savePath = CacheDirs.getDir();
        File dir = new File(String.valueOf(savePath) + "/download");
        if (dir.exists() || dir.mkdirs()) {
            File apkFile = new File(String.valueOf(savePath) + "/download", String.valueOf(task.getPackageName()) + ".apk");
            if (!isInsideDir(dir, apkFile)) {
                return;
            }
            // A valid APK already on disk skips the download; the install starts at once, and the
            // task is marked with ad_opentime "1", either on the existing downedAppList entry with
            // the same package or on the task, which is then added.
            if (apkFile.exists() && PrefsUtil.isFileValid(this, apkFile.getPath())) {
                installApk(apkFile, task);
                boolean bFound = false;
                int i = 0;
                while (true) {
                    if (i >= this.downedAppList.size()) {
                        break;
                    }
                    DownloadTask oldTask = this.downedAppList.get(i);
                    if (task.getPackageName().equals(this.downedAppList.get(i).getPackageName())) {
                        oldTask.setExtra("ad_opentime", "1");
                        bFound = true;
                        break;
                    }
                    i++;
                }
                if (!bFound) {
                    task.setExtra("ad_opentime", "1");
                    this.downedAppList.add(task);
                }
                saveTaskLists();
            } else {
                try {
                    if (containsTask(this.downloadQueue, task)) {
                        // Toast.makeText is called directly here, so this branch needs a thread
                        // with a Looper, unlike showToast.
                        Toast.makeText(this, String.valueOf(task.getAppName()) + " 已加入下载任务中或已下载完成！", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, String.valueOf(task.getAppName()) + "已加入下载队列...请稍候...", Toast.LENGTH_LONG).show();
                        TaskReporter.reportQueued(task.getPackageName());
                        // The downloader is started before the task is queued and handed to the
                        // pool; any exception along the way ends in the generic error toast.
                        task.downloader = new Downloader(this, task.getDownloadUrl(), task.getAppName());
                        task.downloader.start(task.getSavePath());
                        this.downloadQueue.add(task);
                        saveTaskLists();
                        submitDownload(task);
                    }
                } catch (Exception e) {
                    showToast(String.valueOf(task.getAppName()) + "下载出现错误");
                }
            }
        }
    }
}
