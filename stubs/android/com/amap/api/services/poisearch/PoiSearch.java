// Stand-in: replaces the AMap search SDK's com.amap.api.services.poisearch.PoiSearch. It searches a
// small table of places in 成都市 and 重庆市 kept here instead of AMap's service.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds the places whose title or snippet contains the keyword, in the query's city (any city
 * when it is empty; "成都" also matches 成都市), at most a page of them. The listener is called
 * on the main looper with rCode 0.
 */
public class PoiSearch {

    private static final List<PoiItem> PLACES = Arrays.asList(
            place("天府广场", "人民南路一段", 30.6574, 104.0659, "四川省", "成都市", "028", "青羊区"),
            place("春熙路", "春熙路步行街", 30.6556, 104.0805, "四川省", "成都市", "028", "锦江区"),
            place("宽窄巷子", "长顺上街", 30.6634, 104.0557, "四川省", "成都市", "028", "青羊区"),
            place("武侯祠", "武侯祠大街", 30.6463, 104.0472, "四川省", "成都市", "028", "武侯区"),
            place("成都东站", "迎晖路", 30.6296, 104.1413, "四川省", "成都市", "028", "成华区"),
            place("解放碑", "民族路", 29.5576, 106.5772, "重庆市", "重庆市", "023", "渝中区"),
            place("洪崖洞", "嘉陵江滨江路", 29.5627, 106.5787, "重庆市", "重庆市", "023", "渝中区"),
            place("观音桥", "观音桥步行街", 29.5750, 106.5308, "重庆市", "重庆市", "023", "江北区"),
            place("重庆北站", "昆仑大道", 29.6087, 106.5510, "重庆市", "重庆市", "023", "渝北区"),
            place("三峡广场", "沙坪坝正街", 29.5577, 106.4566, "重庆市", "重庆市", "023", "沙坪坝区"));

    private final Query query;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    /**
     * The filtering runs at once on the calling thread and only the answer is posted; the
     * constructor's context is never used. AMap's SDK reports success as 1000, not 0.
     */
    public void searchPOIAsyn() {
        final ArrayList<PoiItem> found = new ArrayList<>();
        for (PoiItem item : PLACES) {
            if (found.size() < query.pageSize && matches(item)) {
                found.add(item);
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPoiSearched(new PoiResult(found), 0);
            }
        });
    }

    private boolean matches(PoiItem item) {
        String keyword = query.keyword == null ? "" : query.keyword.trim();
        boolean inCity = TextUtils.isEmpty(query.city) || item.getCityName().startsWith(query.city);
        return inCity && (item.getTitle().contains(keyword) || item.getSnippet().contains(keyword));
    }

    private static PoiItem place(String title, String snippet, double lat, double lng, String province,
                                 String city, String cityCode, String district) {
        return new PoiItem(title, snippet, new LatLonPoint(lat, lng), province, city, cityCode, district);
    }

    public interface OnPoiSearchListener {
        /**
         * rCode 0 means the search went through.
         */
        void onPoiSearched(PoiResult result, int rCode);
    }

    /**
     * A keyword search in a city. The category is not used by the stand-in.
     */
    public static class Query {
        private final String keyword;
        private final String city;
        private int pageSize = 20;

        public Query(String keyword, String category, String city) {
            this.keyword = keyword;
            this.city = city;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }
    }
}
