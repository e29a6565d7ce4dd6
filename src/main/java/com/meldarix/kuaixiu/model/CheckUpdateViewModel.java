/*
 * Checks the server for a newer app version and downloads the APK over HttpURLConnection on a
 * background thread, showing percentage progress in an ongoing notification. It starts the system
 * installer only when the archive's package name and signatures match the installed app.
 * checkUpdate must succeed first, because download reads the url from the Info it stores. download
 * picks downPath, posts the notification and starts the thread, and downloadAPK writes the file;
 * the thread then posts SUCCESS or ERROR to handler, which installs from downPath or shows a
 * failure. All notifications share R.id.notification_download, so each one replaces the last.
 */
package com.meldarix.kuaixiu.model;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.galletor.kuaixiu.R;

import com.meldarix.base.https.ApiResult;
import com.meldarix.base.https.HttpResultHandler;
import com.meldarix.base.viewmodel.ViewModelBase;
import com.litesuits.common.utils.ConnectUtil;
import com.litesuits.common.utils.MenInfo;
import com.litesuits.http.request.Request;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * 在线更新模块
 *
 */
public class CheckUpdateViewModel extends ViewModelBase {
    /**
     * Subdirectory appended to the storage root on the external-storage branch.
     */
    private String apkPath = "/.gsh"; // 相对路径
    /**
     * Content length reported by the server, or -1 when unknown; it is the divisor for every
     * progress percentage.
     */
    private int fileSize; //文件大小
    private int downloadedSize; //已下载文件大小
    private String downPath = "";//文件下载的根路径
    private static final int ERROR = 0X001;
    private static final int SUCCESS = 0X002;
    private static final int VALIDATIONERROR= 0X004;
    private String apkName = "kuaixiu.apk";

    private InputStream apkInput = null;
    private PendingIntent pendingIntent;
    private Notification notification;
    private Context context;
    /**
     * Last reported progress step, in multiples of 5. download resets it to 0 so that the first
     * chunk always posts a notification.
     */
    private int downCount; // 当前已下载百分比
    private String appName;

    /**
     * The context is used for notifications, package checks, file access and starting the
     * installer.
     */
    public CheckUpdateViewModel(Context context) {
        this.context = context;
        this.appName = context.getString(R.string.app_name);
    }

    public void checkUpdate(final String version, final UpdateResponse updateResponse) {
        execute(new Request(urlApi("system/version"))
                .addUrlParam("version", version)
                .addHeader("device", "MEMBER")

        , new HttpResultHandler() {
            @Override
            protected void onSuccess(ApiResult response) {
                // Kept in a field because the download thread later reads info.url.
                info = response.getModel(Info.class);
                if (!info.isNew) {
                    updateResponse.hasNew();
                } else {
                    updateResponse.noNew();
                }
            }

            @Override
            protected void onFailure(int status) {
                // A failed check is reported as noNew, so callers cannot tell a failure from an
                // up-to-date app.
                updateResponse.noNew();
            }
        });
    }


    public interface UpdateResponse {
        public void hasNew();

        public void noNew();
    }

