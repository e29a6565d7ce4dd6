/*
 * Lets the user pick and crop an avatar and enter a nickname, then submits both through
 * AccountEditionViewModel. Tapping the avatar row runs the picture-method dialog, then
 * imageCallBack, then cropImage, then cropImageCallBack, which leaves the cropped file in
 * avatarFile and shows the bitmap. Tapping the nickname row opens EditTextActivity with request
 * code 8966, and onActivityResult keeps the returned value in the nickname view's tag. The next
 * button sends avatarFile and that tag behind a progress dialog. On success it returns RESULT_OK
 * and finishes; on failure it toasts the message and stays open.
 */
package com.meldarix.kuaixiu.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galletor.kuaixiu.R;

import com.meldarix.base.https.ApiResult;
import com.meldarix.base.model.FetchDataListener;
import com.meldarix.kuaixiu.User;
import com.meldarix.kuaixiu.model.AccountEditionViewModel;
import com.litesuits.android.inject.Injector;
import com.litesuits.common.io.FileUtils;

import java.io.File;

public class AccountActivity extends KuaixiuActivityBase {

    private ImageView avatarView;
    private TextView nicknameView;

    private File avatarFile;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model is created before any listener is registered, since next() depends on it.
        accountEditionViewModel = new AccountEditionViewModel();
        setContentView(R.layout.activity_account_init);
        Injector.self.inject(this);
        setTitleBar("设置资料");
        findViewById(R.id.layout_avatar).setOnClickListener(onClickListener);
        findViewById(R.id.layout_nickname).setOnClickListener(onClickListener);
        // The phone label comes from the stored User's mobile and cannot be edited on this screen.
        setText(R.id.label_phone, User.load(User.class).getMobile());
        findViewById(R.id.click_next).setOnClickListener(onClickListener);
        avatarView = (ImageView) findViewById(R.id.avatar);
        nicknameView = (TextView) findViewById(R.id.nickname);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 8966: request code of the nickname editor
        if (requestCode == 8966
                && resultCode == RESULT_OK) {
            EditTextActivity.EditableText editableText =
                    (EditTextActivity.EditableText) data
                            .getSerializableExtra(EditTextActivity.EditableText.class.getName());
            // Only a non-empty result updates the view, so an empty result keeps any earlier
            // nickname, its colour and its tag.
            String nickname = editableText.getValue();
            if (!TextUtils.isEmpty(nickname)) {
                nicknameView.setText(nickname);
                nicknameView.setTextColor(getResources().getColor(R.color.ui_font_c));
                // The tag, not the displayed text, is what next() submits; it stays null until a
                // nickname is returned.
                nicknameView.setTag(nickname);
            }
        }
    }

    private void setNickname() {
        Intent intent = new Intent(this, EditTextActivity.class);
        EditTextActivity.EditableText editableText = new EditTextActivity.EditableText();
        // Input is capped at 10 characters, and the value is reset to "" so the editor always
        // opens blank.
        editableText.setMax(10);
        editableText.setTitle("昵称");
        editableText.setValue("");
        intent.putExtra(EditTextActivity.EditableText.class.getName(), editableText);
        // This request code must match the one checked in onActivityResult.
        startActivityForResult(intent, 8966);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
    }

    private void next() {
        showProgressDialog();
        // The nickname is null here if the user never set one.
        String nickname=(String)nicknameView.getTag();
        accountEditionViewModel.initAccountInfo(avatarFile,nickname,accountInfoUpdateResponse);
    }

    private AccountEditionViewModel accountEditionViewModel;

    /**
     * Passed to cropImage as the crop output size.
     */
    private static final int avatar_size = 300;

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (R.id.layout_avatar == v.getId()) {
                showPictureMethodDialog(imageCallBack);
            } else if (R.id.layout_nickname == v.getId()) {
                setNickname();
            } else if (R.id.click_next == v.getId()) {
                next();
            }
        }
    };

    private FetchDataListener accountInfoUpdateResponse = new FetchDataListener() {
        @Override
        public void onSuccess(ApiResult apiResult) {
            dismissProgressDialog();
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void onFailure(String msg) {
            dismissProgressDialog();
            toast(msg);
        }

    };

    private ImageCallBack imageCallBack = new ImageCallBack() {
        @Override
        public void onImage(Uri uri) {
            // Starts as the fixed local avatar path, which serves as the crop target;
            // cropImageCallBack later replaces it.
            avatarFile = new File(FileUtils.LOCAL_AVATAR);
            if (avatarFile != null) {
                cropImage(uri, avatarFile, avatar_size, cropImageCallBack);
            }
        }
    };

    private CropImageCallBack cropImageCallBack = new CropImageCallBack() {

        @Override
        public void onResult(Bitmap bitmap) {
            // The converted file replaces the crop target, so next() uploads this file.
            avatarFile = FileUtils.convertBitmapToFile(context, bitmap);
            avatarView.setImageBitmap(bitmap);
        }

    };



}
