/*
 * Loads what the post form needs and posts a repair order. Cities, repair types and the server
 * clock are plain requests, and fetchTypes and the post map certain server codes to dedicated
 * callbacks. submitData works in two steps: an AsyncTask turns the chosen picture Uris into
 * compressed files off the main thread, then its onPostExecute builds the add request. That
 * request carries the form as URL parameters and the files as a multipart body. saveCity keeps the
 * chosen city name in XmlCache under KEY_CITY.
 */
package com.meldarix.kuaixiu.model;

import android.net.Uri;
import android.text.TextUtils;

import com.meldarix.base.https.ApiResult;
import com.meldarix.base.https.HttpResultHandler;
import com.meldarix.base.model.FetchDataListener;
import com.meldarix.base.viewmodel.ListenerHandler;
import com.meldarix.base.viewmodel.ViewModelBase;
import com.litesuits.android.async.AsyncTask;
import com.litesuits.common.cache.XmlCache;
import com.litesuits.common.io.FileUtils;
import com.litesuits.http.request.Request;
import com.litesuits.http.request.content.MultipartBody;
import com.litesuits.http.request.content.multi.FilePart;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Requests of the home screen and the post form: open cities, repair types of a city, the server
 * clock and posting an order with its pictures.
 */
public class PostViewModel extends ViewModelBase {

    /**
     * XmlCache key of the city the user chose.
     */
    private static final String KEY_CITY = PostViewModel.class.getName() + ".CITY";

    public static class City implements Serializable {
        public String cityName;

        public City() {
        }
    }

    /**
     * A repair type. free is the starting price; feeScale and cause are page addresses. free and
     * doorFee stay null when the server leaves them out.
     */
    public static class RepairType implements Serializable {
        public long id;
        public String name;
        public String icon;
        public Double free;
        public Double doorFee;
        public String feeScale;
        public String cause;

        public RepairType() {
        }
    }

    public static class Banner implements Serializable {
        public String path;
        public String url;

        public Banner() {
        }

        /**
         * Convenience constructor for building a banner in code rather than from JSON.
         */
        public Banner(String path, String url) {
            this.path = path;
            this.url = url;
        }
    }

    /**
     * Repair types and banners of a city; timestamp is sent back with the next fetchTypes.
     */
    public static class Result implements Serializable {
        public String timestamp;
        public List<Banner> banner;
        public List<RepairType> repair;

        public Result() {
        }
    }

    /**
     * The post form. imageUris are the chosen pictures; they are compressed and sent as files.
     */
    public static class Entry implements Serializable {
        public RepairType type;
        public String city;
        public String address;
        public String latitude;
        public String longitude;
        public long time;
        public String description;
        public String workerId;
        public List<Uri> imageUris;

        public Entry() {
        }
    }

    /**
     * Server clock in milliseconds.
     */
    public static class ServerTime implements Serializable {
        public long time;

        public ServerTime() {
        }
    }

    /**
     * Answer of fetchTypes; onNotAvailable when the city has no service (10020).
     */
    public interface TypeResponse {
        void onNotAvailable();

        void onSuccess(ApiResult apiResult);

        void onFailure(String description);
    }

    /**
     * Answer of submitData; onHasUncompleted when the member still has an unfinished order (10018),
     * onNotAvailable when the city has no service (10020).
     */
    public interface PostOrderResponse {
        void onHasUncompleted();

        void onNotAvailable();

        void onSuccess(ApiResult apiResult);

        void onFailure(String description);
    }

    /**
     * It is static, so it can be called without a model instance. It replaces any city saved
     * earlier.
     */
    public static void saveCity(String cityName) {
        XmlCache.getInstance().putString(KEY_CITY, cityName);
    }

    /**
     * The data is the list of open cities.
     */
    public void fetchCities(final FetchDataListener fetchDataListener) {
        execute(new Request(urlApi("system/city")), new ListenerHandler(this, fetchDataListener));
    }

