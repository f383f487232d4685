/*
 * Common server reply envelope; the annotation makes xUtils read it through JsonResponseParser,
 * which fills code, msg and the typed data.
 */
package com.calvilio.union.ad.response;

import org.xutils.http.annotation.HttpResponse;

/**
 * 服务器统一返回：code 为 0 表示成功，data 为数据
 */
@HttpResponse(parser = JsonResponseParser.class)
public class Response<T> {
    public int code;
    public String msg;
    public T data;

    @Override
    public String toString() {
        return "Response{code=" + code + ", msg=" + msg + ", data=" + data + "}";
    }
}
