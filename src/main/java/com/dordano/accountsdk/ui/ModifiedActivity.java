/*
 * Lets the user edit a nickname, gender and avatar, working on one shared UserInfo record.
 * initData takes the record from the Info singleton, or from the "info" intent extra when the
 * singleton's id is 0, and onResume copies it into the views. An avatar goes from camera or album
 * through CropActvity, shows locally, then uploads in two steps: an upload key is requested
 * through AsyncRequestTask with id 0, and getDataSuccessed uploads the file with NormalUpload.
 * Save sends the nickname and gender through NcyAccountApi.modify; back navigation stays blocked
 * until the record holds a real nickname.
 */
package com.dordano.accountsdk.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ZenreRen.VRBrowser.NcyGoogleUnityActivity;
import com.facebook.drawee.view.SimpleDraweeView;
import com.renravio.launcher.localization.LocalPath;
import com.renravio.launcher.model.bean.Info;
import com.renravio.launcher.model.bean.UploadKey;
import com.renravio.launcher.model.bean.UploadKeyValue;
import com.renravio.launcher.model.NetworkModel;
import com.renravio.launcher.network.ApiRequest;
import com.renravio.launcher.network.ApiUrls;
import com.renravio.launcher.network.qiniu.IUploadListener;
import com.renravio.launcher.network.qiniu.NormalUpload;
import com.renravio.launcher.presenter.AsyncRequestTask;
import com.dordano.accountsdk.NcyAccountApi;
import com.dordano.accountsdk.R;
import com.dordano.accountsdk.aidl.UserInfo;
import com.dordano.accountsdk.util.FileUtils;
import com.dordano.accountsdk.util.LogUtils;
import com.dordano.accountsdk.util.ToastUtil;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

public class ModifiedActivity extends TitleBarActivity {

    private final String TAG = ModifiedActivity.class.getSimpleName();

    /**
     * Request codes for startActivityForResult; onActivityResult routes on these values and also
     * on the literal 10000, so all four must stay distinct.
     */
    private final int REQCODE_CAREMA = 0;
    private final int REQCODE_ALBUM = 1;
    private final int REQCODE_CROP = 2;

    /**
     * The record being edited: replaced in initData, changed by the save callback, the upload
     * listener and result 10000, and written back to Info on save or back.
     */
    private UserInfo userInfo;

    /**
     * File URI given to the camera as EXTRA_OUTPUT; the camera branch of onActivityResult crops
     * from this field instead of from the returned intent.
     */
    private Uri mImageUri;
    /**
     * URI of the cropped image, kept so getDataSuccessed can upload it once the upload key
     * arrives.
     */
    private Uri mAvatarUri;
    private SimpleDraweeView mAvatarSDV;
    private ImageView mGenderGo;
    private TextView mGenderTV;
    private EditText mNickTV;

    /**
     * Local gender choice, reset by onResume from userInfo.sex and by the gender dialog, and sent
     * to the server only when Save is pressed.
     */
    private NcyAccountApi.Gender gender = NcyAccountApi.Gender.MALE;
    /**
     * True when initData took the record from the intent extra; a successful save then opens
     * NcyGoogleUnityActivity before finishing.
     */
    private boolean fromRegister = false;

    @Override
    protected String title() {
        return "设置个人资料";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_modification;
    }

    @Override
    protected void initView() {

        mAvatarSDV = (SimpleDraweeView) findViewById(R.id.avatar);
        mAvatarSDV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(ModifiedActivity.this)
                        .setTitle("修改头像")
                        .setItems(new String[] {"拍照", "相册"}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the index into the items array: 0 is the camera and 1
                                // is the album.
                                switch (which) {
                                    case 0:
                                        startCamera();
                                        break;
                                    case 1:
                                        startAlbum();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
            }
        });

        mGenderTV = (TextView) findViewById(R.id.gender);

