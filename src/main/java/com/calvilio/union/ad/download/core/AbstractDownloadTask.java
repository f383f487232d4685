/*
 * Runs one file download on a worker thread. run() checks for pause or cancel and, for a first
 * download, probes the server once for the file size and Last-Modified value. executeDownload()
 * then streams the body into the target file with a Range request, verifies it and renames it.
 * Progress lives in the DownloadInfo and DownloadRecord, which are persisted through saveRequest
 * and reported through the listener after each state change. The status field is written by
 * pause() and reset() from other threads, so checkPausedOrCanceled() runs between steps and before
 * each buffer. Each failure becomes a DownloadException whose code run() maps to a final status.
 */
package com.calvilio.union.ad.download.core;

import android.text.TextUtils;

import com.calvilio.union.ad.download.model.DownloadRecord;
import com.calvilio.union.ad.shortcut.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xutils.common.util.LogUtil;

// 所有下载任务的抽象基类
// 状态: 100 空闲, 101 下载中, 103 下载完成, 104 挂起, 105 取消, 106 暂停, 107 失败
public abstract class AbstractDownloadTask implements DownloadRunnable {

    /**
     * Progress object taken from the record at construction; status, sizes, recent bytes and error
     * are written to it and passed to the listener.
     */
    private final DownloadInfo info;
    private final DownloadRunnable.TaskListener listener;
    private final DownloadRecord request;
    /**
     * Milliseconds spent in earlier runs; startTime marks the start of the current stretch, so the
     * running total is elapsedTime + (now - startTime).
     */
    private volatile long elapsedTime;
    private volatile long startTime;
    /**
     * The task's own status, separate from info.status: pause() sets 106, reset() sets 100, and
     * checkPausedOrCanceled reads it. It is volatile because those calls come from other threads.
     */
    private volatile int status = 100;
    /**
     * Set by markRunning before the task is handed to an executor and cleared when run() ends, so
     * the engine does not submit it twice.
     */
    private volatile boolean running = false;

    /**
     * Restores timing and status from the persisted record, so a task rebuilt after a restart
     * keeps adding to its stored elapsed time.
     */
    public AbstractDownloadTask(DownloadRecord request, DownloadRunnable.TaskListener listener) {
        this.request = request;
        this.listener = listener;
        info = request.getInfo();
        startTime = request.startTime;
        elapsedTime = request.elapsedTime;
        // A record saved as paused (106) makes the first checkPausedOrCanceled stop the run unless
        // reset() is called before the task is submitted.
        status = info.status;
        running = false;
    }

    /**
     * Writes newStatus into the shared info and clears any earlier error; on failure, run()
     * attaches the new error only after this call.
     */
    private void updateStatus(int newStatus) {
        if (status == 100 && info.status == 101) {
            // 记录已在下载中时，任务状态同步为下载中
            status = 101;
        }
        info.setStatus(newStatus);
        info.error = null;
    }

