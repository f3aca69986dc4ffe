/*
 * Shows the signed-in user's avatar, nickname and gender, reloaded from Info in onResume, and
 * links to edit, about, feedback and logout screens. Changing the avatar runs a chain: a choice
 * dialog starts the camera or gallery, and onActivityResult sends the image to CropActvity. The
 * cropped URI is previewed and kept in mAvatarUri, and uploadAvatar asks the server for an upload
 * key. That response returns through mHandler as id 0, and getDataSuccessed uploads the file with
 * NormalUpload. Only on success is the new key written to userInfo and Info; otherwise the preview
 * is reverted.
 */
package com.dordano.accountsdk.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.dordano.accountsdk.util.ToastUtil;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

public class InformationActivity extends TitleBarActivity {
	/**
	 * Cropped image awaiting upload; set in saveAvatar and read later when the upload key arrives.
	 */
	private Uri mAvatarUri;
	/**
	 * Camera output file; kept here because the capture result carries no URI when EXTRA_OUTPUT is
	 * given.
	 */
	private Uri mImageUri;
	private final int REQCODE_CAREMA = 0;
	private final int REQCODE_ALBUM = 1;
	private final int REQCODE_CROP = 2;
	private SimpleDraweeView mAvatar;
	private TextView mNickTV;
	private ImageView mGenderIV;
	/**
	 * Replaced from Info on each onResume; upload callbacks update it in place.
	 */
	private UserInfo userInfo;

	private void crop(Uri uri) {
		Intent intent = new Intent(this, CropActvity.class);
		intent.setData(uri);
		startActivityForResult(intent, REQCODE_CROP);
	}

	/**
	 * uptimeMillis makes each capture a new file, e.g. 53210 gives avatar_53210.jpg under
	 * LocalPath.VR_AVATAR; the directory is created first if absent.
	 */
	private String genImagePath() {
		File dir = new File(LocalPath.VR_AVATAR);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return new File(LocalPath.VR_AVATAR, "avatar_"
				+ SystemClock.uptimeMillis() + ".jpg").getAbsolutePath();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_information;
	}

	@Override
	protected void initData() {
	}

	@Override
	protected void getDataFailed(int id, int respCode, String fail) {
		// Id 0 is the upload-key request. The parent toasts the message, then the dialog closes
		// and the preview returns to the stored avatar, or is cleared when none is stored.
		super.getDataFailed(id, respCode, fail);
		switch (id) {
		case 0:
			hideSavingDialog();
			mAvatar.setImageURI(userInfo.avatarAccess == null ? null : Uri.parse(userInfo.avatarAccess));
			break;
		}
	}

	@Override
	protected void getDataSuccessed(int id, Object data) {
		switch (id) {
		case 0:
			// The model passed with id 0 holds an UploadKeyValue; its key and token authorise the
			// file upload below.
			UploadKey uploadKey = ((UploadKeyValue) data).uploadKeyResponse.body;
			Map<String, String> params = new ArrayMap<String, String>();
			params.put("id", Long.toString(userInfo.id));
			NormalUpload normalUpload = new NormalUpload();
			normalUpload.addUploadListener(new IUploadListener() {
				@Override
				public void uploadStat(String key, boolean state, String info,
									   JSONObject response) {
					hideSavingDialog();
					if (state) {
						ToastUtil.Short(InformationActivity.this, "上传头像成功");
						// The stored avatar becomes the upload key, and the whole userInfo is
						// written back through Info.setInfo.
						userInfo.avatarAccess = key;
						mAvatar.setImageURI(Uri.parse(userInfo.avatarAccess));
						Info.getInstance().setInfo(userInfo);
					} else {
						ToastUtil.Short(InformationActivity.this, info);
						mAvatar.setImageURI(userInfo.avatarAccess == null ? null : Uri.parse(userInfo.avatarAccess));
					}
				}

				@Override
				public void uploadProgress(String key, double percent) {
				}
			});
			normalUpload.uploadFile(FileUtils.getPath(this, mAvatarUri),
					uploadKey.key, uploadKey.token, params);
			break;
		}
	}

