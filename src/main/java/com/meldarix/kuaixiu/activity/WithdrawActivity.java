/*
 * Lets the user request a withdrawal of the wallet balance to an Alipay account. The cached
 * WalletDetail and a minimum amount from resources drive drawContent, which shows the balance, the
 * account and a hint, and enables the withdraw button. A tap validates the input, then calls
 * walletViewModel.withdraw. On success the amount is subtracted locally, saved and the screen
 * redrawn. Binding an account goes through BindAlipayAccountActivity with request code 8976, and
 * the returned account is stored the same way.
 */
package com.meldarix.kuaixiu.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import cn.galletor.kuaixiu.R;

import com.meldarix.base.https.ApiResult;
import com.meldarix.base.model.FetchDataListener;
import com.meldarix.kuaixiu.model.WalletViewModel;

public class WithdrawActivity extends KuaixiuActivityBase {

    /**
     * Cached wallet snapshot; every change is written back with WalletDetail.save, and the screen
     * reads its balance from here, not from the server reply.
     */
    private WalletViewModel.WalletDetail walletDetail;
    private WalletViewModel walletViewModel;
    private int minWithdraw;
    /**
     * Amount of the pending request, set just before withdraw and read in onSuccess.
     */
    private double drawMoney;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        walletViewModel = new WalletViewModel();
        minWithdraw = getResources().getInteger(R.integer.withdraw_min);
        walletDetail = WalletViewModel.WalletDetail.get();

        setContentView(R.layout.activity_withdraw);
        setTitleBar("提现", "收支明细");

        drawContent();
    }

    private void drawContent() {

        setText(R.id.label_balance, money(walletDetail.money));

        findViewById(R.id.click_balance).setOnClickListener(onClickListener);

        // The alipay row gets a click listener only in this branch, when no account is set yet.
        if (TextUtils.isEmpty(walletDetail.alipay)) {
            setText(R.id.label_alipay, "设置支付宝账号");
            findViewById(R.id.click_alipay).setOnClickListener(onClickListener);
        } else {
            setText(R.id.label_alipay, walletDetail.alipay);
        }

        setMoney("余额超过", "后才能提现", minWithdraw, R.id.label_max);

        // Enabled only when the cached balance reaches the minimum; with a minimum of 100, a
        // balance of 99.5 leaves it disabled.
        findViewById(R.id.click_withdraw).setEnabled(walletDetail.money >= minWithdraw);
        findViewById(R.id.click_withdraw).setOnClickListener(onClickListener);

    }

    /**
     * Truncates the amount to an int and colours just those digits; with a prefix of four
     * characters and 100, the text reads prefix+"100"+suffix and the span covers indices 4 to 7.
     */
    private void setMoney(String prefix, String suffix, double money, int labelId) {
        String moneyText = "" + (int) money;
        String text = prefix + moneyText + suffix;
        SpannableString ss = new SpannableString(text);
        ss.setSpan(new ForegroundColorSpan(Color.parseColor("#FF9800")), prefix.length(), prefix.length() + moneyText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        setText(labelId, ss);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (R.id.click_balance == v.getId()) {

                url("余额说明", getUrl("member/wallet/about"));

            } else if (R.id.click_alipay == v.getId()) {
                // Request code 8976 is the one onActivityResult checks.
                go.name(BindAlipayAccountActivity.class).goForResult(8976);

            } else if (R.id.click_withdraw == v.getId()) {

                final String withdrawInput = getInput(R.id.input_withdraw);

                if (!TextUtils.isEmpty(withdrawInput)) {
                    final double money;
                    try {
                        money = Double.parseDouble(withdrawInput);
                    } catch (NumberFormatException e) {
                        // partial input such as "." is not a number yet
                        toast("请输入提现金额");
                        return;
                    }

                    // Equal to the minimum is accepted, so "100" passes when the minimum is 100.
                    if (money < minWithdraw) {

                        toast("金额必须大于" + minWithdraw);

                    } else if (TextUtils.isEmpty(walletDetail.alipay)) {
                        toast("请设置支付宝账号");

                    } else {
                        showProgressDialog();
                        drawMoney = money;
                        walletViewModel.withdraw(drawMoney, withdrawResponse);
                    }

                } else {
                    toast("请输入提现金额");
                }

            }
        }
    };

    private FetchDataListener withdrawResponse = new FetchDataListener() {
        @Override
        public void onSuccess(ApiResult apiResult) {
            dismissProgressDialog();

            // Local adjustment only; for example, 250 minus 100 leaves 150, which is saved and
            // redrawn, and may disable the button.
            walletDetail.money = walletDetail.money - drawMoney;
            WalletViewModel.WalletDetail.save(walletDetail);

            toast("申请提现成功");

            drawContent();
        }

        @Override
        public void onFailure(String message) {
            dismissProgressDialog();
            toast(message);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both the result code and the request code must match before the returned account
        // replaces the cached one.
        if (Activity.RESULT_OK == resultCode && 8976 == requestCode) {
            walletDetail.alipay = data.getStringExtra(BindAlipayAccountActivity.Result_Key);
            WalletViewModel.WalletDetail.save(walletDetail);

            setText(R.id.label_alipay, walletDetail.alipay);
        }

    }

    @Override
    protected void onRightActionPressed() {
        super.onRightActionPressed();

        // The right action, labelled with the statement title, opens WalletBalanceActivity.
        go.name(WalletBalanceActivity.class).go();
    }
}