        mGenderGo = (ImageView) findViewById(R.id.go);
        mGenderGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(ModifiedActivity.this)
                        .setTitle("你的性别是？")
                        .setItems(new String[] {"男", "女"}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the local gender field and its label change here; the
                                // server sees the choice only when Save is pressed.
                                switch (which) {
                                    case 0:
                                        dialog.dismiss();
                                        gender = NcyAccountApi.Gender.MALE;
                                        mGenderTV.setText("男");
                                        break;
                                    case 1:
                                        dialog.dismiss();
                                        gender = NcyAccountApi.Gender.FEMALE;
                                        mGenderTV.setText("女");
                                        break;
                                    default:
                                        break;
                                }
                            }
                        })
                        .setPositiveButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
            }
        });

        mNickTV = (EditText) findViewById(R.id.nick);

        findViewById(R.id.save).setVisibility(View.VISIBLE);
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSavingDialog("保存中...");
                // Sends the current text of the nick field, not userInfo.nick. On success the nick
                // is taken from the server reply, but sex comes from the local gender value.
                NcyAccountApi.modify(userInfo.id, mNickTV.getText().toString(), gender,
                        new NcyAccountApi.AccountCallBack() {
                    @Override
                    public void success(UserInfo info) {
                        userInfo.nick = info.nick;
                        userInfo.sex = gender.getValue();
                        hideSavingDialog();
                        Info.getInstance().setInfo(userInfo);
                        if (fromRegister) {
                            Intent intent = new Intent(ModifiedActivity.this, NcyGoogleUnityActivity.class);
                            startActivity(intent);
                        }
                        finish();
                    }

                    @Override
                    public void success() {
                    }

                    @Override
                    public void failed(final String errMsg) {
                        hideSavingDialog();
                        // The toast is posted through mHandler rather than shown directly, so it
                        // runs on the thread that owns mHandler.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.Short(ModifiedActivity.this, errMsg);
                            }
                        });
                    }
                });
            }
        });

        findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNickTV.setText("");
            }
        });

    }

    @Override
    protected void initData() {
        // An id of 0 in the singleton is treated as having no stored account, so the Parcelable
        // "info" extra is used instead and fromRegister is set. This step reads mNickTV, so
        // initView must already have run.
        this.userInfo = Info.getInstance().getUserInfo();
        if (userInfo.id == 0) {
            this.userInfo = getIntent().getParcelableExtra("info");
            fromRegister = true;
        }

        // A nickname counts as missing when it is empty, the literal string "null", or starts with
        // the prefix "云漫游"; onBackPressed applies the same test.
        if (this.userInfo != null && (TextUtils.isEmpty(this.userInfo.nick) ||
                "null".equalsIgnoreCase(this.userInfo.nick) ||
                this.userInfo.nick.startsWith("云漫游"))) {
            mNickTV.setHint("必填");
            mNickTV.setHintTextColor(Color.parseColor("#ff0000"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including the return from the camera, album or crop screens, so
        // the views are refilled from userInfo each time; a "null" nick leaves the field as it is.
        if (!TextUtils.isEmpty(this.userInfo.nick) && !"null".equalsIgnoreCase(this.userInfo.nick)) {
            mNickTV.setText(userInfo.nick);
        }

        // The comparison ignores case and treats anything but "FEMALE", null included, as MALE;
        // for example "female" gives 女 and "" gives 男.
        if ("FEMALE".equalsIgnoreCase(this.userInfo.sex)) {
            mGenderTV.setText("女");
            gender = NcyAccountApi.Gender.FEMALE;
        } else {
            mGenderTV.setText("男");
            gender = NcyAccountApi.Gender.MALE;
        }

        if (!TextUtils.isEmpty(this.userInfo.avatarAccess) &&
                !"null".equalsIgnoreCase(this.userInfo.avatarAccess)) {
            mAvatarSDV.setImageURI(Uri.parse(this.userInfo.avatarAccess));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for every request code.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // The captured photo was written to mImageUri, so that URI is cropped.
                case REQCODE_CAREMA://照相机
                    crop(mImageUri);
                    break;
                // The album returns the chosen image as the intent's data URI.
                case REQCODE_ALBUM://相册
                    if (data != null) {
                        crop(data.getData());
                    }
                    break;
                case REQCODE_CROP://剪切后
                    if (data != null && data.getData() != null) {
                        saveAvatar(data.getData());
                    }
                    break;
                // Result 10000 carries the new nickname in the "nick" extra, which updates both
                // the record and the field.
                case 10000:
                    LogUtils.d(TAG, "10000 nick");
                    userInfo.nick = data.getStringExtra("nick");
                    mNickTV.setText(userInfo.nick);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The check reads userInfo.nick, not the text field, so a nickname typed but not yet saved
        // does not unblock the back button.
        if (TextUtils.isEmpty(this.userInfo.nick) ||
                "null".equalsIgnoreCase(this.userInfo.nick) ||
                this.userInfo.nick.startsWith("云漫游")) {
            ToastUtil.Short(this, "请输入昵称...");
            return;
        }

        // The record, including any newly uploaded avatar URL, is written back to Info before
        // returning RESULT_OK.
        Info.getInstance().setInfo(userInfo);
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    private void crop(Uri uri) {
        LogUtils.d(TAG, "crop");
        // The cropped image comes back to onActivityResult under REQCODE_CROP.
        Intent intent = new Intent(this, CropActvity.class);
        intent.setData(uri);
        startActivityForResult(intent, REQCODE_CROP);
    }

    /**
     * 保存头像
     */
    private void saveAvatar(Uri uri) {
        LogUtils.d(TAG, "saveAvatar:" + uri);
        // The cropped image is shown at once, before the upload finishes; the upload listener
        // later shows the remote URL or restores the old avatar.
        mAvatarUri = uri;
        mAvatarSDV.setImageURI(uri);
        uploadAvatar();
    }

    /**
     * 从相册选择图片头像
     */
    private void startAlbum() {
        // Picking from the album needs mounted external storage; otherwise only a toast is shown.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setType("image/*");
            startActivityForResult(intent, REQCODE_ALBUM);
        } else {
            ToastUtil.Short(this, "请插入SD卡...");
        }
    }

    /**
     * 照相机拍摄图片头像
     */
    private void startCamera() {
        // The target path is built before the storage check, so the avatar directory may be
        // created even when no photo is taken.
        mImageUri = Uri.fromFile(new File(genImagePath()));
        // 照相
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
            startActivityForResult(intent, REQCODE_CAREMA);
        } else {
            ToastUtil.Short(this, "请插入SD卡...");
        }
    }

    /***
     * 生成图片路径
     * */
    private String genImagePath() {
        // Creates the avatar directory on first use; the result of mkdirs is not checked.
        File file = new File(LocalPath.VR_AVATAR);
        if (!file.exists()) {
            file.mkdirs();
        }
        // The file name uses uptime in milliseconds, so an uptime of 123456 gives
        // avatar_123456.jpg.
        return new File(LocalPath.VR_AVATAR, "avatar_" + SystemClock.uptimeMillis() + ".jpg").getAbsolutePath();
    }

    /**
     * 上传头像
     */
    private void uploadAvatar() {
        // The first upload step only requests an upload key for this user id with suffix jpg. Task
        // id 0 routes the reply to case 0 of getDataSuccessed or getDataFailed.
        showSavingDialog("头像上传中...");
        Map<String, String> params = new ArrayMap<>();
        params.put("id", "" + userInfo.id);
        params.put("suffix", "jpg");
        NetworkModel<UploadKeyValue> model = new NetworkModel<>(new UploadKeyValue());
        ApiRequest request = new ApiRequest(ApiUrls.avatarUploadUrl);
        request.setParams(params);
        request.resetMethod();
        model.setConnection(request);
        new AsyncRequestTask<>(mHandler, 0, model).execute();
    }

    @Override
    protected void getDataSuccessed(int id, Object data) {
        switch (id) {
            case 0:
                // The key and token from this reply authorise the NormalUpload call below.
                UploadKey key = ((UploadKeyValue) data).uploadKeyResponse.body;
                Map<String, String> mdf = new ArrayMap<>();
                mdf.put("id", Long.toString(userInfo.id));
                NormalUpload normalUpload = new NormalUpload();
                normalUpload.addUploadListener(new IUploadListener() {
                    @Override
                    public void uploadStat(String Url, boolean isOK, String errMsg, JSONObject obj) {
                        hideSavingDialog();
                        if (isOK) {
                            ToastUtil.Short(ModifiedActivity.this, "上传头像成功");
                            LogUtils.d(TAG, "headUrl:" + Url);
                            userInfo.avatarAccess = Url;
                            mAvatarSDV.setImageURI(Uri.parse(userInfo.avatarAccess));
                        } else {
                            ToastUtil.Short(ModifiedActivity.this, errMsg);
                            mAvatarSDV.setImageURI(userInfo.avatarAccess == null ? null : Uri.parse(userInfo.avatarAccess));
                        }
                    }

                    @Override
                    public void uploadProgress(String key, double percent) {

                    }
                });
                // FileUtils.getPath turns the cropped image's URI into a local path for the
                // uploader, and the extra map passes the user id along with the key and token.
                normalUpload.uploadFile(FileUtils.getPath(this, mAvatarUri), key.key, key.token, mdf);
                break;
            default:
                break;
        }
    }

    @Override
    protected void getDataFailed(int id, int respCode, String errMsg) {
        // The base class handles the failure first; this class then resets only the avatar request
        // with id 0.
        super.getDataFailed(id, respCode, errMsg);
        switch (id) {
            case 0:
                // A failed key request closes the dialog and shows the saved avatar again, as a
                // failed upload does.
                hideSavingDialog();
                mAvatarSDV.setImageURI(userInfo.avatarAccess == null ? null : Uri.parse(userInfo.avatarAccess));
                break;
            default:
                break;
        }
    }
}
