/*
 * Builds a repair request for the repair type passed in the starting intent, gathering address,
 * visit time, description and images into one shared Entry that PostViewModel submits. On creation
 * it fetches the server clock so the time picker can open at server time. If no location arrived,
 * it opens the location search at once (request 3039). Posting from the title bar first goes
 * through login (request 8972) when needed, and onActivityResult either applies the chosen
 * location or resumes posting. The submit callbacks open the new order, look up an existing
 * unfinished order, or show a dialog with a hotline button.
 */
package com.meldarix.kuaixiu.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.galletor.kuaixiu.R;

import com.meldarix.base.https.ApiResult;
import com.meldarix.base.model.FetchDataListener;
import com.meldarix.base.viewmodel.ImageChooseViewModel;
import com.meldarix.kuaixiu.Constant;
import com.meldarix.kuaixiu.User;
import com.meldarix.kuaixiu.model.LocationViewModel;
import com.meldarix.kuaixiu.model.OrderListViewModel;
import com.meldarix.kuaixiu.model.PostViewModel;
import com.meldarix.kuaixiu.pickerview.TimeDialog;
import com.meldarix.kuaixiu.pickerview.TimePopupWindow;

import java.util.Calendar;
import java.util.Date;

/**
 * 故障描述
 */
public class PostActivity extends KuaixiuActivityBase {

    /**
     * Null until it is passed in the intent or chosen in the location search. post() refuses to
     * submit while it is null, and the address watcher writes the edited name into it.
     */
    private LocationViewModel.CustomLocation location;
    private TextView addressLabelStreet;
    private EditText inputView, inputAddress;
    /**
     * The single request object that every input writes into. It is created in onCreate before
     * setType and updateAddress, both of which assign its fields.
     */
    private PostViewModel.Entry entry;
    private PostViewModel.RepairType repairType;
    private ImageChooseViewModel imageChooseViewModel;
    private PostViewModel postViewModel;

    // offset between server time and local time, in milliseconds
    private long timeDifference;