    /**
     * Copies the body into the file in 16 KB reads and adds each chunk to info.downloadedSize.
     * Every pass checks for pause or cancel first, so a stop takes effect within one read.
     * Progress is saved and reported at most once a second and always after the last read (numRead
     * == -1). recentBytes holds the bytes received since the previous report.
     */
    private void downloadData(final InputStream inputStream, final OutputStream outputStream) throws DownloadException {
        LogUtil.d("start downloadData");

        long lastProgressPublishedTime = 0;
        long recentBytes = 0;
        final byte buff[] = new byte[16384];
        int numRead = 0;
        // Space is checked only for the bytes still missing: a total of 10 MB with 4 MB on disk
        // needs more than 6 MB × 1.2 = 7.2 MB free.
        long downloadSize = info.totalSize - info.downloadedSize;
        checkSpace(request.saveDir, downloadSize);

        do {
            checkPausedOrCanceled();
            try {
                numRead = inputStream.read(buff);
            } catch (IOException e) {
                // Read failures use code 203; executeDownload waits 5 s on this code and starts
                // another pass.
                throw new DownloadException(203,
                        "Http inputStream read error", e);
            }
            try {
                if (numRead != -1) {
                    outputStream.write(buff, 0, numRead);
                    info.setDownloadedSize(info.downloadedSize + numRead);
                    recentBytes += numRead;
                }
                long currentTime = System.currentTimeMillis();
                // 进度至多每秒通知一次
                if ((currentTime - lastProgressPublishedTime) < 1000 && numRead != -1) {
                    continue;
                }
                // The total so far is stored on the record so it survives a restart of the task.
                request.elapsedTime = elapsedTime + (currentTime - startTime);
                updateStatus(101);
                info.recentBytes = recentBytes;
                saveRequest(request);
                recentBytes = 0;
                lastProgressPublishedTime = currentTime;
                // After the last read there is nothing left to stop, so the final report always
                // goes out.
                if (numRead != -1) {
                    checkPausedOrCanceled();
                }
                listener.onEvent(info);
            } catch (IOException e) {
                throw new DownloadException(204,
                        "Fail write buffer to file", e);
            }
        } while (numRead != -1);
    }

    /**
     * Stores the probe response's size and modification value on info and the record. The size
     * comes from the Content-Length header and falls back to getContentLength() when the header is
     * empty, 0 or -1. Stored progress is dropped unless the server answered 206, the modification
     * value is unchanged and the partial file exists.
     */
    private void handleResponse(HttpURLConnection conn, boolean isResume) throws DownloadException {
        String contentLength = conn.getHeaderField("Content-Length");
        long length;
        if (TextUtils.isEmpty(contentLength) || "0".equals(contentLength) || "-1".equals(contentLength)) {
            length = conn.getContentLength();
        } else {
            length = Long.parseLong(contentLength);
        }
        info.totalSize = length;
        long oldLastModified = request.lastModified;
        // Starts from the stored value, so an absent or unparsable header leaves it as it was and
        // does not by itself force a restart.
        long lastModifiedTime = oldLastModified;
        String lastModified = conn.getHeaderField("Last-Modified");
        // Parses HTTP dates with English names whatever the device locale. Parsing and formatting
        // both use the default time zone, so the yyyyMMddHHmmss digits repeat the header's fields,
        // and a later date gives a larger number.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
        if (!TextUtils.isEmpty(lastModified)) {
            try {
                Date lastModifiedDate = format.parse(lastModified);
                format.applyPattern("yyyyMMddHHmmss");
                lastModifiedTime = Long.parseLong(format.format(lastModifiedDate));
                LogUtil.d("lastModifiedTime:" + lastModifiedTime);
            } catch (ParseException e) {
            }
        }

        File downloadFile = getTargetFile(this.request);
        // Any one of a 200 reply, a changed modification value or a missing file restarts the
        // count from zero.
        if (!isResume || lastModifiedTime != oldLastModified || !downloadFile.exists()) {
            info.setDownloadedSize(0);
        }
        request.lastModified = lastModifiedTime;
        LogUtil.d("length:" + length);
        // A size of zero or less fails with code 202, which run() turns into failure (107) through
        // its default case.
        if (length <= 0) {
            throw new DownloadException(202, "length <= 0");
        }
        // The full size is checked here, before any bytes are fetched.
        checkSpace(request.saveDir, length);
    }

