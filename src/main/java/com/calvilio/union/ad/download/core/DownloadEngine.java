/*
 * Keeps the one registry of download tasks and drives their life cycle. addDownload validates a
 * record, checks storage and network, registers a FileDownloadTask and submits it to one of two
 * executors by priority. Tasks are held in the tasks map by url and their records in the store,
 * and every state change goes through onEvent. onEvent posts a copy of the info to the main thread
 * and drops finished or cancelled tasks. restoreTasks rebuilds tasks from stored records, and the
 * pause and resume methods act on all tasks or those under one directory. store and validUrls are
 * used without null checks and must be assigned first.
 */
package com.calvilio.union.ad.download.core;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.calvilio.union.ad.download.DownloadManager;
import com.calvilio.union.ad.download.db.DownloadDatabase;
import com.calvilio.union.ad.download.model.DownloadRecord;
import com.calvilio.union.ad.managers.NetWorkManager;
import com.calvilio.union.ad.shortcut.StorageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xutils.common.util.LogUtil;

// 基于文件下载器，完成下载总管理
public final class DownloadEngine implements DownloadRunnable.TaskListener {

    /**
     * Created eagerly, so getInstance always returns this one object.
     */
    private static DownloadEngine INSTANCE = new DownloadEngine();    // 单例引擎
    /**
     * Keyed by hashKey(url), which is the url itself.
     */
    public Map<String, DownloadRunnable> tasks;
    /**
     * A url listed here is refused by addDownload with code 201.
     */
    public List<String> validUrls = null;
    public ExecutorService executor;
    /**
     * Runs tasks whose priority is 1; executor runs all others.
     */
    public ExecutorService priorityExecutor;
    /**
     * Main-thread handler, created on first use, that posts NotifyTask copies.
     */
    public Handler handler; // for post
    public DownloadDatabase store;
    public TaskComparator comparator;
    public boolean started = false;

    private DownloadEngine() {

    }

    public static DownloadEngine getInstance() {
        return INSTANCE;
    }

    /**
     * Registers a task in both the store and the map. The record is saved only when its url is not
     * stored yet. When the map lacks the key, store.insert(url) supplies the entity whose id is
     * copied onto the request before the task is added. A url already in the map is left alone, so
     * the first task for it wins.
     */
    private synchronized void addTask(final String url, final DownloadRunnable task) {
        final String key = hashKey(url);
        DownloadRecord request = task.getRequest();

        if (!store.dao.contains(request.url)) {
            store.save(request);
        }
        if (tasks != null && !tasks.containsKey(key)) {
            DownloadRecord entity = store.insert(request.url);
            LogUtil.d("add task id: " + entity.id);
            request.id = entity.id;
            tasks.put(key, task);
        }


    }

    /**
     * Writes the task's current record to the store; null tasks or records are ignored.
     */
    private void persistTask(DownloadRunnable task) {
        // 保存任务状态
        if (task != null && task.getRequest() != null) {
            store.update(task.getRequest());
        }
    }

    private static String hashKey(final String key) {
        // A null key maps to the empty string. The url itself is the key, so two urls with the
        // same hash code stay apart.
        return (key != null ? key : "");
    }

    /**
     * Restarts a task only if its info says paused (106): reset() makes it idle, a copy of the
     * info is reported, and the task is submitted unless it is still marked running. A run that
     * has not ended yet is therefore not queued a second time.
     */
    private void autoResumeTask(String url) {
        DownloadRunnable task = getTask(url);
        if (task != null) {
            if (task.isPaused()) {
                LogUtil.d("task status:" + task.getInfo().status);
                LogUtil.d("autoResumeDownloadTask:" + url);
                task.reset();

                onEvent(task.getInfo().copy()); // 通知状态变更

                LogUtil.d("autoResumeDownloadTask:isRuning" + task.isRunning());
                if (!task.isRunning()) {
                    task.markRunning();
                    if (task.getPriority() == 1) {
                        priorityExecutor.execute(task);
                    } else {
                        executor.execute(task);
                    }

                }
            }
        }
    }

