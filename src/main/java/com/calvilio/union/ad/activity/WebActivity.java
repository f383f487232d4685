/*
 * Shows one web page in a WebView, taken from the Web_Url extra, and finishes at once when that
 * extra is empty. The page client keeps http and https navigation inside the same view, records
 * each finished URL and spins a loading icon from page start to page finish. onBackPressed uses
 * that recorded URL to choose between leaving the screen and going back in history, while
 * downloads are handed to another app through ACTION_VIEW.
 */
package com.calvilio.union.ad.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.calvilio.union.ad.R;

public class WebActivity extends Activity {

    /**
     * Intent extra key for the page loaded in onCreate.
     */
    public static String webUrlKey = "Web_Url";

    /**
     * Extra key for a second URL that is never loaded here but is treated by back handling as a
     * starting page.
     */
    public static String thirdUrlKey = "Web_Url_Third";

    private String url;

    private String thirdUrl;

    private WebView webView;

    /**
     * Last URL reported by onPageFinished; null until the first page finishes.
     */
    private String currentUrl;

    private String tag = getClass().getSimpleName();

    private ImageView loadingIcon;

    @Override
    public void onBackPressed() {
        // On a starting page, or before any page has finished, back leaves the screen instead of
        // walking history; elsewhere it goes back one page when history allows.
        if (currentUrl == null || currentUrl.equals(thirdUrl) || currentUrl.equals(url)){
            super.onBackPressed();
        }else if (webView.canGoBack()){
            webView.goBack();
        }else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        url = getIntent().getStringExtra(webUrlKey);
        thirdUrl = getIntent().getStringExtra(thirdUrlKey);

        loadingIcon = (ImageView) findViewById(R.id.widget_loading_icon);

        webView = (WebView) findViewById(R.id.web_view);
        WebSettings  webSettings =  webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        //设置自适应屏幕，两者合用
        webSettings.setUseWideViewPort(true);//将图片调整到适合webview的大小
        webSettings.setBuiltInZoomControls(false);// 关闭内置的缩放控件
        webSettings.setSupportZoom(false);// 设置不可缩放
        webSettings.setAllowFileAccess(true);//设置可从assets中读取数据
        webSettings.setAllowContentAccess(true);

        webSettings.setLoadWithOverviewMode(true);//设置使用全屏
        // 设置 缓存模式
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // getDir creates the app-private directory if needed; its path only feeds setAppCachePath,
        // while the application cache itself is switched off below.
        String cacheDirPath = getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
        //开启 DOM storage API 功能
        webView.getSettings().setDomStorageEnabled(true);
        //开启 database storage API 功能
        webView.getSettings().setDatabaseEnabled(true);

        //设置 Application Cache 缓存目录
        webView.getSettings().setAppCachePath(cacheDirPath);
        webView.getSettings().setAppCacheEnabled(false);
        webView.setWebViewClient(new PageLoadClient());
        webView.setDownloadListener(new DownloadStartListener());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 在5.0以上不加载混合内容：https 页面里的 http 资源不执行
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webSettings.setLoadWithOverviewMode(true);
        //加载需要显示的网页
        if (TextUtils.isEmpty(url)) {
            finish();
        }else {
            webView.loadUrl(url);
        }

    }

    private final class PageLoadClient extends WebViewClient {

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // http and https links are reloaded in this WebView and reported as handled; any other
            // scheme returns false and is left to the WebView.
            if (url.startsWith("http:") || url.startsWith("https:")) {
                view.loadUrl(url);
                return true;
            }

            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Passing true deletes the disk cache files too, so each page leaves the cache once it
            // finishes.
            view.clearCache(true);
            Log.i(tag, "onPageFinished:"+ url);
            // Back handling compares this value with the two starting URLs.
            currentUrl = url;
            loadingIcon.clearAnimation();
            loadingIcon.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loadingIcon.setVisibility(View.VISIBLE);
            // One full turn every 1000 ms around the icon's centre, repeating until onPageFinished
            // clears it.
            RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setInterpolator(new LinearInterpolator());
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            rotateAnimation.setDuration(1000);
            loadingIcon.startAnimation(rotateAnimation);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }


        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error stops the load, so such pages never display.
            handler.cancel();
        }
    }

    private final class DownloadStartListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            Uri uri = Uri.parse(url);
            // Downloads are passed to whichever app handles ACTION_VIEW. When no app does, the
            // download is dropped and the page stays.
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                WebActivity.this.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.w(tag, "no app can open " + url);
            }
        }
    }

}
