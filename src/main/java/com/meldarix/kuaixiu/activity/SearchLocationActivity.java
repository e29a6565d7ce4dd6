/*
 * Runs a keyword place search through the AMap search service and hands the tapped place back to
 * the caller. The city is read once from the intent in onCreate. Each edit of the keyword box
 * starts an asynchronous search, and its listener replaces the adapter's rows. A tap on a row
 * turns that PoiItem into a CustomLocation result. Back and the title bar's left action both go
 * through cancel.
 */
package com.meldarix.kuaixiu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.galletor.kuaixiu.R;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.meldarix.kuaixiu.model.LocationViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user find a place by keyword in the city of the location passed in (under the
 * CustomLocation class name; any city when none). A tapped place goes back as a CustomLocation
 * under that same key with RESULT_OK; leaving without a choice returns location_canceled.
 */
public class SearchLocationActivity extends KuaixiuActivityBase {

    /**
     * Result code when the user leaves the screen without choosing a place.
     */
    public static final int location_canceled = RESULT_FIRST_USER + 1;

    /**
     * Set once in onCreate and read by every search. It is never null: it is an empty string when
     * no location or no city name was passed.
     */
    private String city;
    private MyAdapter adapter;

    /**
     * The row index i is the adapter position. The rows are only ever replaced by whole lists, so
     * i always indexes the list currently shown.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            PoiItem item = adapter.getItem(i);
            hideKeyboard();
            setResult(RESULT_OK, new Intent().putExtra(LocationViewModel.CustomLocation.class.getName(),
                    LocationViewModel.fromPoiItem(item)));
            finish();
        }
    };

    private PoiSearch.OnPoiSearchListener poiSearchListener = new PoiSearch.OnPoiSearchListener() {
        @Override
        public void onPoiSearched(PoiResult result, int rCode) {
            // Only code 0 with a non-null result and a non-null list replaces the rows. Any other
            // answer shows a toast and leaves the previous rows in place.
            if (rCode == 0 && result != null && result.getPois() != null) {
                adapter.setData(result.getPois());
            } else {
                toast("搜索失败");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocationViewModel.CustomLocation location = (LocationViewModel.CustomLocation) getIntent()
                .getSerializableExtra(LocationViewModel.CustomLocation.class.getName());
        city = location == null || location.cityName == null ? "" : location.cityName;

        setContentView(R.layout.activity_search_location);
        setTitleBar("选择地址");

        ListView listView = (ListView) findViewById(R.id.list_location);
        adapter = new MyAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onItemClickListener);

        EditText inputKeyword = (EditText) findViewById(R.id.input_keyword);
        inputKeyword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            // Each change searches again; an empty box only clears the list.
            @Override
            public void afterTextChanged(Editable editable) {
                // The text is trimmed, so a box holding only spaces counts as empty and sends no
                // request.
                String keyword = editable.toString().trim();
                if (TextUtils.isEmpty(keyword)) {
                    adapter.setData(new ArrayList<PoiItem>());
                } else {
                    search(keyword);
                }
            }
        });
    }

    private void search(String keyword) {
        // The category argument is empty, so only the keyword and the city filter the search. At
        // most 20 places come back, from the first page only.
        PoiSearch.Query query = new PoiSearch.Query(keyword, "", city);
        query.setPageSize(20);
        // A new PoiSearch is made for each change of the text. Every answer goes to the shared
        // poiSearchListener, which shows whichever answer reaches it.
        PoiSearch poiSearch = new PoiSearch(context, query);
        poiSearch.setOnPoiSearchListener(poiSearchListener);
        poiSearch.searchPOIAsyn();
    }

    @Override
    protected void onLeftActionPressed() {
        cancel();
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    /**
     * Back and the left action both end here, so leaving this way gives location_canceled rather
     * than the activity's default result.
     */
    private void cancel() {
        hideKeyboard();
        setResult(location_canceled);
        finish();
    }

    class MyAdapter extends BaseAdapter {
        private List<PoiItem> data = new ArrayList<PoiItem>();

        /**
         * Replaces the rows with the places of the latest search.
         */
        public void setData(List<PoiItem> models) {
            // The list is held as given, not copied. It must not be null, because getCount reads
            // its size.
            data = models;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public PoiItem getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Rows are reused. A new row stores its ViewHolder in its tag, so a reused row skips
            // the findViewById calls.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.listitem_search_location, null);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.label_name);
                holder.addressView = (TextView) convertView.findViewById(R.id.label_address);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            PoiItem item = getItem(position);
            // The place title fills the name line and the snippet fills the address line.
            holder.nameView.setText(item.getTitle());
            holder.addressView.setText(item.getSnippet());
            return convertView;
        }

        private class ViewHolder {
            public TextView nameView;
            public TextView addressView;
        }
    }
}
