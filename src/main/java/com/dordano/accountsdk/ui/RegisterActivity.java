/*
 * Runs the phone-number registration screen and also offers third-party sign-in through ShareSDK.
 * Text watchers on the phone, code and password fields recolour the send-code and register
 * buttons. Tapping send-code calls NcyAccountApi.identify and, on success, starts a 60-second
 * resend countdown: message 1001 goes through mHandler, handleOtherThings counts it down, and the
 * shared field time carries the count. A successful NcyAccountApi.register opens ModifiedActivity
 * with request code 10000, and a RESULT_OK from it closes this screen. The SMS receiver registered
 * in initData fills in the code automatically and is unregistered in onDestroy.
 */
package com.dordano.accountsdk.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;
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
import com.renravio.launcher.network.ApiUrls;
import com.renravio.launcher.receiver.SMSBroadcastReceiver;
import com.dordano.accountsdk.NcyAccountApi;
import com.dordano.accountsdk.R;
import com.dordano.accountsdk.aidl.UserInfo;
import com.dordano.accountsdk.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Content: 注册界面
 */
public class RegisterActivity extends TitleBarActivity {

    private EditText mPhoneET;             // 手机号
    private TextView mErrPhone;            // 错误提示
    private TextView mVerifySend;          // 发送验证码
    private EditText mCodeET;              // 验证码
    private TextView mErrCode;             // 错误提示
    private EditText mPasswordET;          // 密码
    private CheckBox mEyeCTV;              // 显示/隐藏密码
    private TextView mErrPassword;         // 错误提示
    private TextView mLoginTV;             // 马上登录
    private TextView mRegisterTV;          // 注册
    private ImageView mQQIV;               // QQ登录
    private ImageView mWeixinIV;           // 微信登录
    private ImageView mWeiboIV;            // 微博登录
    private ImageView mLockIV;             // 锁
    private UserInfo userInfo;             // 用户信息
    /**
     * Seconds left in the resend countdown. The value 60 also means no countdown is running, and
     * the phone watcher checks for exactly 60 before turning the send button pink again.
     */
    private int time = 60;                 // 重新发送时间间隔
    private CheckBox mAgreeCB;             // 同意协议
    private TextView mProtocol;            // 协议
    private SMSBroadcastReceiver mSmsReceiver;  // 监听器

    /**
     * Platform key sent to the server as "object". Each icon's click handler sets it ("qq",
     * "wechat" or "sina") before calling authorize, because login reads it only later, when the
     * platform's callback fires.
     */
    private String object;                 // ShareSDK授权平台
    /**
     * Target passed in under the extra "url". It may be null, and it is only forwarded to
     * LoginActivity.
     */
    private String mActionUrl;             // 动作Url

    /**
     * 授权第三方平台登录
     */
    private void authorize(Platform platform) {
        // Only ACTION_USER_INFOR results are acted on, since that is the action that showUser
        // below triggers. Other actions and cancellation are ignored.
        platform.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int action, HashMap<String, Object> hashMap) {
                if (action == Platform.ACTION_USER_INFOR) {
                    // login copies the user id, name, icon and gender out of platform.getDb() into
                    // its request map before it returns. Those values are therefore captured
                    // before removeAccount runs on the next line.
                    login(platform);
                    platform.removeAccount();
                }
            }

