/*
 * Drives a password reset with two server calls. The code button checks the phone and asks
 * NcyAccountApi to send a reset code; the confirm button checks the phone and the new password,
 * then sends phone, code and password to resetPassword. A failed check only reveals an error
 * label, and the next edit of that field hides it again. Server answers come back through
 * AccountCallBack and become toasts or navigation via mHandler.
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
import android.widget.TextView;

import com.dordano.accountsdk.NcyAccountApi;
import com.dordano.accountsdk.R;
import com.dordano.accountsdk.aidl.UserInfo;
import com.dordano.accountsdk.util.ToastUtil;

/**
 * Content: 重置密码界面。手机号和密码的规则与注册界面相同，成功后回到登录界面
 */
public class ResetPasswordActivity extends TitleBarActivity {

    private EditText mPhoneET;             // 手机号
    private TextView mErrPhone;            // 错误提示
    private EditText mCodeET;              // 验证码
    private EditText mPasswordET;          // 新密码
    private CheckBox mEyeCTV;              // 显示/隐藏密码
    private TextView mErrPassword;         // 错误提示

    @Override
    protected int getLayoutId() {
        return R.layout.activity_reset_password;
    }

    @Override
    protected String title() {
        return "重置密码";
    }

    @Override
    protected void initView() {
        mPhoneET = (EditText) findViewById(R.id.phone);
        mErrPhone = (TextView) findViewById(R.id.err_phone);
        mCodeET = (EditText) findViewById(R.id.code);
        mPasswordET = (EditText) findViewById(R.id.password);
        mEyeCTV = (CheckBox) findViewById(R.id.eye);
        mErrPassword = (TextView) findViewById(R.id.err_password);
    }

    /**
     * 11 characters starting with 13, 14, 15, 17 or 18, as on the register screen.
     */
    private boolean isPhone(String phone) {
        // For example, "13912345678" passes; "12912345678" fails the prefix test, and a
        // 10-character number fails the length test.
        return !TextUtils.isEmpty(phone) && phone.length() == 11 && (phone.startsWith("13") ||
                phone.startsWith("15") || phone.startsWith("17") || phone.startsWith("18") ||
                phone.startsWith("14"));
    }

    private void toast(final String msg) {
        // Posts through mHandler so the toast is shown on the handler's thread, whatever thread
        // the API callback runs on.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ToastUtil.Short(ResetPasswordActivity.this, msg);
            }
        });
    }

    /**
     * Editing the field hides its error label.
     */
    private void hideOnEdit(EditText field, final TextView error) {
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // INVISIBLE rather than GONE keeps the label's space, so the form does not shift
                // as errors come and go.
                error.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    protected void initData() {
        // Only the phone and password fields get this; the code field has no error label.
        hideOnEdit(mPhoneET, mErrPhone);
        hideOnEdit(mPasswordET, mErrPassword);
        /* 显示密码 */
        mPasswordET.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        // Each tap reads the box's new checked state: checked shows the text, unchecked masks it.
        mEyeCTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEyeCTV.isChecked()) mPasswordET.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                else mPasswordET.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });
        /* 验证码发送 */
        findViewById(R.id.verify_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = mPhoneET.getText().toString();
                // A bad phone number stops here, so no code request is sent.
                if (!isPhone(phone)) {
                    mErrPhone.setVisibility(View.VISIBLE);
                    return;
                }
                // A code request answers through the no-argument success, so the profile variant
                // is left empty.
                NcyAccountApi.identify(phone, NcyAccountApi.IdentifyCode.RESETPASSWORD, new NcyAccountApi.AccountCallBack() {
                    @Override
                    public void success(UserInfo userInfo) {
                    }

                    @Override
                    public void success() {
                        toast("验证码发送成功");
                    }

                    @Override
                    public void failed(String errMsg) {
                        // The server's message is shown as it is.
                        toast(errMsg);
                    }
                });
            }
        });
        /* 重置 */
        findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = mPhoneET.getText().toString();
                String password = mPasswordET.getText().toString();
                // The phone is checked first, so one tap shows at most one error label. The
                // password must be 8 to 20 characters: 9 characters pass, while 7 or 21 fail.
                if (!isPhone(phone)) {
                    mErrPhone.setVisibility(View.VISIBLE);
                } else if (TextUtils.isEmpty(password) || password.length() < 8 || password.length() > 20) {
                    mErrPassword.setVisibility(View.VISIBLE);
                } else {
                    NcyAccountApi.resetPassword(phone, mCodeET.getText().toString(), password, new NcyAccountApi.AccountCallBack() {
                        @Override
                        public void success(UserInfo userInfo) {
                            // On success the screen opens LoginActivity and finishes, so back does
                            // not return to the reset form. Both steps are posted because they
                            // touch the UI.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtil.Short(ResetPasswordActivity.this, "密码重置成功");
                                    startActivity(new Intent(ResetPasswordActivity.this, LoginActivity.class));
                                    finish();
                                }
                            });
                        }

                        @Override
                        public void success() {
                        }

                        @Override
                        public void failed(String errMsg) {
                            toast(errMsg);
                        }
                    });
                }
            }
        });
    }
}
