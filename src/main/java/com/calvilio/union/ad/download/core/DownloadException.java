/*
 * Checked exception that carries a numeric error code beside the message and optional cause;
 * toString shows both the code and the message.
 */
package com.calvilio.union.ad.download.core;

/**
 * 下载错误，code 为错误码（200 起）
 */
public class DownloadException extends Exception {

    public int code;

    public DownloadException(int code, String message) {
        this(code, message, null);
    }

    public DownloadException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    @Override
    public String toString() {
        return "DownloadException{code=" + code + ", message=" + getMessage() + "}";
    }
}