    public void installApk(String filename) {
        // The file is set to mode 644 first so the installer, which runs in another process, can
        // read it when it lies in the app's files directory.
        makeReadable(filename);
        File apkFile = new File(filename);
        if (!apkFile.exists()) {
            return;
        }
        // An archive whose package name or signing certificates differ from this app's is deleted
        // and never offered for install.
        if (!matchesInstalledPackage(filename)) {
            apkFile.delete();
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the progress notification before handing off to the installer.
        notificationManager.cancel(R.id.notification_download);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.fromFile(apkFile),
                "application/vnd.android.package-archive");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    private boolean matchesInstalledPackage(String filename) {
        PackageManager pm = context.getPackageManager();
        // Reads the archive's signatures; a null result means the file could not be parsed as a
        // package.
        PackageInfo archive = pm.getPackageArchiveInfo(filename, PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null
                || !context.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the signature arrays element by element, so every certificate
            // must match in the same position.
            return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 调用该方法开始下载
     */
    public void download() {
        // Without an active connection nothing happens, not even a notification.
        if (!ConnectUtil.isActive(context)) {
            return;
        }
        downCount = 0;
        // 如果存在SD卡
        if (MenInfo.checkSDCard()) {
            String storagePath = MenInfo.getExternalStoragePath();
            long size = MenInfo.getAvailableStore(storagePath);
            // External storage is preferred when MenInfo reports more than 10 free, in its own
            // units. Otherwise internal storage is used if its free memory also exceeds 10.
            if (size > 10) {// 判断SD卡可用空间是否大于10,优先SD卡存储
                createDirectory(storagePath + this.apkPath);// 根据相对路径创建目录
                // The target is kuaixiu.apk inside the apkPath directory under the external
                // storage root.
                this.downPath = MenInfo.getExternalStoragePath() + "/"
                        + this.apkPath + "/" + this.apkName;// 生成下载路径
            }
            else{
                // sd卡空间不足，判断手机剩余内存
                if(MenInfo.getMem_UnUsed(context)>10){
                    try {
                        // This creates the file in the files directory up front. The returned
                        // stream is closed at once.
                        context.openFileOutput(
                                this.apkName, Context.MODE_WORLD_READABLE).close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    createDirectory(context.getFilesDir().getPath()
                            + this.apkPath);
                    // On internal storage the file sits directly in the files directory, not in
                    // the subdirectory created above; makeReadable sets mode 644 so other
                    // processes can read it.
                    this.downPath = context.getFilesDir().getPath() + "/" + this.apkName;
                    makeReadable(this.downPath);
                }

                else{
                    // Both stores are short of space, so the download is abandoned with a toast.
                    Toast.makeText(context, "下载失败，手机卡或机身内存空间不足无法下载", Toast.LENGTH_LONG).show();
                    return;
                }
            }

        }
        else{
            // Without external storage, the same internal files-directory path as in the low-space
            // branch is used.
            try {
                context.openFileOutput(this.apkName,
                        Context.MODE_WORLD_READABLE).close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            createDirectory(context.getFilesDir().getPath() + this.apkPath);
            this.downPath = context.getFilesDir().getPath() + "/" + this.apkName;
            makeReadable(this.downPath);
        }

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        notification = new Notification();

        // The Intent is empty, so tapping the notification opens nothing.
        pendingIntent = PendingIntent
                .getActivity(this.context, 0, new Intent(), 0); // 点击不转向ＵＲＬ
        notification.tickerText = context.getString(R.string.app_name) + "自动更新";
        notification.icon = R.drawable.ic_launcher;
        notification.flags |= Notification.FLAG_NO_CLEAR; // 不可清除
        notification.flags |= Notification.FLAG_ONGOING_EVENT;// 正在运行中...
        notification = latestEventInfo(context, context.getString(R.string.app_name)
                + "自动更新", "已下载：" + 0 + "%", pendingIntent);
        notificationManager.notify(R.id.notification_download, notification);

        // Network and file work run off the calling thread; results come back only through
        // handler.
        new Thread() {

            public void run() {
                try {
                    int downSize = downloadAPK(context, info.url,
                            downPath);
                    // Only a positive byte count posts SUCCESS; when downloadAPK returns -1 it has
                    // already posted ERROR.
                    if (downSize > 0) {
                        handler.sendEmptyMessage(SUCCESS);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Reached by exceptions outside downloadAPK's own catch, such as info still
                    // being null when checkUpdate has not succeeded.
                    handler.sendEmptyMessage(ERROR);
                }
            }
        }.start();
    }

    /**
     * Returns the number of bytes written, or -1 after an exception, in which case ERROR has
     * already been posted. targetPath is the full file path.
     */
    public int downloadAPK(Context context, String url,
                           String targetPath) {
        HttpURLConnection connection = null;
        FileOutputStream output = null;
        try {
            URL apkUrl = new URL(url);
            connection = (HttpURLConnection) apkUrl
                    .openConnection();
            // Allows 4 s to connect and 40 s per read; a timeout throws and takes the ERROR path
            // in the catch below.
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(40000);
            // 网络连接成功时
            apkInput = connection.getInputStream();
            fileSize = connection.getContentLength();
            // A 404 is turned into an exception so that it also takes the ERROR path.
            if (connection.getResponseCode() == 404) {
                throw new Exception("fail");
            }
            File apkFile = new File(targetPath);

            // Any earlier file at the path is replaced, so a new download never appends to an old
            // one.
            if (apkFile.exists()) {
                apkFile.delete();
                apkFile.createNewFile();
            } else {
                apkFile.createNewFile();
            }
            output = new FileOutputStream(apkFile);

            downloadedSize = 0;
            int byteCount = 0;
            // Copies the body in 1 KB chunks, adding each chunk's length to downloadedSize.
            byte[] buffer = new byte[1024];
            while ((byteCount = apkInput.read(buffer)) != -1) {
                output.write(buffer, 0, byteCount);
                downloadedSize += byteCount;
                // The 100L keeps downloadedSize * 100 in long, so it cannot overflow int for files
                // above about 21 MB. Trace for a 1,000,000-byte file: after the first chunk
                // downCount is 5; at 110,000 bytes the percent is 11, 11 - 5 > 5 posts "11%", and
                // downCount becomes 10. Each post raises downCount by only 5, however far the
                // percent has moved.
                if (downCount == 0 || (downloadedSize * 100L / fileSize) - 5 > downCount) { // 每下载完成5%通知系统状态栏更新
                    downCount += 5;
                    notification = latestEventInfo(context, "正在下载",
                            downloadedSize * 100L / fileSize + "%", pendingIntent);
                    NotificationManager notificationManager = (NotificationManager) context
                            .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(R.id.notification_download, notification);
                }
                // Checked after each chunk; when it is false the loop stops and the bytes written
                // so far are returned.
                if (!keepDownloading) {
                    break;
                }
            }
            return downloadedSize;

        } catch (Exception e) {
            e.printStackTrace();
            // ERROR is posted here, so callers must not post it again for a -1 result.
            handler.sendEmptyMessage(ERROR);
            // The connection is disconnected only on failure; both streams are closed in finally
            // on every path.
            if (connection != null) {
                connection.disconnect();
            }
            return -1;
        } finally {
            try {
                if (apkInput != null) {
                    apkInput.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Creates the directory and any missing parents unless the path is already a directory, and
     * returns the path unchanged; a failed mkdirs is not reported.
     */
    public String createDirectory(String apkPath) {
        File apkFile = new File(apkPath);
        if (!apkFile.isDirectory()) {
            apkFile.mkdirs();
        }
        return apkPath;
    }

    /**
     * Handler() binds to the looper of the thread that constructs this object, so install and
     * failure notifications run there rather than on the download thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SUCCESS:
                    // downPath was set by download before the thread started.
                    installApk(downPath);
                    break;
                case ERROR:
                    pendingIntent = PendingIntent
                            .getActivity(context, 0, new Intent(), 0); // 点击不转向ＵＲＬ
                    // Replaces the progress notification, which stays ongoing, with a failure
                    // message.
                    notification = latestEventInfo(context, appName + "自动更新",
                            "下载失败,请重新下载", pendingIntent);
                    NotificationManager notificationManager = (NotificationManager) context
                            .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(R.id.notification_download, notification);
                    break;
                case VALIDATIONERROR:
                    Toast.makeText(context, "网络异常，请检查您的网络!", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    private boolean keepDownloading = true;

    /**
     * Runs chmod 644 as a separate process and waits for it. It returns false only when starting
     * or waiting throws, so a non-zero chmod exit still returns true.
     */
    public static boolean makeReadable(String path) {
        String command = "chmod 644 " + path;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(command);
            process.waitFor();
        } catch (Exception e) {
            return false;
        } finally {
            try {
                process.destroy();
            } catch (Exception e) {
            }
        }
        return true;
    }

    /**
     * Version-check response: the isNew flag and the APK download url.
     */
    static class Info implements Serializable {
        public boolean isNew;
        public String url;
    }
    private Info info;


    /**
     * Builds an ongoing notification with the launcher icon; callers store the result in the
     * notification field each time.
     */
    private Notification latestEventInfo(Context context, CharSequence title, CharSequence text, PendingIntent intent) {
        return new Notification.Builder(context).setSmallIcon(R.drawable.ic_launcher).setContentTitle(title)
                .setContentText(text).setContentIntent(intent).setOngoing(true).build();
    }
}
