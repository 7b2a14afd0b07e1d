/*
 * Runs at most one download thread at a time for the request handed over through the binder.
 * setActiveDownload only stores the request, and resumeDownload starts the thread. The thread
 * reports to the request's own listener (file size, status, progress) from the download thread. It
 * then clears the active request and posts the final result to every registered callback on the
 * main thread. Stopping only sets a flag that the copy loop checks between reads, so the partial
 * file stays and the next start resumes it with an HTTP Range request.
 */
package kr.ixtevio.lib.zoneplayer.gui.download;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.data.CourseInfoData;
import kr.ixtevio.lib.zoneplayer.interfaces.ActiveDownload;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadItemListener;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadService;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadServiceCallback;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

/**
 * Downloads the active request's file over HTTP (going on from a partial file), reports to its row
 * and, when the file is complete, records it as a lecture of its course.
 */
public class DownloadService4 extends Service {

    // downloadResult 값
    public static final int RESULT_FAILED = 1;
    /**
     * Each result code is passed twice to the listener's status arguments and once to the
     * callbacks' valueChanged.
     */
    public static final int RESULT_STOPPED = 2;
    public static final int RESULT_FINISHED = 3;
    public static final int RESULT_DOWNLOADING = 4;

    /**
     * Static and volatile because binder threads set it, the download thread clears it, and other
     * components read it through getActiveDownload.
     */
    private static volatile ActiveDownload activeDownload;
    /**
     * Set in onCreate and cleared in onDestroy, so stopActiveDownload does nothing while no
     * service is running.
     */
    private static DownloadService4 service;

    /**
     * Copy-on-write because binder threads add and remove callbacks while the main thread iterates
     * over them.
     */
    private final List<IDownloadServiceCallback> callbacks = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The latest thread, kept even after it ends; resume starts a new one only when this one is no
     * longer alive.
     */
    private DownloadThread thread;

    /**
     * The download in progress, or null.
     */
    public static ActiveDownload getActiveDownload() {
        return activeDownload;
    }