    /**
     * The data is a Result for the city.
     */
    public void fetchTypes(String city, String timestamp, final TypeResponse typeResponse) {
        // city and timestamp are both sent as given. The timestamp is the one from the previous
        // Result.
        execute(new Request(urlApi("system/repair/type"))
                .addUrlParam("city", city)
                .addUrlParam("timestamp", timestamp), new HttpResultHandler() {
            @Override
            protected void onSuccess(ApiResult apiResult) {
                typeResponse.onSuccess(apiResult);
            }

            @Override
            protected void onFailure(int failureCode) {
                // Code 10020 goes to onNotAvailable, so the screen can treat the city as unserved
                // rather than as an error.
                if (failureCode == 10020) {
                    typeResponse.onNotAvailable();
                } else {
                    typeResponse.onFailure(getFailureString(failureCode));
                }
            }
        });
    }

    /**
     * The data is a ServerTime.
     */
    public void fetchTime(final FetchDataListener fetchDataListener) {
        execute(new Request(urlApi("system/time")), new ListenerHandler(this, fetchDataListener));
    }

    /**
     * Compresses the chosen pictures in the background, then posts the order with them. The data
     * is the new Order.
     */
    public void submitData(final Entry entry, final PostOrderResponse postOrderResponse) {
        new AsyncTask<Object, Object, List<File>>() {

            @Override
            protected List<File> doInBackground(Object... params) {
                // This runs off the main thread. A Uri whose path cannot be resolved, or whose
                // compression returns null or a missing file, is skipped, so the list can be
                // shorter than imageUris or empty.
                List<File> images = new ArrayList<>();
                if (entry.imageUris != null) {
                    for (Uri uri : entry.imageUris) {
                        String filePath = FileUtils.getRealPathFromURI(uri);
                        if (!TextUtils.isEmpty(filePath)) {
                            File file = new File(filePath);
                            // Only the file returned by compressPicture is kept and sent.
                            file = FileUtils.compressPicture(file, 720);
                            if (file != null && file.exists()) {
                                images.add(file);
                            }
                        }
                    }
                }
                return images;
            }

            @Override
            protected void onPostExecute(List<File> files) {
                super.onPostExecute(files);
                // This runs on the main thread after the background work, so the request starts
                // only once every picture has been processed.
                postOrder(entry, files, postOrderResponse);
            }
        }.execute();
    }

    private void postOrder(Entry entry, List<File> files, final PostOrderResponse postOrderResponse) {
        Request request = new Request(urlApi("member/oauth/order/add"));
        // entry.type must be set before calling; a null type throws here.
        request.addUrlParam("typeId", String.valueOf(entry.type.id));
        request.addUrlParam("city", entry.city);
        request.addUrlParam("address", entry.address);
        request.addUrlParam("latitude", entry.latitude);
        request.addUrlParam("longitude", entry.longitude);
        // A time of 0 or less is left out of the request.
        if (entry.time > 0) {
            request.addUrlParam("time", String.valueOf(entry.time));
        }
        if (!TextUtils.isEmpty(entry.description)) {
            request.addUrlParam("description", entry.description);
        }
        if (!TextUtils.isEmpty(entry.workerId)) {
            request.addUrlParam("workerId", entry.workerId);
        }
        // With no pictures there is no body at all. Otherwise each picture becomes its own part,
        // all named "file" with type image/jpeg.
        if (files.size() > 0) {
            MultipartBody mb = new MultipartBody();
            for (File file : files) {
                mb.addPart(new FilePart("file", file, "image/jpeg"));
            }
            request.setHttpBody(mb);
        }
        execute(request, new HttpResultHandler() {
            @Override
            protected void onSuccess(ApiResult apiResult) {
                postOrderResponse.onSuccess(apiResult);
            }

            @Override
            protected void onFailure(int failureCode) {
                // Code 10018 is checked before 10020, and every other code becomes text through
                // getFailureString.
                if (failureCode == 10018) {
                    postOrderResponse.onHasUncompleted();
                } else if (failureCode == 10020) {
                    postOrderResponse.onNotAvailable();
                } else {
                    postOrderResponse.onFailure(getFailureString(failureCode));
                }
            }
        });
    }
}
