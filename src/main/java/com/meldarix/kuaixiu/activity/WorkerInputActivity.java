/*
 * Collects a recommendation for a repair worker: a required mobile number, a name, a short
 * description and an optional photo, with the device's latest coordinates added on submit. On
 * create it starts AMap location updates that keep lat and lng current. It also asks the server
 * for a coupon reward and shows it as a highlighted sentence. A picked image's Uri is parked in
 * the image view's tag, decoded downsampled off the UI thread, and written into the shared
 * WorkerInput only when decoding succeeds. A successful submit opens the recommendation list and
 * finishes this screen, and onDestroy stops the location updates.
 */
package com.meldarix.kuaixiu.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galletor.kuaixiu.R;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.meldarix.base.activity.ActivityBase;
import com.meldarix.base.https.ApiResult;
import com.meldarix.base.model.FetchDataListener;
import com.meldarix.kuaixiu.model.WorkerViewModel;
import com.meldarix.kuaixiu.model.WorkerViewModel.WorkerInput;
import com.meldarix.kuaixiu.model.WorkerViewModel.WorkerInputCoupon;
import com.litesuits.android.log.Log;
import com.litesuits.common.utils.DensityUtil;

import java.io.FileNotFoundException;

public class WorkerInputActivity extends KuaixiuActivityBase implements AMapLocationListener {

