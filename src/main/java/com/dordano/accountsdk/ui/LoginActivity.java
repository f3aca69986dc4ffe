/*
 * Runs the sign-in screen and offers two ways into an account: phone number with password, or a
 * QQ, WeChat or Sina Weibo authorization through ShareSDK. initView binds the views and the social
 * buttons, and initData uses the fields it fills to wire the text watchers, the password toggle
 * and the register, reset and login buttons, so initData has to run after initView. Both ways show
 * a saving dialog and hand their data to NcyAccountApi.login. A successful answer either stores
 * the UserInfo in the Info singleton, hands the screen to AccountAccess and finishes, or, for a
 * password login with an unset-looking nickname, opens ModifiedActivity first.
 */
package com.dordano.accountsdk.ui;

import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.renravio.launcher.model.bean.Info;
import com.dordano.accountsdk.AccountAccess;
import com.dordano.accountsdk.NcyAccountApi;
import com.dordano.accountsdk.R;
import com.dordano.accountsdk.aidl.UserInfo;
import com.dordano.accountsdk.util.LogUtils;
import com.dordano.accountsdk.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends TitleBarActivity {
    private final String TAG = LoginActivity.class.getSimpleName();
    private ImageView mPersonIV;
    private EditText mPhoneET;
    private TextView mErrPhone;
    private ImageView mLockIV;
    private EditText mPasswordET;
    private CheckBox mEyeCTV;
    private TextView mErrPassword;
    private TextView mRegisterTV;
    private TextView mResetTV;
    private TextView mLoginTV;
    /**
     * Read from the launching intent's "url" extra in initData and stays null when that extra is
     * absent; only the register button forwards it.
     */
    private String mActionUrl = null;
    /**
     * Keeps the profile from the last password login so it can be put into the intent for
     * ModifiedActivity.
     */
    private UserInfo userInfo;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    protected String title() {
        return "登录";
    }

    @Override
    protected void initView() {
        mPersonIV = (ImageView) findViewById(R.id.person);
        mPhoneET = (EditText) findViewById(R.id.phone);
        mErrPhone = (TextView) findViewById(R.id.err_phone);
        mLockIV = (ImageView) findViewById(R.id.lock);
        mPasswordET = (EditText) findViewById(R.id.password);
        mEyeCTV = (CheckBox) findViewById(R.id.eye);
        mErrPassword = (TextView) findViewById(R.id.err_password);
        mRegisterTV = (TextView) findViewById(R.id.register);
        mResetTV = (TextView) findViewById(R.id.reset);
        mLoginTV = (TextView) findViewById(R.id.login);

        // Each social button stores its service key in object before calling authorize, because
        // login reads that field later to tell the server which service the profile came from.
        mQQIV = (ImageView) findViewById(R.id.qq);
        mQQIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                object = "qq";
                authorize(new QQ(LoginActivity.this));
            }
        });
        mWeixinIV = (ImageView) findViewById(R.id.weixin);
        mWeixinIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                object = "wechat";
                authorize(new Wechat(LoginActivity.this));
            }
        });
        mWeiboIV = (ImageView) findViewById(R.id.weibo);
        mWeiboIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                object = "sina";
                authorize(new SinaWeibo(LoginActivity.this));
            }
        });

        // Feedback and About open on top of this screen without finishing it, so going back
        // returns here.
        findViewById(R.id.feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, FeedBackActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, AboutActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Login closes only when the screen started with request code 10000 reports success. Any
        // other outcome, such as backing out, leaves the user on this screen.
        if (requestCode == 10000 && resultCode == RESULT_OK) {
            finish();
        }
    }

    /**
     * Starts a profile request on the given platform and routes its answer: a completed profile
     * request goes to login, a failed one shows a toast, and a cancel does nothing.
     */
    private void authorize(Platform platform) {
        platform.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int action, HashMap<String, Object> hashMap) {
                if (action == Platform.ACTION_USER_INFOR) {
                    // login copies every profile field out of getDb() before it returns, so
                    // removing the stored account right afterwards doesn't change the request
                    // already built.
                    login(platform);
                    platform.removeAccount();
                }

            }

            @Override
            public void onError(Platform platform, int action, Throwable throwable) {
                if (action == Platform.ACTION_USER_INFOR) {
                    // The message is posted through mHandler rather than shown directly inside the
                    // listener callback.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.Short(LoginActivity.this, "未安装该应用");
                        }
                    });
                }
            }

            // A cancelled authorization is ignored, leaving the user on this screen with no
            // message.
            @Override
            public void onCancel(Platform platform, int action) {

            }
        });
        // The listener is attached before showUser(null) starts the request, so its answer can
        // reach onComplete or onError.
        platform.SSOSetting(false);
        platform.showUser(null);
    }

    /**
     * Service key of the social login in progress, one of "qq", "wechat" or "sina"; null until a
     * social button is tapped, and each tap overwrites it.
     */
    private String object;

    /**
     * Turns the authorized platform profile into the field map NcyAccountApi.login expects, using
     * object for the service key and an empty signature.
     */
    private void login(Platform platform) {
        LogUtils.d(TAG, "login:" + object);
        Map<String, String> map = new HashMap<String, String>();
        map.put("object", object);
        map.put("id", platform.getDb().getUserId());
        map.put("nick", platform.getDb().getUserName());
        map.put("avatarAccess", platform.getDb().getUserIcon());
        map.put("signature", "");
        // Gender is reduced to two values: null gives MALE, "m" or "M" gives MALE, and anything
        // else, such as "f" or an empty string, gives FEMALE.
        String sex = platform.getDb().getUserGender();
        if (sex == null) {
            sex = "MALE";
        } else {
            sex = sex.equalsIgnoreCase("m") ? "MALE" : "FEMALE";
        }
        map.put("sex", sex);
        // The dialog is shown before the request, and each of the three callbacks hides it.
        showSavingDialog("登录中...");
        NcyAccountApi.login(map, new NcyAccountApi.AccountCallBack() {
            @Override
            public void success() {
                hideSavingDialog();
            }

            @Override
            public void success(UserInfo info) {
                LogUtils.e(TAG, "info:" + info.id);
                System.out.print("info:" + info.id);
                hideSavingDialog();
                // The profile is stored in Info before navigation is posted, so it is in place
                // when AccountAccess takes over.
                Info.getInstance().setInfo(info);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        AccountAccess.getInstanse().gotoAccessActivity(LoginActivity.this);
                        finish();
                    }
                });
            }

            @Override
            public void failed(final String errMsg) {
                hideSavingDialog();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.Short(LoginActivity.this, errMsg);
                    }
                });

            }
        });

    }

    /**
     * The social login buttons, bound in initView.
     */
    private ImageView mQQIV;
    private ImageView mWeixinIV;
    private ImageView mWeiboIV;

    @Override
    protected void initData() {
        LogUtils.d("Login", "login");
        // Captured once here; a later intent doesn't refresh it.
        mActionUrl = getIntent().getStringExtra("url");
        mPhoneET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String str = editable.toString().trim();
                // Any edit of the phone field hides its error, even one that leaves the field
                // empty.
                mErrPhone.setVisibility(View.INVISIBLE);
                if (str.length() == 0) {
                    // The person icon follows the trimmed text: grey when it is empty or only
                    // spaces, pink otherwise.
                    mPersonIV.setImageResource(R.drawable.login_person_grey);
                } else {
                    mPersonIV.setImageResource(R.drawable.login_person_pink);
                }
                judgeButton();
            }
        });

        mPasswordET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String str = editable.toString().trim();
                // Unlike the phone error, the password error is hidden only once the trimmed text
                // is non-empty.
                if (!TextUtils.isEmpty(str)) {
                    mErrPassword.setVisibility(View.INVISIBLE);
                }
                if (str.length() == 0) {
                    mLockIV.setImageResource(R.drawable.lock_grey);
                } else {
                    mLockIV.setImageResource(R.drawable.lock_pink);
                }
                judgeButton();
            }
        });
        //默认隐藏密码
        mPasswordET.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // Starting unchecked keeps the checkbox in step with the masked default set just above.
        mEyeCTV.setChecked(false);
        mEyeCTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isChecked already holds the new state when the click arrives, so checked shows
                // the password and unchecked masks it again.
                if (mEyeCTV.isChecked()) {
                    mPasswordET.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    mPasswordET.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });
        mRegisterTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                // The url extra is passed on only when one was received, so RegisterActivity sees
                // no extra otherwise.
                if (mActionUrl != null) {
                    intent.putExtra("url", mActionUrl);
                }
                startActivity(intent);
                overridePendingTransition(R.anim.roll_right, R.anim.still_when_right);
                // Register and reset finish this screen after starting the next one, so back won't
                // return to it.
                finish();
            }
        });
        mResetTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, ResetPasswordActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.roll_right, R.anim.still_when_right);
                finish();
            }
        });
        mLoginTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String phone = mPhoneET.getText().toString();
                String password = mPasswordET.getText().toString();
                // The phone must be exactly 11 characters and start with 13, 14, 15, 17 or 18; for
                // example 13800000000 passes, while 12345678901 fails on the prefix and 1380000000
                // fails on the length.
                if (TextUtils.isEmpty(phone) || phone.length() != 11 || !(phone.startsWith("13") || phone.startsWith("15") || phone.startsWith("17") || phone.startsWith("18") || phone.startsWith("14"))) {
                    mErrPhone.setVisibility(View.VISIBLE);
                } else if (TextUtils.isEmpty(password) || password.length() < 8 || password.length() > 20) {
                    mErrPassword.setVisibility(View.VISIBLE);
                } else {
                    // mClicked blocks a second login request while one is pending, showing a toast
                    // instead. The answer clears it, so a failed attempt can be retried and the
                    // screen can log in again after the profile editor.
                    if (mClicked) {
                        ToastUtil.Short(LoginActivity.this, "登录中...");
                        return;
                    }
                    mClicked = true;
                    showSavingDialog("登录中...");
                    NcyAccountApi.login(phone, password, new NcyAccountApi.AccountCallBack() {
                        @Override
                        public void success() {

                        }

                        @Override
                        public void success(UserInfo info) {
                            hideSavingDialog();
                            mClicked = false;
                            userInfo = info;
                            // A nickname counts as unset when it is empty, the literal text "null"
                            // in any case, or starts with the fixed prefix in this check; such a
                            // profile goes to ModifiedActivity instead of being stored here.
                            if (TextUtils.isEmpty(info.nick) || "null".equalsIgnoreCase(info.nick) || info.nick.startsWith("脑穿越")) {
                                Intent intent = new Intent(LoginActivity.this, ModifiedActivity.class);
                                intent.putExtra("info", userInfo);
                                // Request code 10000 matches the check in onActivityResult, which
                                // finishes this screen when the editor reports RESULT_OK.
                                startActivityForResult(intent, 10000);
                                overridePendingTransition(R.anim.roll_right, R.anim.still_when_right);
                            } else {
                                // This branch stores the profile and leaves at once; the other
                                // branch leaves storing to the profile editor's flow.
                                Info.getInstance().setInfo(info);
                                AccountAccess.getInstanse().gotoAccessActivity(LoginActivity.this);
                                finish();
                            }
                        }

                        @Override
                        public void failed(final String errMsg) {

                            // Dialog, flag and toast are all handled in one posted task, so
                            // mClicked clears in the same step that hides the dialog.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    hideSavingDialog();
                                    mClicked = false;
                                    ToastUtil.Short(LoginActivity.this, errMsg);
                                }
                            });

                        }
                    });
                }
            }
        });

    }

    /**
     * Set when a password login request is sent and cleared by either answer; the social buttons
     * don't check it.
     */
    private boolean mClicked = false;

    /**
     * Only changes the login button's look, grey when either field is empty and pink otherwise,
     * without disabling it; it reads the untrimmed text, so a field of spaces counts as filled
     * here even while its icon stays grey.
     */
    private void judgeButton() {
        String phone = mPhoneET.getText().toString();
        String password = mPasswordET.getText().toString();
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(password)) {
            mLoginTV.setBackgroundResource(R.drawable.grey_bg);
        } else {
            mLoginTV.setBackgroundResource(R.drawable.pink_bg);
        }
    }
}
