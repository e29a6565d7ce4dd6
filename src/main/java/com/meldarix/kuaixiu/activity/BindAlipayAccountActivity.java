/*
 * Collects an Alipay account typed twice and checks it locally. It then sends the account through
 * WalletViewModel.bindAlipayAccount under a progress dialog and, on success, returns it to the
 * caller. Local check failures only toast; server failures toast the listener's text and leave the
 * screen open for another try.
 */
package com.meldarix.kuaixiu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.galletor.kuaixiu.R;

import com.meldarix.base.https.ApiResult;
import com.meldarix.base.model.FetchDataListener;
import com.meldarix.kuaixiu.model.WalletViewModel;

/**
 * Sets the Alipay account that withdrawals go to. The account is typed twice; once the server
 * has it, the account goes back under Result_Key with RESULT_OK.
 */
public class BindAlipayAccountActivity extends KuaixiuActivityBase {

    /**
     * Extra key of the bound account in the result.
     */
    public static final String Result_Key = "alipay_account";

    /**
     * Created in onCreate before the submit button is wired, so a click always finds it.
     */
    private WalletViewModel walletViewModel;
    private String account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        walletViewModel = new WalletViewModel();

        setContentView(R.layout.activity_bind_alipay_account);
        setTitleBar("设置支付宝账号");

        findViewById(R.id.click_submit).setOnClickListener(onClickListener);
    }

    /**
     * As a field initialiser, this listener already exists when onCreate passes it to
     * setOnClickListener.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (R.id.click_submit == v.getId()) {
                String input = getInput(R.id.input_alipay);
                String inputAgain = getInput(R.id.input_alipay_again);

                // Emptiness is checked before the match, so an empty first box with a filled
                // second box shows the empty-account toast and not the mismatch one.
                if (TextUtils.isEmpty(input)) {
                    toast("请输入支付宝账号");
                } else if (!input.equals(inputAgain)) {
                    toast("两次输入的账号不一致");
                } else {
                    hideKeyboard();
                    // Both callbacks of bindResponse dismiss this dialog.
                    showProgressDialog();
                    // Kept in a field because the success callback returns it.
                    account = input;
                    walletViewModel.bindAlipayAccount(account, bindResponse);
                }
            }
        }
    };

    private FetchDataListener bindResponse = new FetchDataListener() {
        @Override
        public void onSuccess(ApiResult apiResult) {
            dismissProgressDialog();
            toast("设置成功");
            setResult(RESULT_OK, new Intent().putExtra(Result_Key, account));
            finish();
        }

        @Override
        public void onFailure(String message) {
            dismissProgressDialog();
            toast(message);
        }
    };
}