    /**
     * One instance is reused across submits: showImage sets imageUri, and the post click sets the
     * other fields.
     */
    private WorkerInput workerInput;
    private WorkerViewModel workerViewModel;
    private EditText inputView;
    private ImageView imageView;
    private View noticeView;
    private LocationManagerProxy mLocationManagerProxy;
	/**
	 * Written by onLocationChanged and read by the post click; both stay 0.0 until the first fix
	 * arrives.
	 */
	private volatile double lat ;
	private volatile double lng ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        workerViewModel = new WorkerViewModel();
        workerInput = new WorkerInput();
        setContentView(R.layout.activity_worker_input);
        setTitleBar("推荐师傅", "列表");
        imageView = (ImageView) findViewById(R.id.image);
        noticeView = findViewById(R.id.label_picture);
        inputView = (EditText) findViewById(R.id.input_description);
        // The 50-character limit is only advised here; the watcher warns and the submit truncates.
        inputView.setHint(String.format("文字描述（不超过%d字）", 50));
        inputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String input = inputView.getText().toString();
                // Typing is not blocked: every edit that leaves the text over 50 characters shows
                // the toast again.
                if (input.length() > 50) {
                    toast(String.format("请将描述内容控制在%d字以内", 50));
                }
            }
        });
        findViewById(R.id.click_post).setOnClickListener(onClickListener);
        findViewById(R.id.container_image).setOnClickListener(onClickListener);
		 if (mLocationManagerProxy == null) {
	            mLocationManagerProxy = LocationManagerProxy.getInstance(this);
	            // Asks the "lbs" provider for updates at most every 2000 ms and after 10 meters of
	            // movement.
	            mLocationManagerProxy.requestLocationData(
	                    "lbs", 2000, 10, this);
		 }
        // The reply only drives the coupon label, and a failure is silently ignored.
        workerViewModel.fetchWorkerInputCoupon(workerInputCouponResponse);
    }

    @Override
    protected void onRightActionPressed() {
        super.onRightActionPressed();
        go.name(WorkerInputListActivity.class).go();
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (R.id.click_post == v.getId()) {
                String mobile = getInput(R.id.input_mobile);
                if (TextUtils.isEmpty(mobile)) {
                    toast("请输入师傅手机号码");
                } else {
                    showProgressDialog();
                    workerInput.mobile = mobile;
                    workerInput.name = getInput(R.id.input_name);
                    String remake = getInput(R.id.input_description);
                    // Cleared first so text from an earlier submit is not resent when the field is
                    // now empty.
                    workerInput.remake = null;
                    if (!TextUtils.isEmpty(remake)) {
                        workerInput.remake = remake;
                        // For example, a 63-character description is sent as its first 50
                        // characters.
                        if(remake.length() > 50){
                            workerInput.remake = remake.substring(0,50);
                        }
                    }
                    // Without a location fix yet, both coordinates are sent as "0.0".
                    workerInput.lat = ""+lat;
                    workerInput.lng = ""+lng;
                    workerViewModel.submitWorker(workerInput, workerInputResponse);
                }
            } else if (R.id.container_image == v.getId()) {
                showPictureMethodDialog(imageCallBack);
            }
        }
    };

    private ActivityBase.ImageCallBack imageCallBack = new ActivityBase.ImageCallBack() {
        @Override
        public void onImage(Uri uri) {
            // The tag carries the chosen Uri to showImage's background task.
            imageView.setTag(uri);
            showImage(imageView);
        }
    };
    private FetchDataListener workerInputResponse = new FetchDataListener() {
        @Override
        public void onSuccess(ApiResult apiResult) {
            dismissProgressDialog();
            toast("提交成功");
            go.name(WorkerInputListActivity.class).goAndFinishCurrent();
        }

        @Override
        public void onFailure(String description) {
            dismissProgressDialog();
            toast(description);
        }
    };
    private FetchDataListener workerInputCouponResponse = new FetchDataListener() {
        @Override
        public void onSuccess(ApiResult apiResult) {
            WorkerInputCoupon workerInputCoupon = apiResult.getModel(WorkerInputCoupon.class);
            TextView couponView = (TextView) findViewById(R.id.label_coupon);
            // A zero or negative value hides the label but keeps its space, since INVISIBLE still
            // takes up layout.
            if (workerInputCoupon.free > 0) {
                String prefix = "您推荐的师傅通过审核后，您将获得价值";
                String suffix = "的优惠券";
                String value = intMoney(workerInputCoupon.free);
                String text = prefix + value + suffix;
                SpannableString span = new SpannableString(text);
                // The color spans exactly the money text, from the end of the prefix up to the
                // start of the suffix.
                span.setSpan(new ForegroundColorSpan(Color.parseColor("#FF9800")), prefix.length(),
                        prefix.length() + value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                couponView.setVisibility(View.VISIBLE);
                couponView.setText(span);
            } else {
                couponView.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onFailure(String description) {
        }
    };

    private void showImage(final ImageView imageView) {
        new AsyncTask<Object, Object, Bitmap>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                // A null bitmap leaves the previous picture and the previous imageUri unchanged.
                if (bitmap != null) {
                    workerInput.imageUri = (Uri) imageView.getTag();
                    noticeView.setVisibility(View.INVISIBLE);
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageBitmap(bitmap);
                }
            }

            @Override
            protected Bitmap doInBackground(Object... params) {
                Uri uri = (Uri) imageView.getTag();
                Bitmap bitmap = null;
                try {
                    bitmap = decodeUri(uri);
                } catch (FileNotFoundException e) {
                    // A Uri that cannot be opened ends in a null bitmap rather than a crash.
                    e.printStackTrace();
                }
                return bitmap;
            }
        }.execute();
    }

    /**
     * Reads the stream twice: first for bounds only, then a sampled decode sized near a 300 dp
     * square.
     */
    private Bitmap decodeUri(Uri selectedImage) throws FileNotFoundException {
        int reqWidth = DensityUtil.dip2px(context, 300);
        int reqHeight = reqWidth;
        // Decode image size
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedImage), null, bounds);

        // Find the correct scale value. It should be the power of 2.
        int width = bounds.outWidth, height = bounds.outHeight;
        int scale = 1;
        // With a 4000x3000 image and 600 px required, halving gives 2000x1500 (scale 2), then
        // 1000x750 (scale 4), and stops because 500 < 600, so the decode comes out at about
        // 1000x750.
        while (width / 2 >= reqWidth && height / 2 >= reqHeight) {
            width /= 2;
            height /= 2;
            scale *= 2;
        }

        // Decode with inSampleSize
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A power-of-two sample size is used by the decoder as-is.
        options.inSampleSize = scale;
        return BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedImage), null, options);
    }

	@Override
		protected void onDestroy() {
		 // Updates are removed before the proxy is destroyed, and the field is cleared afterwards.
		 if (mLocationManagerProxy != null) {
	            mLocationManagerProxy.removeUpdates(this);
	            mLocationManagerProxy.destroy();
	        }
	        mLocationManagerProxy = null;

		super.onDestroy();
	}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// Only this AMap overload stores coordinates; the android.location overload and the
		// provider callbacks do nothing.
		lat = amapLocation.getLatitude();
		lng = amapLocation.getLongitude();
		Log.d("LatLng", lat+","+lng);
	}

	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
