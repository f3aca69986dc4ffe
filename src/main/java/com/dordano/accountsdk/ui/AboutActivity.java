/*
 * Shows an about screen under a fixed title label. initView fills its text views once: one with
 * the installed version name and three with string resources.
 */
package com.dordano.accountsdk.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.dordano.accountsdk.R;

public class AboutActivity extends TitleBarActivity {
	/**
	 * Reads the versionName of this app's own package; flag 0 asks for no extra package details.
	 */
	public String getAppVersion() throws PackageManager.NameNotFoundException {
		PackageManager manager = getPackageManager();
		PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
		return info.versionName;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_about;
	}

	@Override
	protected void initData() {

	}

	@Override
	protected void initView() {
		// All four texts sit in one try, so if the version lookup throws, the remaining views keep
		// whatever text the layout gives them.
		try {
			TextView version = (TextView) findViewById(R.id.version);
			version.setText(getAppVersion());
			TextView introduce = (TextView) findViewById(R.id.introduce);
			introduce.setText(getResources()
					.getString(R.string.about_introduce));
			TextView feedback = (TextView) findViewById(R.id.feedback);
			feedback.setText(getResources().getString(R.string.about_feedback));
			TextView right = (TextView) findViewById(R.id.right);
			right.setText(getResources().getString(R.string.about_right));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected String title() {
		return "关于";
	}
}
