/*
 * Loads the feedback page in a JavaScript-enabled WebView and replaces the page's alert() with a
 * native, non-cancelable dialog titled with the app name. Depending on the alert text, the OK
 * button either only closes the dialog or also finishes the activity.
 */
package com.dordano.accountsdk.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.renravio.launcher.network.ApiUrls;
import com.dordano.accountsdk.R;

public class FeedBackActivity extends TitleBarActivity {
	@Override
	protected int getLayoutId() {
		return R.layout.activity_feedback;
	}

	@Override
	protected void initData() {
	}

	@Override
	protected void initView() {
		WebView wv = (WebView) findViewById(R.id.feedback);
		WebSettings settings = wv.getSettings();
		settings.setJavaScriptEnabled(true);
		wv.requestFocus();
		wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		wv.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				String text = "";
				boolean ret = true;
				// a "#" in the message marks an alert that closes the page
				if (message.indexOf("#") == -1) {
					text = message;
					ret = true;

				} else {
					message = message.replace("#", "");
					text = message;
					ret = false;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(
						view.getContext());
				final boolean iret = ret;
				builder.setTitle(
						view.getContext().getResources()
								.getString(R.string.app_name))
						.setMessage(text)
						.setPositiveButton(
								"确定",
								new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.cancel();
										if (!iret) {
											finish();
										}
									}

								});
				// Consuming every key, back included, together with setCancelable(false) leaves OK
				// as the only way to close the dialog.
				builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int which,
							KeyEvent event) {
						return true;
					}
				});
				builder.setCancelable(false);
				builder.create().show();
				// The alert is confirmed at once, so page script continues without waiting for OK;
				// returning true stops the WebView from showing its own dialog.
				result.confirm();
				return true;
			};
		});
		wv.loadUrl(ApiUrls.feedbackUrl);
	}

	@Override
	protected String title() {
		return "意见反馈";
	}
}