    /**
     * Stops the download in progress, if there is one.
     */
    public static void stopActiveDownload() {
        if (service != null) {
            service.stop();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        service = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is not restarted after the system kills it; downloads begin only through the
        // binder.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Flags the running thread before the static reference is dropped, so its copy loop ends
        // at the next read.
        stop();
        service = null;
        super.onDestroy();
    }

    private synchronized void stop() {
        if (thread != null) {
            // Only raises the flag; the thread notices it after its current read returns and then
            // reports RESULT_STOPPED.
            thread.cancelled = true;
        }
    }

    private synchronized void resume() {
        // Nothing starts without a request or while a thread is still running, so two threads
        // never write the same file.
        if (activeDownload == null || (thread != null && thread.isAlive())) {
            return;
        }
        thread = new DownloadThread(activeDownload);
        thread.start();
    }

    private final IDownloadService.Stub binder = new IDownloadService.Stub() {
        @Override
        public boolean registerCallback(IDownloadServiceCallback callback) {
            return callbacks.add(callback);
        }

        @Override
        public boolean unregisterCallback(IDownloadServiceCallback callback) {
            return callbacks.remove(callback);
        }

        @Override
        public void setActiveDownload(ActiveDownload download) {
            // Only stores the request; resumeDownload must follow to start it.
            activeDownload = download;
        }

        @Override
        public void resumeDownload() {
            resume();
        }

        @Override
        public void stopDownload() {
            stop();
        }

        @Override
        public void cancelDownload(int downloadID) {
            ActiveDownload download = activeDownload;
            // Only the running download is stopped; for any other id nothing happens, and no queue
            // row or file is deleted here.
            if (download != null && download.DOWNLOAD_REQ_DATA.downloadID == downloadID) {
                stop();
            }
        }
    };

    private class DownloadThread extends Thread {
        private final ActiveDownload download;
        /**
         * Written by stop on another thread, hence volatile.
         */
        private volatile boolean cancelled;

        DownloadThread(ActiveDownload download) {
            this.download = download;
        }

        @Override
        public void run() {
            final ZoneDownloadReqData req = download.DOWNLOAD_REQ_DATA;
            IDownloadItemListener listener = download.DOWNLOAD_LISTENER;
            int result;
            String message = null;
            // Any IOException or RuntimeException, for example a bad URL or an HTTP error, becomes
            // RESULT_FAILED with the exception's message.
            try {
                result = download(req, listener);
            } catch (IOException | RuntimeException e) {
                result = RESULT_FAILED;
                message = e.getMessage();
            }
            try {
                // The item listener hears the final status on this thread, before the callbacks.
                listener.onNotifyStatus(req.downloadID, result, result, message, 0, null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Cleared whatever the result, before the callbacks are posted, so by the time they
            // run this download is no longer the active one.
            activeDownload = null;
            // A final copy of the result for the posted Runnable.
            final int request = result;
            // 화면이 결과를 받아 목록을 바꾸므로 메인 스레드에서 알린다.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (IDownloadServiceCallback callback : callbacks) {
                        try {
                            callback.valueChanged(req.downloadID, request);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

        private int download(ZoneDownloadReqData req, IDownloadItemListener listener) throws IOException {
            // A blank downURL makes fileName serve as the URL.
            String url = StringUtil.isNotBlank(req.downURL) ? req.downURL : req.fileName;
            // A path is chosen only once and saved on the request, so a resumed download appends
            // to the same file and record stores that path.
            if (req.filePath == null) {
                File dir = new File(ContentFileManager.getInstance(DownloadService4.this).getCurrentPath(), req.siteID);
                // Takes the last path segment, for example "a/b/lec1.mp4" gives "lec1.mp4", which
                // is placed under the current storage path in a folder named after the site.
                String name = Uri.parse(StringUtil.isNotBlank(req.fileName) ? req.fileName : url).getLastPathSegment();
                req.filePath = new File(dir, name).getPath();
            }
            File file = new File(req.filePath);
            file.getParentFile().mkdirs();
            // The bytes already on disk are where the request resumes; a missing file starts at 0.
            long offset = file.exists() ? file.length() : 0;

            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (offset > 0) {
                // Asks only for the remaining bytes, for example "bytes=400-" when 400 bytes
                // exist.
                connection.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            try {
                int code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    // A 200 reply carries the whole file, so the count restarts and the stream
                    // below opens without append, overwriting the partial file.
                    offset = 0;
                } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                    // Only 200 and 206 go on; any other code fails the download.
                    throw new IOException("HTTP " + code);
                }
                // Full size = bytes kept + bytes sent: 400 on disk plus a 206 of 600 gives 1000.
                long total = offset + connection.getContentLengthLong();
                // Set when the transfer begins; record copies it into the file row, where
                // create_time orders the lectures.
                req.createTime = System.currentTimeMillis();
                try {
                    listener.onGetFileInformation(req.downloadID, RESULT_DOWNLOADING, RESULT_DOWNLOADING, total, req.createTime, 0, 0);
                    listener.onNotifyStatus(req.downloadID, RESULT_DOWNLOADING, RESULT_DOWNLOADING, null, 0, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                long done = offset;
                // Appends only when resuming a partial reply (206 with existing bytes).
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(file, offset > 0)) {
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    // The flag is checked before each read, so a stop ends the loop at a chunk
                    // boundary.
                    while (!cancelled && (read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        // Counted from the kept bytes, so progress continues from the partial
                        // file.
                        done += read;
                        try {
                            // Reported once for every chunk read, up to 64 KiB each.
                            listener.onUpdateProgress(req.downloadID, total, done);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (cancelled) {
                    // The partial file is kept for the next Range request, and nothing is
                    // recorded.
                    return RESULT_STOPPED;
                }
                // Reached only after the stream ended normally; done is the full size on disk.
                record(req, done);
                return RESULT_FINISHED;
            } finally {
                // Runs on every exit path: success, stop or exception.
                connection.disconnect();
            }
        }
    }

    /**
     * Records the finished file as a lecture, with the subtitles and bookmarks its request
     * carried, and its course.
     */
    private void record(ZoneDownloadReqData req, long fileSize) {
        Gson gson = new Gson();
        // The JSON round trip copies each field that the request and ZoneDownloadData share by
        // name, filePath and createTime included.
        ZoneDownloadData file = gson.fromJson(gson.toJson(req), ZoneDownloadData.class);
        // For example site "s1" and file "lec1.mp4" give "s1:lec1.mp4"; downloading the same file
        // again replaces that row.
        file.fileID = req.siteID + ":" + req.fileName;
        file.fileSize = fileSize;
        if (StringUtil.isNotBlank(req.jsonStringBookmark)) {
            // Bookmarks travel in the request as a JSON array string and are stored on the file as
            // a list.
            file.arrayListBookmark = gson.fromJson(req.jsonStringBookmark, new TypeToken<ArrayList<BookmarkData>>() { }.getType());
        }
        ContentsDatabase2 db = ContentsDatabase2.getInstance(this);
        db.addFileInfo(file);

        CourseInfoData course = new CourseInfoData();
        course.siteID = req.siteID;
        course.courseID = req.courseID;
        course.courseName = req.courseName;
        course.teacherName = req.teacherName;
        // Any positive isCert counts as certified.
        course.isCert = req.isCert > 0;
        course.courseURL = req.courseURL;
        course.courseSeq = req.courseSeq;
        // A course already recorded for this site keeps its existing row.
        db.addCourseInfo(course);
    }
}