            @Override
            public void onError(Platform platform, int action, Throwable throwable) {
                // A user-info error is reported as "app not installed" whatever the throwable
                // says. The toast is posted through mHandler instead of being shown inside the
                // callback.
                if (action == Platform.ACTION_USER_INFOR) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.Short(RegisterActivity.this, "未安装该应用");
                        }
                    });
                }
            }

            @Override
            public void onCancel(Platform platform, int action) {

            }
        });
        platform.SSOSetting(false);
        // Requests the current user's profile, with authorization happening as part of this call.
        // The result comes back to onComplete or onError above with action ACTION_USER_INFOR.
        platform.showUser(null);
    }

    /**
     * 判断按钮是否可用
     */
    private void judgeButton() {
        // Only changes the register button's background, pink when all three fields are non-empty
        // and grey otherwise. It never changes clickability, so the register click handler still
        // checks its inputs itself.
        if (!TextUtils.isEmpty(mPhoneET.getText().toString()) && !TextUtils.isEmpty(mPasswordET.getText().toString())
                && !TextUtils.isEmpty(mCodeET.getText().toString())) {
            mRegisterTV.setBackgroundResource(R.drawable.pink_bg);
        } else {
            mRegisterTV.setBackgroundResource(R.drawable.grey_bg);
        }
    }

    /**
     * 第三方登录
     */
    private void login(Platform platform) {
        Map<String, String> map = new HashMap<>();
        map.put("object", object);
        map.put("id", platform.getDb().getUserId());
        map.put("nick", platform.getDb().getUserName());
        map.put("avatarAccess", platform.getDb().getUserIcon());
        map.put("signature", "");
        String sex = platform.getDb().getUserGender();
        // Gender mapping: a null gender or "m"/"M" gives MALE, and anything else, such as "f" or
        // "", gives FEMALE.
        map.put("sex", sex == null ? "MALE" : (sex.equalsIgnoreCase("m") ? "MALE" : "FEMALE"));
        showSavingDialog("登录中...");
        // On success(UserInfo) the shared Info singleton is updated and the screen closes. The
        // no-argument success only hides the dialog. Every path hides the saving dialog, and only
        // the failure toast is posted through mHandler.
        NcyAccountApi.login(map, new NcyAccountApi.AccountCallBack() {
            @Override
            public void success(UserInfo userInfo) {
                hideSavingDialog();
                Info.getInstance().setInfo(userInfo);     // 更新数据
                finish();
            }

            @Override
            public void success() {
                hideSavingDialog();
            }

            @Override
            public void failed(final String errMsg) {
                hideSavingDialog();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.Short(RegisterActivity.this, errMsg);
                    }
                });
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_register;
    }

    @Override
    protected void handleOtherThings(Message msg) {
        // Each 1001 message counts down one second and schedules the next one. Starting from 60,
        // the first tick shows "59s后重新发送" (resend in 59s). The 60th tick brings time to 0, which
        // resets it to 60 and re-enables the button, about 60 seconds after the code was sent.
        if (msg.what == 1001) {
            time--;
            if (time > 0) {
                mVerifySend.setText(time + "s后重新发送");
                mHandler.sendEmptyMessageDelayed(1001, 1000);
            } else {
                // Resetting to 60 also tells the phone watcher again that no countdown is running.
                time = 60;
                mVerifySend.setText("发送验证码");
                mVerifySend.setBackgroundResource(R.drawable.pink_bg);
                mVerifySend.setClickable(true);
            }
        }
    }

    @Override
    protected String title() {
        return "注册";
    }

    @Override
    protected void initView() {
        mPhoneET = findViewById(R.id.phone);                          // 手机号
        mErrPhone = findViewById(R.id.err_phone);                     // 错误提示
        mVerifySend = findViewById(R.id.verify_code);                 // 发送验证码
        mCodeET = findViewById(R.id.code);                            // 验证码
        mErrCode = findViewById(R.id.err_code);                       // 错误提示
        mPasswordET = findViewById(R.id.password);                    // 密码
        mEyeCTV = findViewById(R.id.eye);                             // 显示/隐藏密码
        mErrPassword = findViewById(R.id.err_password);               // 错误提示
        mLoginTV = findViewById(R.id.login);                          // 马上登录
        mRegisterTV = findViewById(R.id.register);                    // 注册按钮
        mLockIV = findViewById(R.id.lock);                            // 锁
        mAgreeCB = findViewById(R.id.agree);                          // 同意协议
        mProtocol = findViewById(R.id.protocl);                       // 协议
        mProtocol.setText(R.string.protocol);

        mQQIV = findViewById(R.id.qq);                                // QQ登录
        mQQIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The key has to be stored before authorize, because the asynchronous callback
                // chain ends in login, which reads object.
                object = "qq";
                authorize(new QQ(RegisterActivity.this));
            }
        });
        mWeixinIV = findViewById(R.id.weixin);                        // 微信登录
        mWeixinIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                object = "wechat";
                authorize(new Wechat(RegisterActivity.this));
            }
        });
        mWeiboIV = findViewById(R.id.weibo);                          // 微博登录
        mWeiboIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                object = "sina";
                authorize(new SinaWeibo(RegisterActivity.this));
            }
        });
    }

    @Override
    protected void initData() {
        /* 获得ActionUrl */
        mActionUrl = getIntent().getStringExtra("url");
        /* 手机号监听 */
        mPhoneET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any new text hides the phone error that the send or register click handlers
                // showed.
                mErrPhone.setVisibility(View.INVISIBLE);
                /* 设置验证码按钮  */
                if (s.toString().trim().length() == 11) {
                    if (time == 60) {
                        mVerifySend.setBackgroundResource(R.drawable.pink_bg);
                    }
                } else {
                    mVerifySend.setBackgroundResource(R.drawable.grey_bg);
                }
                /* 注册按钮  */
                judgeButton();
            }
        });
        /* 验证码发送 */
        mVerifySend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = mPhoneET.getText().toString();
                // The number must be exactly 11 characters as typed, with no trimming, and start
                // with 13, 14, 15, 17 or 18. For example "13812345678" passes, but "16812345678"
                // and a 10-digit number both show the phone error.
                if (!TextUtils.isEmpty(phone) && phone.length() == 11 && (phone.startsWith("13") ||
                        phone.startsWith("15") || phone.startsWith("17") || phone.startsWith("18") ||
                        phone.startsWith("14"))) {
                    // The REGISTER purpose asks for a sign-up code. The no-argument success starts
                    // the countdown, and results are shown through mHandler.
                    NcyAccountApi.identify(phone, NcyAccountApi.IdentifyCode.REGISTER, new NcyAccountApi.AccountCallBack() {
                        @Override
                        public void success(UserInfo userInfo) {

                        }

                        @Override
                        public void success() {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtil.Short(RegisterActivity.this, "验证码发送成功");
                                    // The button stays unclickable and grey until
                                    // handleOtherThings resets the countdown, which blocks repeat
                                    // requests within the 60 seconds.
                                    mVerifySend.setClickable(false);
                                    mVerifySend.setBackgroundResource(R.drawable.grey_bg);
                                    mHandler.sendEmptyMessageDelayed(1001, 1000);  // 开启重新发送倒计时
                                }
                            });
                        }

                        @Override
                        public void failed(final String errMsg) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtil.Short(RegisterActivity.this, errMsg);
                                }
                            });
                        }
                    });
                } else {
                    mErrPhone.setVisibility(View.VISIBLE);
                }
            }
        });
        /* 验证码监听 */
        mCodeET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing in the code field hides its error text and re-evaluates the register
                // button. Auto-filled SMS codes pass through here too.
                if (mErrCode.getVisibility() == View.VISIBLE) mErrCode.setVisibility(View.INVISIBLE);
                /* 注册按钮  */
                judgeButton();
            }
        });
        /* 密码监听 */
        mPasswordET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The lock icon is grey when the trimmed password is empty and pink otherwise, so
                // a password of only spaces still shows grey.
                if (s.toString().trim().length() == 0) mLockIV.setImageResource(R.drawable.lock_grey);
                else mLockIV.setImageResource(R.drawable.lock_pink);
                if (mErrPassword.getVisibility() == View.VISIBLE) mErrPassword.setVisibility(View.INVISIBLE);
                /* 注册按钮  */
                judgeButton();
            }
        });
        /* 显示密码 */
        mPasswordET.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        /* 明文显示或者密文显示 */
        mEyeCTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEyeCTV.isChecked()) mPasswordET.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                else mPasswordET.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });
        /* 马上登录 */
        mLoginTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
                // The target is passed on so the login screen can use it too. finish() takes the
                // register screen off the back stack, so login does not return here.
                if (mActionUrl != null) intent.putExtra("url", mActionUrl);
                startActivity(intent);
                overridePendingTransition(R.anim.roll_right, R.anim.still_when_right);
                finish();
            }
        });
        /* 注册 */
        mRegisterTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = mPhoneET.getText().toString();
                String password = mPasswordET.getText().toString();
                String code = mCodeET.getText().toString();
                // Checks run in this order: the phone rule used for sending codes, then a password
                // length of 8 to 20 inclusive, then the agreement checkbox. The code text is sent
                // exactly as typed.
                if (!TextUtils.isEmpty(phone) && phone.length() == 11 && (phone.startsWith("13") ||
                        phone.startsWith("15") || phone.startsWith("17") || phone.startsWith("18") ||
                            phone.startsWith("14"))) {
                    if (!TextUtils.isEmpty(password) && password.length() >= 8 && password.length() <= 20) {
                        if (!mAgreeCB.isChecked()) {
                            ToastUtil.Short(RegisterActivity.this, "您未同意协议");
                        } else {
                            // Disabled so a second tap cannot send a second request. Only the
                            // failure callback turns it back on.
                            mRegisterTV.setClickable(false);
                            NcyAccountApi.register(phone, code, password, new NcyAccountApi.AccountCallBack() {
                                @Override
                                public void success(UserInfo userInfo) {
                                    /* 更新数据 */
                                    RegisterActivity.this.userInfo = userInfo;
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ToastUtil.Short(RegisterActivity.this, "注册成功");
                                        }
                                    });
                                    Intent intent = new Intent(RegisterActivity.this, ModifiedActivity.class);
                                    intent.putExtra("info", userInfo);
                                    // Request code 10000 is matched in onActivityResult. Only
                                    // RESULT_OK from that screen closes registration.
                                    startActivityForResult(intent, 10000);
                                    overridePendingTransition(R.anim.roll_right, R.anim.still_when_right);
                                }

                                @Override
                                public void success() {

                                }

                                @Override
                                public void failed(final String errMsg) {
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mRegisterTV.setClickable(true);
                                            ToastUtil.Short(RegisterActivity.this, errMsg);
                                        }
                                    });
                                }
                            });
                        }
                    } else {
                        mErrPassword.setVisibility(View.VISIBLE);
                    }
                } else {
                    mErrPhone.setVisibility(View.VISIBLE);
                }
            }
        });
        /* 协议 */
        mProtocol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterActivity.this, WebActivity.class);
                // The agreement page is opened with the address under the extra "web". This screen
                // stays underneath, since finish is not called.
                intent.putExtra("web", ApiUrls.protocolUrl);
                startActivity(intent);
                overridePendingTransition(R.anim.roll_right, R.anim.still_when_right);
            }
        });
        /* 动态注册监听 */
        mSmsReceiver = new SMSBroadcastReceiver(new SMSBroadcastReceiver.VerifyCodeListener() {
            @Override
            public void verifyCode(String code) {
                mCodeET.setText(code);
            }
        });
        IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        // The highest priority asks for this receiver to run early among ordered receivers of
        // SMS_RECEIVED.
        filter.setPriority(Integer.MAX_VALUE);
        // This registration in initData must be matched by the unregisterReceiver call in
        // onDestroy.
        registerReceiver(mSmsReceiver, filter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10000 && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not call super, so leaving requires confirming "确定退出注册？" (quit registration?).
        // Confirm dismisses and finishes, while cancel only dismisses the dialog.
        AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage("确定退出注册？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        alertDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in initData, and relies on initData having run so that
        // mSmsReceiver is set.
        unregisterReceiver(mSmsReceiver);
    }
}
