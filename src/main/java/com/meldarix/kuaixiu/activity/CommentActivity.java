/*
 * Lets the user rate an order with one to five stars plus a text, and sends them through
 * OrderListViewModel.comment. Each star carries its score as a tag; a tap stores that score in
 * rate, and rating redraws all stars from it. Sending needs a nonzero rate. It builds a
 * CommentEntry whose fields are all strings, then waits under a progress dialog for one of three
 * answers.
 */
package com.meldarix.kuaixiu.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cn.galletor.kuaixiu.R;

import com.meldarix.base.https.ApiResult;
import com.meldarix.kuaixiu.model.OrderListViewModel;

/**
 * Comments on the order passed under the Order class name: a rating of one to five stars and a
 * text. A sent comment (or one the server already had) returns RESULT_OK.
 */
public class CommentActivity extends KuaixiuActivityBase {

    private OrderListViewModel orderListViewModel;
    private OrderListViewModel.Order order;
    private ImageView[] ratingStars;
    // 0 until a star is tapped.
    private int rate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        orderListViewModel = new OrderListViewModel();
        // The caller must put the Order under its class name; without that extra, order is null.
        order = (OrderListViewModel.Order) getIntent().getSerializableExtra(OrderListViewModel.Order.class.getName());

        setContentView(R.layout.activity_comment);
        setTitleBar("评论");

        ratingStars = new ImageView[]{
                (ImageView) findViewById(R.id.rating_a), (ImageView) findViewById(R.id.rating_b),
                (ImageView) findViewById(R.id.rating_c), (ImageView) findViewById(R.id.rating_d),
                (ImageView) findViewById(R.id.rating_e)
        };
        // Star tags run 1 to 5 from rating_a to rating_e.
        Integer score = 1;
        for (ImageView view : ratingStars) {
            view.setTag(score);
            view.setOnClickListener(onClickListener);
            score++;
        }
        rate = 0;
        // With rate at 0, every star is drawn off before the first tap.
        rating();

        findViewById(R.id.click_submit).setOnClickListener(onClickListener);
    }

    private void rating() {
        for (ImageView view : ratingStars) {
            Integer score = (Integer) view.getTag();
            // rate 3 lights rating_a, rating_b and rating_c.
            view.setImageResource(score <= rate ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
        }
    }

    private void submit() {
        if (rate == 0) {
            toast("请评分");
        } else {
            hideKeyboard();
            OrderListViewModel.CommentEntry comment = new OrderListViewModel.CommentEntry();
            // Numbers go out as strings: order id 42 and rate 4 give orderId "42" and star "4".
            comment.orderId = "" + order.id;
            // The text may be empty; only the star score is required.
            comment.content = getInput(R.id.input_description);
            comment.star = "" + rate;
            // This screen has no quick comments, so none is ticked.
            comment.good = "false";
            comment.speed = "false";
            comment.professional = "false";
            comment.rational = "false";

            showProgressDialog();
            orderListViewModel.comment(comment, commentResponse);
        }
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (R.id.click_submit == view.getId()) {
                submit();
            } else {
                // Only the stars share this listener besides the submit button.
                rate = (Integer) view.getTag();
                rating();
            }
        }
    };

    private OrderListViewModel.CommentResponse commentResponse = new OrderListViewModel.CommentResponse() {
        // Reached when the server already has a comment; it returns RESULT_OK just like success,
        // so the caller handles both cases the same way.
        @Override
        public void onReComment() {
            dismissProgressDialog();
            toast("您已经评论过了");
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void onSuccess(ApiResult result) {
            dismissProgressDialog();
            toast("评论成功");
            setResult(RESULT_OK);
            finish();
        }

        // The screen stays open, so the user can send again with the same rating and text.
        @Override
        public void onFailure(String message) {
            dismissProgressDialog();
            toast(message);
        }
    };
}
