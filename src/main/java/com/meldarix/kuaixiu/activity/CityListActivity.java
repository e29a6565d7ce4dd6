/*
 * Shows a list of cities fetched through PostViewModel and returns the tapped one to the calling
 * activity. onCreate wires the adapter and click listener, shows a progress dialog and starts the
 * fetch. cityResponse dismisses the dialog and fills the adapter, or toasts the failure text. A
 * tap puts the City into the result Intent, keyed by the City class name, and finishes with
 * RESULT_OK.
 */
package com.meldarix.kuaixiu.activity;

import android.app.Activity;
import android.content.Intent;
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
import com.meldarix.kuaixiu.model.PostViewModel;

import java.util.ArrayList;
import java.util.List;

public class CityListActivity extends KuaixiuActivityBase {
    private PostViewModel postViewModel;
    private MyAdapter adapter;

    /**
     * Positions map straight to adapter entries because no header views are added. The caller must
     * read the extra with the City class's full name as its key.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            PostViewModel.City city = adapter.getItem(i);
            setResult(RESULT_OK, new Intent().putExtra(PostViewModel.City.class.getName(), city));
            finish();
        }
    };


    private FetchDataListener cityResponse = new FetchDataListener() {
        @Override
        public void onSuccess(ApiResult apiResult) {
            dismissProgressDialog();
            // A null or empty list leaves the adapter untouched, so the list stays blank with no
            // message.
            List<PostViewModel.City> cities = apiResult.getModels(PostViewModel.City.class);
            if (null != cities && cities.size() > 0) {
                adapter.setData(cities);
            }
        }

        @Override
        public void onFailure(String failure) {
            dismissProgressDialog();
            toast(failure);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        postViewModel = new PostViewModel();
        setContentView(R.layout.activity_city_list);
        setTitleBar("城市选择");
        showTitleDivider();
        ListView listView = (ListView) findViewById(R.id.list_city);

        adapter = new MyAdapter(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onItemClickListener);
        showProgressDialog();
        postViewModel.fetchCities(cityResponse);
    }


    /**
     * The Activity argument is not kept; rows are inflated with the enclosing activity's inflater.
     */
    class MyAdapter extends BaseAdapter {
        private List<PostViewModel.City> data = new ArrayList<PostViewModel.City>();

        public MyAdapter(Activity activity) {

        }

        /**
         * Appends rather than replaces, so a second call would show both batches.
         * notifyDataSetChanged makes the ListView redraw.
         */
        public void setData(List<PostViewModel.City> models) {
            data.addAll(models);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return data.size();
        }

        /**
         * A position equal to the list size yields null instead of an IndexOutOfBoundsException.
         * getView uses the same test to draw an orange prompt line in place of a city.
         */
        @Override
        public PostViewModel.City getItem(int position) {
            return position == data.size() ? null : data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Recycled rows carry their ViewHolder in the view tag, so findViewById runs once per
            // inflated row.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_city, null);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.label_city);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (position == data.size()) {
                holder.nameView.setText("所在城市暂未开通，但我有需求？");
                holder.nameView.setTextColor(getResources().getColor(R.color.ui_font_orange));
            } else {
                PostViewModel.City city = getItem(position);
                holder.nameView.setText(city.cityName);
                // The colour is set on both branches because a recycled row may have been drawn as
                // the orange prompt row.
                holder.nameView.setTextColor(getResources().getColor(R.color.ui_font_c));
            }
            return convertView;
        }

        private class ViewHolder {
            public TextView nameView;
        }
    }
}
