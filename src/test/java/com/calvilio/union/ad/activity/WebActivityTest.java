/*
 * Walks WebActivity through one page session on a Robolectric WebView. The start url comes from
 * the webUrlKey extra, the shadow WebView records loads and back steps, and the test calls the
 * client and download listener the activity installed directly. One activity is checked for link
 * handling, back navigation against its start page and handing downloads to a viewing app; a
 * second one, built without a url, must finish at once.
 */
package com.calvilio.union.ad.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calvilio.union.ad.R;
import com.calvilio.union.ad.TestHost;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    @BeforeClass
    public static void serve() {
        TestHost.server();
    }

    @Test
    public void loadsItsUrlStepsBackAndHandsDownloadsOnOrClosesWithoutUrl() {
        String start = TestHost.server().fileUrl("page.html");
        String next = TestHost.server().fileUrl("next.html");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra(WebActivity.webUrlKey, start);
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.web_view);
        ShadowWebView shadow = shadowOf(web);
        // setup() has already loaded the extra's url into the view.
        assertEquals(start, shadow.getLastLoadedUrl());
        // An https page loads no plain http content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());

        // http links load here; other schemes are left to the WebView.
        WebViewClient client = shadow.getWebViewClient();
        // True means the activity loaded the link itself, which the last loaded url then confirms.
        assertTrue(client.shouldOverrideUrlLoading(web, next));
        assertEquals(next, shadow.getLastLoadedUrl());
        assertFalse(client.shouldOverrideUrlLoading(web, "tel:1"));

        // Back steps back in history, but leaves on the start page.
        shadow.setCanGoBack(true);
        // onPageFinished tells the activity which page is current. With history available on a
        // page other than the start page, back calls goBack instead of finishing.
        client.onPageFinished(web, next);
        activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        String apk = TestHost.server().fileUrl("game.apk");
        // The listener hands the url to another app as an ACTION_VIEW intent with the url as its
        // data.
        shadow.getDownloadListener().onDownloadStart(apk, "", "", "", 0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(apk), view.getData());
        // With no app to view it, the download is dropped and the page stays.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadow.getDownloadListener().onDownloadStart(apk, "", "", "", 0);
        assertFalse(activity.isFinishing());

        client.onPageFinished(web, start);
        activity.onBackPressed();
        // Back on the start page finishes the activity even though goBack is still possible, so
        // the goBack count stays at one.
        assertEquals(1, shadow.getGoBackInvocations());
        assertTrue(activity.isFinishing());
        assertTrue(Robolectric.buildActivity(WebActivity.class).setup().get().isFinishing());
    }
}