    /**
     * Downloads the remaining bytes, then verifies and renames the file, looping until it
     * succeeds. Each pass publishes 101 and checks for pause or cancel first. When downloadedSize
     * already reaches totalSize the transfer is skipped and only verification and renaming run. On
     * success both statuses become 103, the elapsed time is saved and reported, and the loop ends.
     */
    private void executeDownload(final URL url) throws DownloadException {
        boolean retry = true;
        DownloadException notRetriedException = null;

        do {
            LogUtil.d("start executeDownload url：" + url);
            updateStatus(101);
            saveRequest(request);
            checkPausedOrCanceled();
            listener.onEvent(info);
            notRetriedException = null;
            try {
                if (info.downloadedSize < info.totalSize) {
                    File targetFile = getTargetFile(this.request);

                    FileOutputStream outputStream = null;
                    InputStream inputStream = null;
                    HttpURLConnection httpConn = null;
                    try {
                        // The resume offset comes from the file on disk rather than the stored
                        // count, so the count is corrected to what was really written.
                        long downloadedSize = targetFile.length();
                        info.setDownloadedSize(downloadedSize);
                        httpConn = (HttpURLConnection) new URL(request.url).openConnection();
                        httpConn.setConnectTimeout(20000);
                        httpConn.setReadTimeout(10000);
                        httpConn.setRequestProperty("User-Agent", "ko");
                        // Requests everything from the current file length on; a 4096-byte file
                        // sends bytes=4096-.
                        httpConn.setRequestProperty("Range", "bytes=" + downloadedSize + "-");
                        inputStream = httpConn.getInputStream();
                        // A 206 reply continues the partial file at the offset sent in the Range
                        // header; any other reply carries the whole file, which replaces it.
                        boolean partial = httpConn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
                        if (!partial) {
                            info.setDownloadedSize(0);
                        }
                        outputStream = new FileOutputStream(targetFile, partial);
                        downloadData(inputStream, outputStream);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        throw new DownloadException(201, "url is not legal,absDownloadTask");
                    } catch (IOException e) {
                        e.printStackTrace();
                        throw new DownloadException(203, "IO error", e);
                    } finally {
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (httpConn != null) {
                            httpConn.disconnect();
                        }
                    }
                }

                LogUtil.d("TaskID " + request.id + " handleDownloadResult");
                final File targetFile = getTargetFile(request);

                // 校验文件
                if (!verifyFile(targetFile, request.checksum)) {
                    // The mismatching file is removed so the next attempt starts from zero; code
                    // 212 makes run() set status 113.
                    targetFile.delete();
                    throw new DownloadException(212, "Download File is Inconsistent ");
                }

                // Rename 文件名
                if (!renameFile(targetFile)) {
                    throw new DownloadException(204,
                            "Download File rename fail");
                }

                LogUtil.d("TaskID " + request.id + " finishDownload()");
                // The task field is set first so that both the task and info read 103.
                status = 103;
                updateStatus(status);

                final long now = System.currentTimeMillis();
                request.elapsedTime = elapsedTime + (now - startTime);
                saveRequest(request);
                info.elapsedTime = request.elapsedTime;
                listener.onEvent(info);

                // succeeded download
                retry = false;

            } catch (DownloadException e) {
                notRetriedException = e;
            }

            // On code 203 the loop waits 5 s and starts another pass. Any other code is rethrown
            // to run() unless reset() has put the task back to idle (100), in which case another
            // pass starts. A pause or cancel therefore ends the loop, because the status is then
            // 106, 104 or 105.
            if (retry && notRetriedException != null) {
                if (notRetriedException.code == 203) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else if (status != 100) {
                    // 只有被重置为空闲的任务会再次尝试
                    throw notRetriedException;
                }
            }

        } while (retry);
    }

    /**
     * Requires 20 % headroom: 100 MB passes only with more than 120 MB usable. It throws 208 when
     * space is short and 209 when the directory is not writable, and never returns false.
     */
    private static boolean checkSpace(final File baseFile, final long size) throws DownloadException {
        final String path = baseFile.getPath();
        if (StorageUtil.canWriteTo(path)) {
            final long usableSize = StorageUtil.getUsableSpace(path);
            if (size * 1.2 < usableSize) {
                return true;
            } else {
                throw new DownloadException(208,
                        "storage space not enough");
            }
        } else {
            LogUtil.w("absTask checkSpace can't write " + path);
            throw new DownloadException(209,
                    "storage can not write");
        }
    }

