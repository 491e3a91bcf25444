/*
 * Shows the bundled HTML page in a WebView with JavaScript on, gives it a TaxiBridge, and runs the
 * YandexWebCapture script after each page finishes loading. The bridge is destroyed along with the
 * activity.
 */
package plus.by.taxi;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class MainActivity extends Activity {
    private TaxiBridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // The bridge is created before it is registered and kept in a field so onDestroy can
        // release it.
        bridge = new TaxiBridge(this, webView);
        // The page calls the bridge as window.TaxiNative.
        webView.addJavascriptInterface(bridge, "TaxiNative");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                view.evaluateJavascript(YandexWebCapture.source(), null);
            }
        });
        setContentView(webView);
        webView.loadUrl("file:///android_asset/index.html");
    }

    @Override
    protected void onDestroy() {
        // This runs before super.onDestroy. Afterwards the bridge refuses new quote requests, as
        // MainActivityTest expects.
        bridge.destroy();
        super.onDestroy();
    }
}
