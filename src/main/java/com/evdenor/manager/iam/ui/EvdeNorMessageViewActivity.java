/*
 * Reads the action extra and finishes at once when it is missing. Otherwise it fills the screen
 * with the shared MessageViews layout, whose close control finishes the activity. BannerFragment
 * uses MessageViews too, so the close button and web view ids are the same in both containers.
 */
package com.evdenor.manager.iam.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.evdenor.manager.InAppManager;
import com.evdenor.manager.R;

import el.InAppMessageAction;

/**
 * Shows an alert, fullscreen or interstitial in-app message: its HTML and a close control.
 */
public class EvdeNorMessageViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InAppMessageAction action = getIntent().getParcelableExtra("action");
        if (action == null) {
            finish();
            return;
        }
        // The fullscreen flag is set before setContentView and follows the in-app status bar
        // setting.
        if (InAppManager.getInstance(this).isStatusBarHidden()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(MessageViews.create(this, action.getHtml(), ViewGroup.LayoutParams.MATCH_PARENT,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }));
    }

    /**
     * The views both message containers show.
     */
    static final class MessageViews {
        private MessageViews() {
        }

        /**
         * webViewHeight is either a pixel height or a LayoutParams constant such as MATCH_PARENT.
         * The close button sits above the web view in the vertical layout.
         */
        static LinearLayout create(Activity activity, String html, int webViewHeight, View.OnClickListener onClose) {
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            Button close = new Button(activity);
            close.setId(R.id.evdenor_iam_close);
            close.setText(R.string.evdenor_close);
            close.setOnClickListener(onClose);
            WebView webView = new WebView(activity);
            webView.setId(R.id.evdenor_iam_webview);
            // With a null base URL, relative links in the HTML have no base to resolve against.
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            layout.addView(close);
            layout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, webViewHeight));
            return layout;
        }
    }
}