    private synchronized DownloadRunnable getTask(final String url) {
        final String key = hashKey(url);
        if (tasks != null && tasks.containsKey(key)) {
            return tasks.get(key);
        } else {
            return null;
        }
    }

    private synchronized boolean containsTask(final String url) {
        final String key = hashKey(url);
        if (tasks != null) {
            return tasks.containsKey(key);
        } else {
            return false;
        }
    }

    /**
     * Deletes from the store even when the map has no entry, so a stored record without a task is
     * also removed.
     */
    private synchronized void removeTask(final String url) {
        final String key = hashKey(url);
        if (tasks != null && tasks.containsKey(key)) {
            tasks.remove(key);
        }
        if (store != null) {
            store.delete(url);
        }
    }

    /**
     * Reporting entry for both the engine and every task thread. A copy is posted so the main
     * thread does not read an object the task keeps changing. Because finished or cancelled tasks
     * are removed here, restoring a finished task has to post directly instead.
     */
    @Override
    public final void onEvent(final DownloadInfo info) {
        if (info != null) {
            LogUtil.d(info.toString());
            final int status = info.status;
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            handler.post(new DownloadManager.NotifyTask(info.copy()));
            // 取消或下载完成的任务不再保留
            if (status == 105
                    || status == 103) {
                removeTask(info.url);
            }
        }
    }

    /**
     * Validates and starts one download and reports each rejection or start through onEvent.
     * Errors carry code 200 (missing url, name or directory), 201 (bad or listed url), 208 or 209
     * (storage) and 210 or 211 (network). A null request only builds an info with an empty url and
     * sends nothing. A url that is already registered returns without an event.
     */
    public final void addDownload(final DownloadRecord request) {
        DownloadInfo info = new DownloadInfo();
        info.setStatus(108);
        if (request == null) {
            info.url = "";
        } else {
            final String url = request.url;
            if (TextUtils.isEmpty(url) ||
                    TextUtils.isEmpty(request.fileName)) {
                info.error = new DownloadException(200, "url or filename is empty");
                onEvent(info);
            } else {
                info.url = url;
                boolean rightUrl = true;
                // 是否合法的url，且不在 validUrls 中
                String regex = "[a-zA-z]+://[^\\s]*";
                Matcher matcher = Pattern.compile(regex).matcher(url);
                if (matcher.find()) {
                    for (String valid : validUrls) {
                        if (valid.equals(url)) {
                            rightUrl = false;
                            break;
                        }
                    }
                } else {
                    rightUrl = false;
                }
                if (!rightUrl) {
                    info.error = new DownloadException(201, "url is not legal");
                    onEvent(info);
                    return;
                }

                if (containsTask(url)) {
                    return;
                }
                long totalSize = 0;
                DownloadInfo requestInfo = request.getInfo();
                if (requestInfo != null) {
                    totalSize = requestInfo.totalSize;
                }
                // 文件路径
                final File saveDir = request.saveDir;
                final boolean canCallback;
                try {
                    if (saveDir == null) {
                        throw new DownloadException(200, "save file path is null");
                    }

                    final String path = saveDir.getPath();
                    if (StorageUtil.canWriteTo(path)) {
                        // Uses the same 20 % margin as the task's own check; a totalSize of 0
                        // passes whenever any space is usable.
                        if (totalSize * 1.2 >= StorageUtil.getUsableSpace(path)) {
                            throw new DownloadException(208,
                                    "storage space not enough");
                        }
                    } else {
                        LogUtil.w("downloadEngine checkSpace can't write");
                        throw new DownloadException(209,
                                "storage can not write");
                    }

                    // The task is created before the network check so that a blocked download can
                    // still be registered as paused.
                    final DownloadRunnable task = new FileDownloadTask(request, store, this);
                    // 通知UI有下载任务加入了
                    info = new DownloadInfo();
                    info.setStatus(112);
                    info.url = url;
                    onEvent(info);

                    DownloadException networkException = null;
                    final int networkType = NetWorkManager.getInstance().networkType;
                    switch (networkType) {
                        case 3:
                        case 4:
                        case 5:
                            // 移动网络
                            if (request == null || !request.mobileAllowed) {
                                networkException = new DownloadException(211,
                                        "network is mobile network,can not download");
                            }
                            break;
                        case 0:
                        case 7:
                            networkException = new DownloadException(210,
                                    "network disconnect");
                            break;
                    }

                    if (networkException == null) {
                        canCallback = true;
                    } else {
                        // Without a usable network the task is paused, its info is set to 106 and
                        // it is registered, so resumeTasks can start it later; the network error
                        // is then reported as well.
                        task.pause();
                        info = request.getInfo();
                        info.setStatus(106);
                        addTask(url, task);
                        onEvent(info.copy());
                        throw networkException;
                    }

                    if (canCallback) {
                        // reset() clears a paused or failed status restored from the store, so the
                        // run does not stop at its first check.
                        task.reset();
                        addTask(url, task);
                        info = request.getInfo();
                        onEvent(info.copy()); // 通知状态变更
                        task.markRunning();
                        if (task.getPriority() == 1) {
                            if (priorityExecutor != null) {
                                priorityExecutor.execute(task);
                            }
                        } else {
                            if (executor != null) {
                                executor.execute(task);
                            }
                        }
                    }
                } catch (DownloadException exception) {
                    // The error goes on whichever info was assigned last: the 108 one for path or
                    // storage errors, or the record's paused info for network errors.
                    info.error = exception;
                    onEvent(info);
                }

            }
        }
    }

