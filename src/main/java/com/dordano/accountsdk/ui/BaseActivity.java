/*
 * Base for the SDK's activities: onCreate removes the window title, sets the layout from
 * getLayoutId, then calls initView before initData. Background results arrive as messages on
 * mHandler. It turns message kinds 1, 2 and 3 into the success, failure and progress hooks that
 * subclasses override, then always passes the message to handleOtherThings. A single progress
 * dialog is shown and hidden through runnables posted to the same handler. onResume reloads Info
 * when a stored preferences entry exists but no login is held.
 */
package com.dordano.accountsdk.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Window;

import com.renravio.launcher.model.bean.Info;
import com.renravio.launcher.util.PrefsManager;
import com.dordano.accountsdk.R;
import com.dordano.accountsdk.util.ToastUtil;

public abstract class BaseActivity extends TopActivity {
    /**
     * Created as a field, so it is bound to the looper of the thread building the activity, and
     * every callback below runs there. Returning false lets the Handler's own handleMessage run
     * afterwards as well.
     */
    protected Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    getDataSuccessed(msg.arg1, msg.obj);
                    break;
                case 2:
                    getDataFailed(msg.arg1, (String) msg.obj);
                    // A failure calls both overloads in turn; the three-argument one toasts the
                    // text unless it is null or empty.
                    getDataFailed(msg.arg1, msg.arg2, (String) msg.obj);
                    break;
                case 3:
                    getProgess(msg.arg1, msg.arg2);
                    break;
            }

            handleOtherThings(msg);

            return false;
        }
    });
    private ProgressDialog mProgressDialog;

    protected void getDataSuccessed(int arg, Object obj) {
    }

    protected void getDataFailed(int arg, String fail) {
    }

    protected void getDataFailed(int arg1, int arg2, String fail) {
        if (!TextUtils.isEmpty(fail))
            ToastUtil.Short(this, fail);
    }

    protected void getProgess(int arg1, int arg2) {
    }

    protected void handleOtherThings(Message msg) {
        switch (msg.what) {
            case 1:
                break;
            case 2:
                break;
            case 3:
                break;
        }
    }

    protected abstract void initView();

    protected abstract void initData();

    protected abstract int getLayoutId();

    /**
     * Posting to mHandler lets worker threads call this. The first call creates the dialog with
     * the given message; later calls reuse it without changing the message.
     */
    protected void showSavingDialog(int id) {
        showSavingDialog(getString(id));
    }

    protected void showSavingDialog(final String msg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isFinishing())
                    return;

                try {
                    if (mProgressDialog == null) {
                        mProgressDialog = ProgressDialog.show(getActivity(), null, msg, true, true);
                    }

                    if (mProgressDialog.getWindow() != null && !mProgressDialog.isShowing()) {
                        mProgressDialog.setCancelable(false);
                        mProgressDialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    protected void hideSavingDialog() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                // Checks isDestroyed rather than isFinishing, because finish posts this hide after
                // finishing has begun and it must still dismiss then.
                if (isDestroyed())
                    return;

                if (mProgressDialog != null) {
                    if (mProgressDialog.getWindow() != null && mProgressDialog.isShowing()) {
                        try {
                            mProgressDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * 界面销毁方法
     */
    @Override
    public void finish() {
        super.finish();
        // Clears pending messages first, then posts the hide, which dismisses the dialog while
        // the window is still there.
        mHandler.removeCallbacksAndMessages(null);
        hideSavingDialog();

        //退出的动画，就正常显示
        overridePendingTransition(R.anim.still_when_right, R.anim.roll_left);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView, which comes two lines later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        initView();
        initData();
    }

    public FragmentActivity getActivity() {
        return this;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Info is rebuilt only when the "infomation" entry exists and no login is currently
        // loaded.
        if (PrefsManager.getInstance().contains("infomation")) {
            if (!Info.getInstance().hasLogin()) {
                Info.getInstance().initInfo();
            }
        }
    }
}
