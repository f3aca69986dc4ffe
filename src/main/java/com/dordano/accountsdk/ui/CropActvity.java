package com.dordano.accountsdk.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.dordano.accountsdk.R;
import com.dordano.accountsdk.util.ToastUtil;
import com.zaldedor.crop.CropImageLayout;

/**
 * Crops the image given as the intent's data: the user pinches and drags it under the circle, and
 * "save" writes the square as JPEG and hands its Uri back as the result's data. Back cancels.
 */
public class CropActvity extends TitleBarActivity {
    private CropImageLayout mCropLayout;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_crop;
    }

    @Override
    protected String title() {
        return "裁剪头像";
    }

    @Override
    protected void initView() {
        mCropLayout = (CropImageLayout) findViewById(R.id.crop);
        View save = findViewById(R.id.save);
        save.setVisibility(View.VISIBLE);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The save finishes later. The result is set only on success.
                mCropLayout.saveCroppedImage(new CropImageLayout.CropCallback() {
                    @Override
                    public void onSuccess(Uri saveUri) {
                        setResult(RESULT_OK, new Intent().setData(saveUri));
                        finish();
                    }

                    @Override
                    public void onError() {
                        // The screen stays open, so the user can try saving again.
                        ToastUtil.Short(CropActvity.this, "保存失败");
                    }
                });
            }
        });
    }

    @Override
    protected void initData() {
        mCropLayout.setImageUri(getIntent().getData());
    }
}