    /**
     * Pauses each task whose save directory path starts with the given prefix.
     */
    public final void pauseTasksInDir(String externalDir) {
        if (tasks != null && !tasks.isEmpty()) {
            LogUtil.d("autoPauseDownloadTasks" + tasks.size());

            for (DownloadRunnable task : tasks.values()) {
                if (task.getRequest().saveDir.getPath().startsWith(externalDir)) {
                    pauseTask(task.getRequest().url);
                }
            }
        }
    }

    /**
     * Rebuilds tasks from every stored record, sorted by the records' natural order. Idle,
     * downloading, paused or failed records go back through addDownload with their stored values.
     * Finished records stay registered only if the file still exists, and any other status is
     * registered and reported without being started.
     */
    public final void restoreTasks() {
        List<DownloadRecord> list = store.dao.findAll();
        if (!list.isEmpty()) {
            Collections.sort(list);
            for (DownloadRecord request : list) {
                DownloadInfo info = request.getInfo();
                switch (info.status) {
                    case 106:
                    case 101:
                    case 107:
                    case 100:
                        // let it go with original params
                        addDownload(request);
                        break;
                    case 103:
                        File targetFile = new File(request.saveDir,
                                request.fileName);
                        if (targetFile.exists()) {
                            DownloadRunnable task = new FileDownloadTask(request, store, this);
                            addTask(request.url, task);
                            // Posted without onEvent, which would drop the finished task and its
                            // record again.
                            if (handler == null) {
                                handler = new Handler(Looper.getMainLooper());
                            }
                            handler.post(new DownloadManager.NotifyTask(info.copy()));
                        } else {
                            removeTask(request.url);
                        }
                        break;
                    default:
                        final DownloadRunnable task = new FileDownloadTask(request, store, this);
                        addTask(request.url, task);
                        info = request.getInfo();
                        onEvent(info.copy());
                }
            }
        }
    }