    /**
     * Stores server time minus local time. For example, a server time of 1,000,500 ms and a local
     * time of 1,000,000 ms give +500, which showNormalTimeDialog adds to the local clock. On
     * failure the offset stays 0, so the picker uses local time.
     */
    private FetchDataListener timeResponse = new FetchDataListener() {
        @Override
        public void onSuccess(ApiResult apiResult) {
            PostViewModel.ServerTime serverTime = apiResult.getModel(PostViewModel.ServerTime.class);
            long localTime = System.currentTimeMillis();
            timeDifference = serverTime.time - localTime;
        }

        @Override
        public void onFailure(String description) {

        }
    };
    /**
     * The map row passes the current location to the search screen and waits for result 3039. The
     * price and agreement rows open pages whose addresses come from fields of repairType.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (R.id.click_map == v.getId()) {
                go.name(SearchLocationActivity.class).param(LocationViewModel.CustomLocation.class.getName(), location).goForResult(3039);
            } else if (R.id.click_time == v.getId()) {
                showNormalTimeDialog();
            } else if (R.id.click_price == v.getId()) {
                url("价格说明", repairType.feeScale);
            } else if (R.id.click_agreement == v.getId()) {
                url("费用收取说明", repairType.cause);
            }
        }
    };
    private OrderListViewModel orderListViewModel;
    /**
     * onSuccess, onFailure and onNotAvailable dismiss the progress dialog. onHasUncompleted leaves
     * it showing, and checkResponse dismisses it after the lookup.
     */
    private PostViewModel.PostOrderResponse submitResponse = new PostViewModel.PostOrderResponse() {
        @Override
        public void onHasUncompleted() {
            orderListViewModel.checkUncompleted(checkResponse);
        }

        @Override
        public void onNotAvailable() {
            dismissProgressDialog();
            showDialog();
        }

        @Override
        public void onSuccess(ApiResult apiResult) {
            dismissProgressDialog();
            toast("发布成功");
            OrderListViewModel.Order order = apiResult.getModel(OrderListViewModel.Order.class);
            order.setStageOne();
            orderDetail(order);
        }

        @Override
        public void onFailure(String description) {
            dismissProgressDialog();
            toast(description);
        }
    };
    /**
     * If the lookup returns no order, only the progress dialog is dismissed and no message is
     * shown.
     */
    private FetchDataListener checkResponse = new FetchDataListener() {
        @Override
        public void onSuccess(ApiResult apiResult) {
            dismissProgressDialog();
            OrderListViewModel.Order order = apiResult.getModel(OrderListViewModel.Order.class);
            if (order != null) {
                toast("您还有未完成的订单，请稍候……");
                orderDetail(order);
            }
        }

        @Override
        public void onFailure(String description) {
            dismissProgressDialog();
            toast(description);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        orderListViewModel = new OrderListViewModel();
        location = (LocationViewModel.CustomLocation) getIntent().getSerializableExtra(LocationViewModel.CustomLocation.class.getName());
        // setType uses repairType without a null check, so the caller must supply it.
        repairType = (PostViewModel.RepairType) getIntent().getSerializableExtra(PostViewModel.RepairType.class.getName());

        setContentView(R.layout.activity_post_new);

        imageChooseViewModel = new ImageChooseViewModel(this);

        setTitleBar("维修需求", "发布");

        inputView = (EditText) findViewById(R.id.input_description);
        inputView.setHint(String.format("请填写您的其它需求（选填，不超过%d字）", 50));
        inputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String input = inputView.getText().toString();
                // This only warns. The text is cut to 50 characters in post().
                if (input.length() > 50) {
                    toast(String.format("请将描述内容控制在%d字以内", 50));
                }
            }
        });

        postViewModel = new PostViewModel();

        findViewById(R.id.click_price).setOnClickListener(onClickListener);
        findViewById(R.id.click_map).setOnClickListener(onClickListener);
        findViewById(R.id.click_time).setOnClickListener(onClickListener);
        findViewById(R.id.click_agreement).setOnClickListener(onClickListener);
        addressLabelStreet = (TextView) findViewById(R.id.label_address_street);
        inputAddress = (EditText) findViewById(R.id.label_address);
        inputAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String name = inputAddress.getText().toString();
                // A non-empty edit renames the location and rebuilds entry.address. Clearing the
                // field keeps the previous name.
                if (!TextUtils.isEmpty(name) && location != null) {
                    location.name = name;
                    entry.address = location.getUpdateAddress();
                }
            }
        });
        entry = new PostViewModel.Entry();

        setType(repairType);

        // The request runs asynchronously. If the picker opens before the reply arrives, the
        // offset is still 0.
        postViewModel.fetchTime(timeResponse);

        if (this.location != null) {
            updateAddress();
        } else {
            // Without a location the user is sent straight to the map search. Cancelling there
            // finishes this activity (see onActivityResult).
            findViewById(R.id.click_map).performClick();
        }
    }

    /**
     * Sets the calendar to local time plus the server offset and passes it to the picker in
     * milliseconds. A chosen date is shown using SDF_AB and stored in entry.time as epoch
     * milliseconds.
     */
    private void showNormalTimeDialog() {

        Calendar calendar = Calendar.getInstance();
        Date currentTime = new Date(System.currentTimeMillis() + timeDifference);
        calendar.setTime(currentTime);

        TimeDialog dialog = new TimeDialog(context, R.style.DialogSlideAnim, TimePopupWindow.Type.WEEKDAY_HOUR_MIN, true, calendar.getTimeInMillis());
        dialog.setOnTimeSelectListener(new TimeDialog.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                setText(R.id.label_time, Constant.Time.SDF_AB.format(date.getTime()));
                entry.time = date.getTime();
            }
        }
        );
        dialog.show();
    }

    /**
     * The amount is cut to an int, so 39.9 shows as "39". Only those digits are colored: with the
     * prefix "价格" (2 characters) and "39", the span covers indices 2 to 4.
     */
    private void setMoney(String prefix, String suffix, double money, int labelId) {
        String moneyText = "" + (int) money;
        String result = prefix + moneyText + suffix;
        SpannableString ss = new SpannableString(result);
        ss.setSpan(new ForegroundColorSpan(Color.parseColor("#FF9800")), prefix.length(), prefix.length() + moneyText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        setText(labelId, ss);
    }

    /**
     * The name and entry.type come from item, while the prices are read from the repairType field.
     * onCreate passes that same field as item.
     */
    private void setType(PostViewModel.RepairType item) {

        ((TextView) findViewById(R.id.label_name)).setText(item.name);

        setMoney("价格", "元起", repairType.free, R.id.label_price);

        // The agreement row and the door-fee text are set only when the fee is positive. Otherwise
        // they stay as the layout defines them.
        if (repairType.doorFee > 0) {
            findViewById(R.id.click_agreement).setVisibility(View.VISIBLE);
            setMoney("此项目师傅上门后取消维修，需收取上门检测费", "元", repairType.doorFee, R.id.label_door);
        }

        entry.type = item;
    }

    /**
     * A user who is not logged in goes to login for request 8972. A RESULT_OK return resumes
     * post() from onActivityResult.
     */
    @Override
    protected void onRightActionPressed() {
        super.onRightActionPressed();
        User user = User.load(User.class);
        if (!user.loggedIn()) {
            login();
        } else {
            post();
        }
    }

    /**
     * The description is cut to its first 50 characters, so a 60-character input keeps characters
     * 0–49. The image URIs and description are written before the location check, so they stay in
     * the entry even if the submit is refused.
     */
    private void post() {

        String input = inputView.getText().toString();
        entry.description = input;
        if (input.length() > 50) {
            entry.description = input.substring(0, 50);
        }

        entry.imageUris = imageChooseViewModel.getImageUris();
        if (location == null) {
            toast("请选择地址");
        } else {
            showProgressDialog();
            entry.city = location.cityName;
            entry.workerId = getInput(R.id.input_worker);
            postViewModel.submitData(entry, submitResponse);
        }
    }

    private void login() {
        Intent intent = new Intent(PostActivity.this.context, LoginNewActivity.class);
        intent.putExtra("login", "login");
        PostActivity.this.startActivityForResult(intent, 8972);
    }

    /**
     * Sets the dialog width to 90% of the display width, for example 972 px on a 1080 px screen,
     * with the height wrapping its content.
     */
    private void showDialog() {
        final Dialog dialog = new Dialog(this.context, R.style.DialogBounce);
        dialog.setCancelable(true);
        View view = getLayoutInflater().inflate(R.layout.dialog_location, null);
        dialog.setContentView(view);

        view.findViewById(R.id.click_know).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.click_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dial(getString(R.string.about_phone), "确认拨打快修客服热线");
            }
        });
        final Window dialogWindow = dialog.getWindow();
        WindowManager m = dialogWindow.getWindowManager();
        Display d = m.getDefaultDisplay();
        android.view.WindowManager.LayoutParams p = dialogWindow.getAttributes();
        p.width = (int) (d.getWidth() * 0.9);
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(p);
        dialog.show();
    }

    /**
     * Copies the location into the entry, storing latitude and longitude as strings, then moves
     * the cursor to the end of the name. Setting the text fires the address watcher, which
     * rebuilds entry.address again when the name is non-empty.
     */
    private void updateAddress() {
        entry.address = location.getUpdateAddress();
        entry.latitude = String.valueOf(location.latitude);
        entry.longitude = String.valueOf(location.longitude);
        addressLabelStreet.setText(location.streetName);
        inputAddress.setText(location.name);

        if (!TextUtils.isEmpty(location.name))
            inputAddress.setSelection(location.name.length());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelling the location search finishes this screen whether or not a location was
        // already set. Other results without RESULT_OK are ignored.
        if (requestCode == 3039 && resultCode == SearchLocationActivity.location_canceled) {
            finish();
        } else if (resultCode == RESULT_OK) {
            if (requestCode == 3039) {
                location = (LocationViewModel.CustomLocation) data.getSerializableExtra(LocationViewModel.CustomLocation.class.getName());
                updateAddress();
            } else if (requestCode == 8972) {
                post();
            }
        }
    }

}