    private URL createUrl() throws DownloadException {
        try {
            return new URL(request.url);
        } catch (MalformedURLException e) {
            throw new DownloadException(200, "Bad url.", e);
        }
    }

    /**
     * Turns the task status into control flow. Cancel (105) throws at once without saving. Pause
     * (106) or suspend (104) first copies the status into info and persists the record, so the
     * stored state shows the stop. Both use code 299, which run() does not treat as an error.
     */
    private void checkPausedOrCanceled() throws DownloadException {
        boolean isCanceled = (status == 105);
        if (isCanceled) {
            LogUtil.d(" checkPausedOrCanceled cancel delete chunk ");
            throw new DownloadException(299, "DownloadTask canceled!");
        }

        boolean isPaused = isSuspended() || (status == 106);

        if (isPaused) {
            updateStatus(status);
            saveRequest(request);
            throw new DownloadException(299, "DownloadTask paused!");
        }
    }

    /**
     * Only sets the task field, and the running loop notices it at its next check. It is
     * synchronized with the block in run() so the move to 101 cannot overwrite a pause.
     */
    @Override
    public final synchronized void pause() {
        status = 106;
    }

    /**
     * Persists the record; called after every status change and progress report.
     */
    protected abstract void saveRequest(DownloadRecord request);

    /**
     * Gives the finished file its final name; false fails the download with code 204.
     */
    protected abstract boolean renameFile(File target);

    /**
     * Reports whether the file matches the checksum; false deletes the file and fails with code
     * 212.
     */
    protected abstract boolean verifyFile(File file, String checksum);

    /**
     * The file the bytes are written to; its length is the resume offset, and it must exist for
     * stored progress to be kept.
     */
    protected abstract File getTargetFile(DownloadRecord request);


    @Override
    public final boolean isRunning() {
        return running;
    }

    @Override
    public final void markRunning() {
        running = true;
    }

    /**
     * Puts both the task and info back to idle (100). This lets a paused task run again and lets
     * executeDownload start another pass after a non-IO error.
     */
    @Override
    public final void reset() {
        status = 100;
        updateStatus(100);
    }

    /**
     * Reads the task field, while the three checks below read info.status; the two can differ, for
     * example after pause() and before the loop's next check.
     */
    @Override
    public final boolean isSuspended() {
        return status == 104;
    }

    @Override
    public final boolean isDownloading() {
        return info.status == 101;
    }

    @Override
    public final boolean isPaused() {
        return info.status == 106;
    }

    @Override
    public final boolean isFailed() {
        return info.status == 107;
    }

    @Override
    public final int getPriority() {
        return request.priority;
    }

    @Override
    public final DownloadInfo getInfo() {
        return info;
    }

    @Override
    public final DownloadRecord getRequest() {
        return request;
    }


