/*
 * xUtils response parser that turns the body text into an object with Gson, using the full generic
 * type the callback declared, so nested data such as AdInfo inside Response comes back typed.
 */
package com.calvilio.union.ad.response;

import com.google.gson.Gson;

import java.lang.reflect.Type;

import org.xutils.http.app.ResponseParser;
import org.xutils.http.request.UriRequest;

/**
 * 把服务器返回的 JSON 按回调声明的类型（如 Response&lt;AdInfo&gt;）解析
 */
public class JsonResponseParser implements ResponseParser<String> {
    /**
     * One Gson instance is shared by every parse.
     */
    private static final Gson GSON = new Gson();

    @Override
    public void beforeRequest(UriRequest request) {
    }

    @Override
    public void afterRequest(UriRequest request) {
    }

    @Override
    public Object parse(Type resultType, Class<?> resultClass, String result) {
        // resultType is used instead of resultClass so the generic argument survives; the raw
        // class alone would lose T.
        return GSON.fromJson(result, resultType);
    }
}
