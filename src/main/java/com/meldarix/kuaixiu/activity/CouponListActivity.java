/*
 * Shows the wallet balance and the user's coupons, each coupon written in digits and in Chinese
 * numerals. onCreate hides the content behind a progress dialog and fires two requests at once.
 * Each success handler stores its result and calls drawContent, which renders only once both the
 * coupon list and the wallet detail are present. With no coupons, an empty-state panel with a
 * share button is shown. onResume reapplies a saved wallet detail so the balance refreshes when
 * the screen comes back.
 */
package com.meldarix.kuaixiu.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.galletor.kuaixiu.R;

import com.meldarix.base.https.ApiResult;
import com.meldarix.base.model.FetchDataListener;
import com.meldarix.kuaixiu.Constant;
import com.meldarix.kuaixiu.model.CouponViewModel;
import com.meldarix.kuaixiu.model.WalletViewModel;

import java.util.ArrayList;
import java.util.List;

public class CouponListActivity extends KuaixiuActivityBase {
    private CouponViewModel couponViewModel;
    private WalletViewModel walletViewModel;
    private List<CouponViewModel.Coupon> coupons;
    private boolean couponsGot;
    private WalletViewModel.WalletDetail walletDetail;
    private MyAdapter adapter;
    /**
     * Saves the fetched detail before drawing so onResume can read it back. A failure in either
     * request dismisses the dialog but leaves the content hidden.
     */
    private FetchDataListener walletDetailResponse = new FetchDataListener() {
        @Override
        public void onSuccess(ApiResult apiResult) {
            walletDetail = apiResult.getModel(WalletViewModel.WalletDetail.class);
            WalletViewModel.WalletDetail.save(walletDetail);
            drawContent();
        }

        @Override
        public void onFailure(String failure) {
            dismissProgressDialog();
            toast(failure);
        }
    };
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        }
    };



    private FetchDataListener couponListResponse = new FetchDataListener() {
        @Override
        public void onSuccess(ApiResult apiResult) {
            coupons = apiResult.getModels(CouponViewModel.Coupon.class);
            // couponsGot records that the response arrived, separately from coupons, because
            // coupons may be null and drawContent must still proceed.
            couponsGot = true;
            drawContent();
        }

        @Override
        public void onFailure(String failure) {
            dismissProgressDialog();
            toast(failure);
        }
    };

    /**
     * Index n holds the character for digit n (0 to 9), and the last character stands for ten;
     * chinese and digitToString rely on that layout.
     */
    private static final String numerals = "零一二三四五六七八九十";
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (R.id.click_share == view.getId()) {
                go.name(ShareActivity.class).go();
            } else if (R.id.click_withdraw == view.getId()) {
                go.name(WithdrawActivity.class).go();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        couponViewModel = new CouponViewModel();
        walletViewModel = new WalletViewModel();
        setContentView(R.layout.activity_coupon_list);
        setTitleBar("陌邻钱包");
        showTitleDivider();
        ListView listView = (ListView) findViewById(R.id.list_coupon);
        listView.setOnItemClickListener(onItemClickListener);
        adapter = new MyAdapter(context);
        listView.setAdapter(adapter);

        // Stores null before the fresh request. onResume applies a saved detail only when it is
        // non-null, and walletDetailResponse saves the new one when it arrives.
        WalletViewModel.WalletDetail.save(null);

        showProgressDialog();
        // Content stays hidden until drawContent has both results, so a partly filled screen is
        // not shown.
        hideContent();
        couponViewModel.fetchAllCoupons(couponListResponse);
        walletViewModel.walletDetail(walletDetailResponse);
    }

    /**
     * Called from both success handlers, in either order; the first call does nothing and the
     * second renders. Example: if coupons arrive first, couponsGot is true but walletDetail is
     * still null, so nothing happens until the wallet response.
     */
    private void drawContent() {
        if (couponsGot && null != walletDetail) {
            dismissProgressDialog();
            showContent();
            setText(R.id.label_balance, money(walletDetail.money));
            findViewById(R.id.click_withdraw).setOnClickListener(onClickListener);

            if (null != coupons && coupons.size() > 0) {
                findViewById(R.id.list_coupon).setVisibility(View.VISIBLE);
                findViewById(R.id.container_empty).setVisibility(View.GONE);
                adapter.setData(coupons);
            } else {
                findViewById(R.id.container_empty).setVisibility(View.VISIBLE);
                findViewById(R.id.click_share).setOnClickListener(onClickListener);
            }
        }
    }

    class MyAdapter extends BaseAdapter {
        private List<CouponViewModel.Coupon> data;
        private Activity activity;

        public MyAdapter(Activity activity) {
            this.activity = activity;
            data = new ArrayList<CouponViewModel.Coupon>();
        }

        /**
         * Clears before adding, so drawing the same list again does not duplicate rows.
         */
        public void setData(List<CouponViewModel.Coupon> coupons) {
            data.clear();
            data.addAll(coupons);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public CouponViewModel.Coupon getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.item_coupon, null);
                holder = new ViewHolder();
                holder.bigTitleView = (TextView) convertView.findViewById(R.id.label_money_integer);
                holder.smallTitleView = (TextView) convertView.findViewById(R.id.label_small_title);
                holder.timeView = (TextView) convertView.findViewById(R.id.label_time);
                holder.typeView = (TextView) convertView.findViewById(R.id.label_type);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            CouponViewModel.Coupon coupon = getItem(position);
            // fee is truncated to int for both labels. For a fee of 25 the big label reads "25."
            // and the small one "二十五元现金优惠券".
            holder.bigTitleView.setText((int) coupon.fee + ".");
            holder.smallTitleView.setText(chinese((int) coupon.fee) + "元现金优惠券");
            holder.timeView.setText(String.format("使用期限至%s", Constant.Time.SDF_C.format(coupon.effectiveDateTime)));
            if (coupon.allRepairTypes) {
                holder.typeView.setText("所有项目都可以使用");
            } else {
                holder.typeView.setText("仅限" + coupon.name + "项目使用");
            }
            return convertView;
        }

        private class ViewHolder {
            public TextView bigTitleView;
            public TextView smallTitleView;
            public TextView timeView;
            public TextView typeView;
        }
    }

    /**
     * Writes 0 to 99 in Chinese numerals: the tens digit, then the ten character, then the units
     * digit. It drops a tens digit of 1 and drops zeros. Examples: 25 gives ten=2 and unit=5, so
     * 二十五; 10 gives 十; 15 gives 十五; 0 gives an empty string.
     */
    public String chinese(int i) {
        int ten = i / 10;
        int unit = i % 10;
        StringBuilder sb = new StringBuilder();
        if (ten > 0) {
            if (ten > 1) {
                sb.append(digitToString(ten));
            }
            sb.append(numerals.charAt(numerals.length() - 1));
        }
        if (unit > 0) {
            sb.append(digitToString(unit));
        }
        return sb.toString();
    }

    private char digitToString(int i) {
        return numerals.charAt(i);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A null saved detail keeps the balance already shown; a non-null one replaces
        // walletDetail and its label.
        WalletViewModel.WalletDetail savedWalletDetail = WalletViewModel.WalletDetail.get();
        if (null != savedWalletDetail) {
            walletDetail = savedWalletDetail;
            setText(R.id.label_balance, money(walletDetail.money));
        }
    }

}
