/*
 * Sends the user's nickname, and optionally a JPEG avatar, to the account-completion endpoint and
 * reports the outcome through a FetchDataListener. All three methods post to the same endpoint
 * with the nickname as the "name" URL parameter. They differ in whether an image part is attached
 * and under which part name. Only initAccountInfo writes the result into the locally stored User.
 */
package com.meldarix.kuaixiu.model;

import android.text.TextUtils;

import com.meldarix.base.https.ApiResult;
import com.meldarix.base.https.HttpResultHandler;
import com.meldarix.base.model.FetchDataListener;
import com.meldarix.base.viewmodel.ViewModelBase;
import com.meldarix.kuaixiu.User;
import com.litesuits.http.request.Request;
import com.litesuits.http.request.content.MultipartBody;
import com.litesuits.http.request.content.multi.FilePart;

import java.io.File;
import java.io.Serializable;

public class AccountEditionViewModel extends ViewModelBase {

    public void initAccountInfo(final File avatarFile, final String nicknameText, final FetchDataListener fetchDataListener) {
        // An empty or null nickname fails at once with a message, and no request is sent.
        if (TextUtils.isEmpty(nicknameText)) {
            fetchDataListener.onFailure("请设置昵称");
            return;
        }
        Request request = new Request(urlApi("member/oauth/complete"));
        // The image is attached as multipart part "file" only when a file is given; otherwise only
        // the URL parameter is sent.
        if (avatarFile != null) {
            MultipartBody multipart = new MultipartBody();
            multipart.addPart(new FilePart("file", avatarFile, "image/jpeg"));
            request.setHttpBody(multipart);
        }
        execute(request.addUrlParam("name", nicknameText), new HttpResultHandler() {
            @Override
            protected void onSuccess(ApiResult response) {
                // Local fields change only after the server accepts the update. The local avatar
                // path is kept only when a file was sent, and the server-side path is read from
                // the response model.
                final User user = User.load(User.class);
                if(avatarFile != null) user.setLocalAvatarPath(avatarFile.getAbsolutePath());
                user.setNickname(nicknameText);
                final Avatar avatar = response.getModel(Avatar.class);
                user.setAvatarPath(avatar.avatarPath);
                user.save();
                // The listener is called after save, so it sees the stored values.
                fetchDataListener.onSuccess(response);
            }

            @Override
            protected void onFailure(int status) {
                fetchDataListener.onFailure(getFailureString(status));
            }
        });
    }

    public void changeNickname(String nicknameText, final FetchDataListener fetchDataListener){
        // The nickname is not checked for emptiness here, and the stored User is not updated.
        execute(new Request(urlApi("member/oauth/complete"))
                .addUrlParam("name", nicknameText), new HttpResultHandler() {
            @Override
            protected void onSuccess(ApiResult response) {
                fetchDataListener.onSuccess(response);
            }

            @Override
            protected void onFailure(int status) {
                fetchDataListener.onFailure(getFailureString(status));
            }
        });
    }

    public void changeAvatar(File avatarFile, String nick, final FetchDataListener fetchDataListener){
        MultipartBody multipart = new MultipartBody();
        // This part is named "avatar", while initAccountInfo uses "file"; avatarFile is required
        // here.
        multipart.addPart(new FilePart("avatar", avatarFile, "image/jpeg"));
        execute(new Request(urlApi("member/oauth/complete"))
                .setHttpBody(multipart).addUrlParam("name", nick), new HttpResultHandler() {
            @Override
            protected void onSuccess(ApiResult response) {
                fetchDataListener.onSuccess(response);
            }

            @Override
            protected void onFailure(int status) {
                fetchDataListener.onFailure(getFailureString(status));
            }
        });
    }

    /**
     * Response model read in initAccountInfo; avatarPath is the server-side path stored on the
     * User.
     */
    public static class Avatar implements Serializable {
        public String avatarPath;
    }

}