    public final void resumeTasksInDir(String externalDir) {
        if (tasks != null && !tasks.isEmpty()) {
            LogUtil.d("autoPauseDownloadTasks" + tasks.size());

            for (DownloadRunnable task : tasks.values()) {
                if (task.getRequest().saveDir.getPath().startsWith(externalDir)) {
                    autoResumeTask(task.getRequest().url);
                }
            }
        }
    }

    /**
     * Resumes tasks in the comparator's order; the entries are copied to a list so that sorting
     * never touches the map itself.
     */
    public final void resumeTasks() {
        int size = 0;
        if (tasks != null) {
            size = tasks.size();
        }
        LogUtil.d("autoResumeDownloadTasks" + size);
        List<Map.Entry<String, DownloadRunnable>> entries = null;
        if (tasks != null && !tasks.isEmpty()) {
            entries = new ArrayList<>(tasks.entrySet());
            if (entries.size() > 1) {
                Collections.sort(entries, comparator);
            }
        }
        if (entries != null) {
            for (Map.Entry<String, DownloadRunnable> mapping : entries) {
                String url = mapping.getValue().getRequest().url;
                autoResumeTask(url);
            }
        }
    }

    /**
     * Returns the bytes still missing, e.g. a total of 10,000 with 4,000 downloaded gives 6,000.
     * That happens only when the task exists, its record does not allow mobile download and it is
     * not already paused; every other case returns 0. A missing task is reported with code 205.
     */
    public final long pauseTask(String url) {
        DownloadRunnable task = getTask(url);
        if (task != null) {
            if (!task.getRequest().mobileAllowed && !task.isPaused()) {
                if (task.isDownloading()) {
                    task.pause();
                    DownloadInfo info = task.getInfo();
                    info.setStatus(106);
                    task.getRequest().getInfo().setStatus(106);
                    persistTask(task);
                    onEvent(info);
                } else if (!task.isSuspended() && !task.isFailed()) {
                    task.pause();
                    DownloadInfo info = task.getInfo();
                    info.setStatus(106);
                    task.getRequest().getInfo().setStatus(106);
                    persistTask(task);
                    onEvent(info.copy()); // 通知状态变更
                }
                return task.getInfo().totalSize - task.getInfo().downloadedSize;
            }
        } else {
            DownloadInfo info = new DownloadInfo();
            info.setStatus(106);
            info.url = url;
            info.error = new DownloadException(205, "downloadtask is null");
            onEvent(info);
        }
        return 0;
    }

    // 最近修改的排在前面，修改时间相同时按创建时间升序
    public final class TaskComparator implements Comparator<Map.Entry<String, DownloadRunnable>> {

        /**
         * Missing tasks or records count as -1. For example, lastModified 500 against 300 gives
         * -1, so the newer entry sorts first. Equal values fall back to the sign of the createTime
         * difference, which puts the earlier creation first.
         */
        @Override
        public int compare(Map.Entry<String, DownloadRunnable> o1, Map.Entry<String, DownloadRunnable> o2) {

            DownloadRunnable task0 = o1.getValue();
            DownloadRunnable task1 = o2.getValue();

            long lastModified0 = -1;
            if (task0 != null && task0.getRequest() != null) {
                lastModified0 = task0.getRequest().lastModified;
            }

            long lastModified1 = -1;
            if (task1 != null && task1.getRequest() != null) {
                lastModified1 = task1.getRequest().lastModified;
            }

            long lastModifiedDiff = lastModified0 - lastModified1;

            long createTime0 = -1;
            if (task0 != null && task0.getRequest() != null) {
                createTime0 = task0.getRequest().createTime;
            }

            long createTime1 = -1;
            if (task1 != null && task1.getRequest() != null) {
                createTime1 = task1.getRequest().createTime;
            }

            long createTimeDiff = createTime0 - createTime1;

            // Returns only the sign, so a large long difference is never narrowed into an int.
            return lastModifiedDiff > 0 ? -1 : (lastModifiedDiff == 0 ? Long.signum(createTimeDiff) : 1);
        }
    }


}
