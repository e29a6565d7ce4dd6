/*
 * Shows stored push messages in a list, with a placeholder when there are none and a title-bar
 * action that clears them. On creation it cancels the pushed status-bar notification, loads
 * PushMessage.getAll() and shows either the list or the placeholder. The cleared flag records
 * which of the two is visible. The right action reads it to either toast or ask for confirmation
 * before wiping storage. Tapping an unused coupon message opens the coupon list.
 */
package com.meldarix.kuaixiu.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.galletor.kuaixiu.R;

import com.meldarix.kuaixiu.Constant;
import com.meldarix.kuaixiu.push.PushMessage;

import java.util.List;

public class NotificationActivity extends KuaixiuActivityBase {

    private ListView listView;
    private View emptyContainer;
    /**
     * True whenever the placeholder is showing; set in onCreate and after clearing.
     */
    private boolean cleared;
    /**
     * Created only when messages exist; the item click listener reads items through it.
     */
    private MyAdapter adapter;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification);
		setTitleBar("通知中心", "清空");
		showTitleDivider();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the status-bar notification with id R.id.notification_jpush, so opening this
        // screen dismisses it.
        notificationManager.cancel(R.id.notification_jpush);
        listView = (ListView) findViewById(R.id.list_notification);
        listView.setOnItemClickListener(onItemClickListener);
        emptyContainer = findViewById(R.id.container_empty);

        List<PushMessage> pushMessages= PushMessage.getAll();
        // A null list and an empty list both count as empty.
        if(pushMessages!=null&&pushMessages.size()>0){
            listView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
            adapter = new MyAdapter(pushMessages);
            listView.setAdapter(adapter);
            cleared=false;
        }else{
            listView.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            cleared=true;
        }



    }


    @Override
    protected void onRightActionPressed() {
        super.onRightActionPressed();
        if(cleared){
            toast("当前通知列表为空");
        }else{
            // The callback given to notice does the clearing; it hides the ListView rather than
            // emptying the adapter.
            notice(new CallBack() {
                @Override
                public void call() {
                    PushMessage.clear();
                    listView.setVisibility(View.GONE);
                    emptyContainer.setVisibility(View.VISIBLE);
                    cleared=true;
                }
            }, "确定要清除所有通知？");
        }
    }

    class MyAdapter extends BaseAdapter {

        private List<PushMessage> data;

        public MyAdapter(List<PushMessage> data) {
            this.data = data;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public PushMessage getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, so ids change when the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // New rows are inflated and their views looked up once; recycled rows get their holder
            // back from the tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.item_notification, null);
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.label_title);
                viewHolder.contentView = (TextView) convertView.findViewById(R.id.label_content);
                viewHolder.timeView=(TextView)convertView.findViewById(R.id.label_time);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            PushMessage pushMessage = getItem(position);
            viewHolder.titleView.setText(pushMessage.title );
            viewHolder.contentView.setText(pushMessage.content);
            // The stored date is converted with Long.valueOf and formatted with the shared SDF_B
            // pattern.
            viewHolder.timeView.setText(Constant.Time.SDF_B.format(Long.valueOf(pushMessage.date)));

            return convertView;
        }

    }

    class ViewHolder {
        TextView titleView;
        TextView contentView;
        TextView timeView;
    }

    private AdapterView.OnItemClickListener onItemClickListener=new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            PushMessage pushMessage= adapter.getItem(position);
            // Non-coupon messages ignore taps, and already-used coupons only show a toast.
            if(pushMessage.isCoupon()){
                if(!pushMessage.used){
                    // The whole message is passed as an extra keyed by the PushMessage class name.
                    go.name(CouponListActivity.class).param(PushMessage.class.getName(),pushMessage).go();
                }else{
                    toast("您已经兑换过了");
                }
            }
        }
    };

}
