/*
 * Supplies the file-handling steps for the abstract download task. Data goes to
 * saveDir/fileName.tmp. The MD5 of that file is compared, ignoring case, with the record's
 * checksum, and a passing file is renamed to fileName in the same directory. saveRequest persists
 * the record through DownloadDatabase.update, which matches the row by URL.
 */
package com.calvilio.union.ad.download.core;

import android.text.TextUtils;

import com.calvilio.union.ad.download.db.DownloadDatabase;
import com.calvilio.union.ad.download.model.DownloadRecord;

import java.io.File;
import java.io.IOException;

import org.xutils.common.util.LogUtil;
import org.xutils.common.util.MD5;

/**
 * 下载到保存目录中的临时文件，校验通过后改名为记录的文件名
 */
public class FileDownloadTask extends AbstractDownloadTask {

    private final DownloadDatabase store;

    public FileDownloadTask(DownloadRecord request, DownloadDatabase store, DownloadRunnable.TaskListener listener) {
        super(request, listener);
        this.store = store;
    }

    @Override
    protected void saveRequest(DownloadRecord request) {
        store.update(request);
    }

    @Override
    protected File getTargetFile(DownloadRecord request) {
        return new File(request.saveDir, request.fileName + ".tmp");
    }

    /**
     * 有校验值时比较文件的 md5，没有时直接通过
     */
    @Override
    protected boolean verifyFile(File file, String checksum) {
        if (TextUtils.isEmpty(checksum)) {
            return true;
        }
        try {
            return checksum.equalsIgnoreCase(MD5.md5(file));
        } catch (IOException e) {
            LogUtil.e("verifyFile error: " + e.getMessage());
            return false;
        }
    }

    @Override
    protected boolean renameFile(File target) {
        // Returns the result of File.renameTo, so a failed rename shows up as false rather than as
        // an exception.
        return target.renameTo(new File(target.getParentFile(), getRequest().fileName));
    }
}