	@Override
	protected void initView() {
		mAvatar = (SimpleDraweeView) findViewById(R.id.avatar);
		mNickTV = (TextView) findViewById(R.id.name);
		mGenderIV = (ImageView) findViewById(R.id.gender);
		View avatar_rl = findViewById(R.id.avatar_rl);
		avatar_rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(InformationActivity.this)
						.setTitle("修改头像")
						.setItems(new String[]{"拍照", "相册"},
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
														int which) {
										switch (which) {
											case 0:
												startCamera();
												break;
											case 1:
												startAlbum();
												break;
										}
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
														int which) {
										dialog.dismiss();
									}
								}).create().show();
			}
		});
		View modify = findViewById(R.id.modify);
		modify.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//跳转到个人资料
				Intent intent = new Intent(InformationActivity.this, ModifiedActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.roll_right, R.anim.roll_right);
			}
		});

		View about = findViewById(R.id.about);
		about.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				//跳转到关于
				Intent intent = new Intent(InformationActivity.this, AboutActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.roll_right, R.anim.roll_right);
			}
		});

		View feedback = findViewById(R.id.feedback);
		feedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				//跳转到意见反馈
				Intent intent = new Intent(InformationActivity.this, FeedBackActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.roll_right, R.anim.roll_right);
			}
		});

		View logout_rl = findViewById(R.id.logout_rl);
		logout_rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//退出账户
				NcyAccountApi.logout(Info.getInstance().id, new NcyAccountApi.AccountCallBack() {
					@Override
					public void success(UserInfo info) {

					}

					@Override
					public void success() {

					}

					@Override
					public void failed(String message) {

					}
				});
				Info.getInstance().clearInfo();
				//跳转到登录界面
				Intent intent = new Intent(InformationActivity.this, LoginActivity.class);
				// CLEAR_TOP ends activities above a LoginActivity that is already in the stack.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		});
	}

	private void startCamera() {
		// The target URI is made before the storage check, so a fresh path is generated even when
		// storage is missing.
		mImageUri = Uri.fromFile(new File(genImagePath()));
		String storageState = Environment.getExternalStorageState();
		if (storageState.equals(Environment.MEDIA_MOUNTED)) {
			Intent cameraIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
			startActivityForResult(cameraIntent, REQCODE_CAREMA);
		} else {
			ToastUtil.Short(this, "请插入SD卡...");
		}
	}

	private void startAlbum() {
		String storageState = Environment.getExternalStorageState();
		if (storageState.equals(Environment.MEDIA_MOUNTED)) {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			startActivityForResult(intent, REQCODE_ALBUM);
		} else {
			ToastUtil.Short(this, "请插入SD卡...");
		}
	}

	/**
	 * The preview changes before the upload; getDataFailed or the upload listener restore the old
	 * avatar if either step fails.
	 */
	private void saveAvatar(Uri uri) {
		mAvatarUri = uri;
		mAvatar.setImageURI(uri);
		uploadAvatar();
	}

	private void uploadAvatar() {
		showSavingDialog("头像上传中...");
		Map<String, String> params = new ArrayMap<>();
		// Requests an upload key with the user's id and a jpg suffix; the 0 given to
		// AsyncRequestTask matches the case 0 branches in getDataSuccessed and getDataFailed.
		params.put("id", "" + userInfo.id);
		params.put("suffix", "jpg");
		NetworkModel<UploadKeyValue> uploadKeyModel = new NetworkModel<UploadKeyValue>(
				new UploadKeyValue());
		ApiRequest req = new ApiRequest(ApiUrls.avatarUploadUrl);
		req.setParams(params);
		req.resetMethod();
		uploadKeyModel.setConnection(req);
		new AsyncRequestTask<UploadKeyValue>(mHandler,
				0, uploadKeyModel).execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK, such as a cancelled camera or gallery, are dropped without
		// change.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQCODE_CAREMA:
				// Camera and gallery images both go through CropActvity first; only its result
				// reaches saveAvatar.
				crop(mImageUri);
				break;

			case REQCODE_ALBUM:
				if (data != null) {
					Uri uri = data.getData();
					crop(uri);
				}
				break;
			case REQCODE_CROP:
				if (data != null && data.getData() != null)
					saveAvatar(data.getData());
				break;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		userInfo = Info.getInstance().getUserInfo();
		// Reloading on every resume picks up any change to Info made while this screen was hidden;
		// an empty avatarAccess leaves the image as is.
		if (!TextUtils.isEmpty(userInfo.avatarAccess)) {
			mAvatar.setImageURI(Uri.parse(userInfo.avatarAccess));
		}

		mNickTV.setText(userInfo.nick);
		// Any sex other than "MALE" in any case, such as "female" or an empty string, shows the
		// female icon.
		if (userInfo.sex.equalsIgnoreCase("MALE")) {
			mGenderIV.setImageResource(R.drawable.male);
		} else {
			mGenderIV.setImageResource(R.drawable.female);
		}
	}

	@Override
	protected String title() {
		return "个人资料";
	}
}
