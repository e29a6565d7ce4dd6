/*
 * Logs in with a phone number and an SMS captcha. Tapping the code button requests a captcha; on
 * success it starts an SMS listener and a 60-second countdown. An incoming message containing the
 * tag and a six-digit code fills the code field and stops the listener. The title bar's right
 * action submits mobile, captcha and IMEI through RegisterViewModel. A successful login then
 * checks for an unfinished order, opening it if one exists and otherwise finishing with RESULT_OK.
 */
package com.meldarix.kuaixiu.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.galletor.kuaixiu.R;

import com.meldarix.base.https.ApiResult;
import com.meldarix.base.model.FetchDataListener;
import com.meldarix.base.viewmodel.RegisterViewModel;
import com.meldarix.kuaixiu.model.CaptchaViewModel;
import com.meldarix.kuaixiu.model.OrderListViewModel;
import com.litesuits.common.receiver.SmsReceiver;
import com.litesuits.common.utils.TelephoneUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginNewActivity extends KuaixiuActivityBase {
    private CaptchaViewModel captchaViewModel;
    private EditText mobileInput, codeInput;
    private TextView captchaButton;
    boolean receiverStarted;
    SmsReceiver smsReceiver;
    /**
     * The agreement box starts ticked. Each tap flips this flag and swaps the drawable, and
     * register refuses to submit while it is false.
     */
    private boolean checked = true;

    SmsReceiver.SmsListener smsListener = new SmsReceiver.SmsListener() {
        @Override
        public void onMessage(String msg) {
            processMessage(msg);
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (R.id.click_code == view.getId()) {
                requestCode();
            } else if (R.id.click_agreement == view.getId()) {
                html("陌邻快修服务协议", getUrlApi("member/agreement"));
            } else if (R.id.check == view.getId()) {
                checked = !checked;
                view.setBackgroundResource(checked ? R.drawable.login_checked : R.drawable.login_check);
            }
        }
    };
    private FetchDataListener codeResponse = new FetchDataListener() {
        @Override
        public void onSuccess(ApiResult apiResult) {
            dismissProgressDialog();
            toast("验证码已发送");
            // The receiver starts only after the server confirms sending, and timer locks the
            // button for the countdown.
            startReceiver();
            timer();
        }

        @Override
        public void onFailure(String failure) {
            dismissProgressDialog();
            toast(failure);
        }
    };

    /**
     * Messages without a code are ignored and the receiver keeps listening; the first match
     * unregisters it.
     */
    private void processMessage(String msg) {
        String code = code(msg);
        if (!TextUtils.isEmpty(code)) {
            stopReceiver();
            codeInput.setText(code);
        }
    }


    /**
     * Returns the first run of six digits in a message that contains the tag, or null. Example: a
     * message with 快修 and "验证码123456" yields 123456, and the same digits without the tag yield
     * null. A longer digit run yields its first six digits.
     */
    public static String code(String source) {
        String code = null;
        String tag = "快修";
        if (!TextUtils.isEmpty(source)) {
            if (source.contains(tag)) {
                String pattern = "\\d{6}";
                Pattern p = Pattern.compile(pattern);
                Matcher m = p.matcher(source);
                if (m.find()) {
                    code = m.group();
                }
            }
        }
        return code;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        captchaViewModel = new CaptchaViewModel();
        setContentView(R.layout.activity_login_new);
        setTitleBar("快速登录", "登录");
        captchaButton = (TextView) findViewById(R.id.click_code);
        mobileInput = (EditText) findViewById(R.id.input_phone);
        codeInput = (EditText) findViewById(R.id.input_code);
        findViewById(R.id.click_code).setOnClickListener(onClickListener);
        findViewById(R.id.check).setOnClickListener(onClickListener);
        findViewById(R.id.click_agreement).setOnClickListener(onClickListener);
    }

    @Override
    protected void onRightActionPressed() {
        super.onRightActionPressed();
        register();
    }

    private void register() {
        if (!checked) {
            toast("请勾选“阅读并同意软件许可与服务协议”");
        } else {
            String mobile = mobileInput.getText().toString();
            String codeString = codeInput.getText().toString();
            RegisterViewModel registerViewModel = new RegisterViewModel();
            registerViewModel.mobile = mobile;
            registerViewModel.captcha = codeString;
            registerViewModel.deviceId = TelephoneUtil.getIMEI(context);
            showProgressDialog();

            // The dialog stays up into fetchDataListener and is dismissed only by a failure there
            // or by checkResponse.
            registerViewModel.regulateInput(fetchDataListener);
        }

    }

    private void requestCode() {
        String phoneInput = ((EditText) findViewById(R.id.input_phone)).getText().toString();
        showProgressDialog();
        captchaViewModel.requestCode(phoneInput, codeResponse);
    }


    private void startReceiver() {
        // Both checks stop a repeated code request from registering a second receiver while one is
        // active.
        if (smsReceiver == null && !receiverStarted) {
            smsReceiver = new SmsReceiver();
            smsReceiver.registerSmsReceiver(context, smsListener);
            receiverStarted = true;
        }
    }

    private void stopReceiver() {
        if (smsReceiver != null && receiverStarted) {
            smsReceiver.unRegisterSmsReceiver(context);
            smsReceiver = null;
            receiverStarted = false;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopReceiver();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    private CountDownTimer countDownTimer;

    /**
     * Counts 60 seconds in one-second ticks. Each tick keeps the button unclickable and shows the
     * seconds left; for example, 45000 ms left shows "(45)秒后获取". onFinish restores the label and
     * clickability.
     */
    private void timer() {
        countDownTimer = new CountDownTimer(60 * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                captchaButton.setClickable(false);
                captchaButton.setText("(" + millisUntilFinished / 1000 + ")秒后获取");
            }

            @Override
            public void onFinish() {
                captchaButton.setClickable(true);
                captchaButton.setText("获取验证码");
            }
        }.start();
    }

    private FetchDataListener fetchDataListener = new FetchDataListener() {
        @Override
        public void onSuccess(ApiResult apiResult) {
            hideKeyboard();
            // The progress dialog stays up while the unfinished-order check runs.
            new OrderListViewModel().checkUncompleted(checkResponse);
        }

        @Override
        public void onFailure(String failure) {
            dismissProgressDialog();
            toast(failure);
        }
    };


    private FetchDataListener checkResponse = new FetchDataListener() {
        @Override
        public void onSuccess(ApiResult apiResult) {
            dismissProgressDialog();
            OrderListViewModel.Order order = apiResult.getModel(OrderListViewModel.Order.class);
            // An order counts as unfinished only when it exists and has a non-empty sn.
            boolean orderUncompleted = null != order && !TextUtils.isEmpty(order.sn);
            if (orderUncompleted) {
                toast("您还有未完成的订单");
                // The user is sent to that order instead of returning RESULT_OK.
                orderDetail(order);
            } else {
                setResult(RESULT_OK);
                finish();
            }
        }

        @Override
        public void onFailure(String failure) {
            dismissProgressDialog();
            toast(failure);
        }
    };
}