    /**
     * Sets up timing, marks the task as downloading, probes the server for a first download and
     * then calls executeDownload. Every DownloadException ends here: its code picks the final
     * status, info.error keeps it unless it is a pause, and the record is saved and reported.
     * running is cleared on every exit, including the early return for a cancel.
     */
    @Override
    public void run() {

        LogUtil.d(" absTask Run");
        boolean retry = true;
        DownloadException notRetriedException = null;

        // http connect url
        URL targetUrl = null;
        try {
            checkPausedOrCanceled();
            targetUrl = createUrl();

            final long now = System.currentTimeMillis();

            // The record keeps the start time of the first run; only the task's startTime moves to
            // now for this stretch.
            if (this.startTime == 0) {
                request.startTime = now;
            }
            this.startTime = now;
            // A pause that came after the check above is kept, so the next check stops the run.
            synchronized (this) {
                if (status != 106) {
                    status = 101;
                }
            }
            // The record's lastModified becomes now; the engine's comparator orders tasks by this
            // value, and handleResponse compares it with the server's value.
            request.lastModified = now;
            updateStatus(status);
            saveRequest(request);
            checkPausedOrCanceled();
            listener.onEvent(this.info);
            // 首次下载先请求文件信息，IO 错误时等待后重试
            if (elapsedTime == 0 && request.getInfo().totalSize == 0) {
                do {
                    LogUtil.d("start executeConnection url：" + targetUrl);
                    updateStatus(101);
                    saveRequest(request);
                    checkPausedOrCanceled();
                    listener.onEvent(info);
                    notRetriedException = null;

                    HttpURLConnection httpConn = null;
                    try {
                        httpConn = (HttpURLConnection) targetUrl.openConnection();
                        // Redirects are not followed, so a 3xx reply falls into the
                        // unsupported-code branch with 202.
                        httpConn.setInstanceFollowRedirects(false);
                        httpConn.setConnectTimeout(10000);
                        httpConn.setReadTimeout(10000);
                        httpConn.setRequestMethod("GET");
                        httpConn.setRequestProperty("User-Agent", "ko");
                        // A range from 0 shows whether the server supports resuming: 206 keeps
                        // stored progress eligible, while 200 forces a restart in handleResponse.
                        httpConn.setRequestProperty("Range", "bytes=" + 0 + "-");
                        //获取返回码
                        final int responseCode = httpConn.getResponseCode();
                        LogUtil.d("responseCode:" + responseCode);
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            handleResponse(httpConn, false);
                        } else if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
                            handleResponse(httpConn, true);
                        } else {
                            throw new DownloadException(202,
                                    "UnSupported response code:" + responseCode);
                        }
                    } catch (ProtocolException e) {
                        // ProtocolException is an IOException, so it is caught first to fail at
                        // once with 202 instead of being retried.
                        throw new DownloadException(202,
                                "Protocol error", e);
                    } catch (IOException e) {
                        notRetriedException = new DownloadException(203,
                                "IO error", e);
                    } finally {
                        if (httpConn != null) {
                            httpConn.disconnect();
                            LogUtil.d("httpConnection.disconnected");
                        }
                    }

                    if (notRetriedException == null) {
                        // succeeded connect
                        retry = false;
                    } else {
                        if (notRetriedException.code != 203) {
                            throw notRetriedException;
                        }
                        // Waits 5 s before the next probe; an interrupt only ends the wait early.
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                } while (retry);

            }


            // Adds the setup and probe time to the stored total.
            request.elapsedTime = elapsedTime + (System.currentTimeMillis() - startTime);
            elapsedTime = request.elapsedTime;
            // The time so far is in elapsedTime now, so the transfer counts from here.
            startTime = System.currentTimeMillis();
            saveRequest(request);
            checkPausedOrCanceled();
            listener.onEvent(info);
            // Checks space for the full size, even when part of the file is already on disk.
            checkSpace(request.saveDir, info.totalSize);
            executeDownload(targetUrl);

        } catch (DownloadException e) {
            // 显示或者保存下载失败信息
            LogUtil.d("error code:" + e.code + "mStatus:" + status);
            // Maps codes to final statuses: IO errors become paused (106), a checksum mismatch
            // becomes 113, pause or cancel (299) keeps the status set by the caller, and any other
            // code becomes failure (107).
            switch (e.code) {
                case 203:
                    status = 106;
                    break;
                case 212:
                    status = 113; // file校验不一致
                    break;
                case 299:
                    // For 299 the task status (105, 106 or 104) is copied into info first, so a
                    // cancel can stop here without saving or reporting.
                    updateStatus(status);
                    if (info.status == 105) {
                        running = false;
                        return; // 用户主动取消，直接完成即可
                    }
                    info.error = null; // 这里清除错误
                    break;
                default:
                    status = 107;
            }
            updateStatus(status);
            info.error = e.code == 299 ? null : e; // 这里保存错误，暂停不算错误
            saveRequest(request);
            listener.onEvent(info); // 这里通知用户失败
        }

        LogUtil.d(" absDownloadTask END");

        running = false;

    }


}
