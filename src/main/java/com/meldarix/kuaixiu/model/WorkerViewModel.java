/*
 * Gives worker-related screens access to the server and to locally built worker objects. Each
 * fetch method builds a Request from a urlApi path plus URL parameters and passes it to execute
 * with an HttpResultHandler. That handler forwards the ApiResult unchanged on success and turns a
 * failure code into text through getFailureString. Submitting a worker happens in two steps: a
 * background task turns the chosen image Uri into a compressed file, then postWorker sends the
 * fields, adding a multipart image part when there is one. prepareWorkers and workerDetail build
 * Worker objects locally without any request.
 */
package com.meldarix.kuaixiu.model;

import android.net.Uri;
import android.text.TextUtils;

import com.meldarix.base.https.ApiResult;
import com.meldarix.base.https.HttpResultHandler;
import com.meldarix.base.model.FetchDataListener;
import com.meldarix.base.viewmodel.ViewModelBase;
import com.litesuits.android.async.AsyncTask;
import com.litesuits.common.io.FileUtils;
import com.litesuits.common.utils.RandomUtil;
import com.litesuits.http.request.Request;
import com.litesuits.http.request.content.MultipartBody;
import com.litesuits.http.request.content.multi.FilePart;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WorkerViewModel extends ViewModelBase {

    /**
     * Serializable, so instances can be placed in a Bundle or Intent extra together with their
     * comments list.
     */
    public static class Worker implements Serializable {
        public long id;
        public String avatarPath;
        public String name;
        public int praiseCount;
        public int treadCount;
        public int serviceCount;
        public int commentCount;
        public float star;
        public List<WorkerComment> comments;
        public double latitude;
        public double longitude;
    }

    public static class WorkerComment implements Serializable {
        public String content;
        public int star;
        public String memberName;
    }

    /**
     * The page index and worker id are sent as URL parameters exactly as given; this method adds
     * no paging logic of its own.
     */
    public void fetchWorkerComments(int pageIndex, String workerId, final FetchDataListener fetchDataListener) {
        execute(new Request(urlApi("member/master/command"))
                .addUrlParam("pageIndex", String.valueOf(pageIndex))
                .addUrlParam("masterId", workerId), new HttpResultHandler() {
            @Override
            protected void onSuccess(ApiResult apiResult) {
                fetchDataListener.onSuccess(apiResult);
            }

            @Override
            protected void onFailure(int failureCode) {
                fetchDataListener.onFailure(getFailureString(failureCode));
            }
        });
    }

    /**
     * Only the first two names are used, since the loop runs twice. Each coordinate is moved by
     * RandomUtil.getRandom(-5, 5) * 0.001. For example, lat 30.000 with a random value of 3
     * becomes 30.003, so workers land within a few thousandths of a degree of the given point.
     */
    public List<Worker> prepareWorkers(double lat, double lng) {
        String[] names = "wang,li,zhang,liu,tan,xiang,tang,qu,qi,yu".split(",");
        List<Worker> workers = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            Worker worker = new Worker();
            worker.name = names[i];
            worker.latitude = lat + RandomUtil.getRandom(-5, 5) * 0.001;
            worker.longitude = lng + RandomUtil.getRandom(-5, 5) * 0.001;
            workers.add(worker);
        }
        return workers;
    }

    /**
     * Builds one fully filled worker with fixed counts, a 4.5 star rating and a single comment,
     * without contacting the server.
     */
    public Worker workerDetail() {
        Worker worker = new Worker();
        worker.avatarPath = "http://img0.bdstatic.com/img/image/e538cf88a26fc6f936b3047a3e12ceb81409111482.jpg";
        worker.name = "wang";
        worker.praiseCount = 10;
        worker.treadCount = 1;
        worker.serviceCount = 15;
        worker.star = 4.5f;
        List<WorkerComment> comments = new ArrayList<>();
        WorkerComment comment = new WorkerComment();
        comment.content = "很好";
        comment.memberName = "18012345678";
        comment.star = 5;
        comments.add(comment);
        worker.comments = comments;
        return worker;
    }


    /**
     * Latitude and longitude are passed on as strings without parsing or checking.
     */
    public void fetchWorkers(String lat, String lng, final FetchDataListener fetchDataListener) {
        execute(new Request(urlApi("member/master"))
                .addUrlParam("lat", lat)
                .addUrlParam("lng", lng), new HttpResultHandler() {
            @Override
            protected void onSuccess(ApiResult apiResult) {
                fetchDataListener.onSuccess(apiResult);
            }

            @Override
            protected void onFailure(int failureCode) {
                fetchDataListener.onFailure(getFailureString(failureCode));
            }
        });
    }


    public void fetchWorker(String id, final FetchDataListener fetchDataListener) {
        execute(new Request(urlApi("member/master/details"))
                .addUrlParam("masterId", id),
                new HttpResultHandler() {
                    @Override
                    protected void onSuccess(ApiResult apiResult) {
                        fetchDataListener.onSuccess(apiResult);
                    }

                    @Override
                    protected void onFailure(int failureCode) {
                        fetchDataListener.onFailure(getFailureString(failureCode));
                    }
                });
    }

    /**
     * Looks a worker up by order id rather than worker id, using the oauth order path.
     */
    public void fetchWorkerByOrder(String id, final FetchDataListener fetchDataListener) {
        execute(new Request(urlApi("member/oauth/order/master/details"))
                .addUrlParam("orderId", id),
                new HttpResultHandler() {
                    @Override
                    protected void onSuccess(ApiResult apiResult) {
                        fetchDataListener.onSuccess(apiResult);
                    }

                    @Override
                    protected void onFailure(int failureCode) {
                        fetchDataListener.onFailure(getFailureString(failureCode));
                    }
                });
    }


    /**
     * The caller fills imageUri; submitWorker fills imageFile from it. The coordinates stay
     * strings and go straight into the request.
     */
    public static class WorkerInput implements Serializable {
        public long id;
        public String lat;
        public String lng;
        public String mobile;
        public String status;
        public String name;
        public String remake;

        public Uri imageUri;
        public File imageFile;

    }

    /**
     * Resolving and compressing the image runs off the UI thread; the upload starts from
     * onPostExecute once that work is finished.
     */
    public void submitWorker(final WorkerInput workerInput, final FetchDataListener fetchDataListener) {
        new AsyncTask<Object, Object, List<File>>() {

            @Override
            protected List<File> doInBackground(Object... params) {
                List<File> images = new ArrayList<>();
                if (workerInput.imageUri != null) {
                    // If the Uri has no usable file path, the list stays empty and the worker is
                    // still submitted without an image.
                    String filePath = FileUtils.getRealPathFromURI(workerInput.imageUri);
                    if (!TextUtils.isEmpty(filePath)) {
                        File file = new File(filePath);
                        // compressPicture may return null or a missing file, and only a result
                        // that exists is kept.
                        file = FileUtils.compressPicture(file, 720);
                        if (file != null && file.exists()) {
                            images.add(file);
                        }
                    }
                }
                return images;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(List<File> files) {
                super.onPostExecute(files);
                // When no file was produced, imageFile is left as it was rather than reset, so a
                // file the caller set earlier would still be uploaded.
                if (files.size() > 0) {
                    workerInput.imageFile = files.get(0);
                }
                postWorker(workerInput, fetchDataListener);
            }
        }.execute();
    }


    /**
     * mobile, lat and lng are always sent; describe and name are added only when they are not
     * empty.
     */
    private void postWorker(WorkerInput workerInput, final FetchDataListener fetchDataListener) {
        Request request = new Request(urlApi("system/oauth/add"));
        request.addUrlParam("mobile", workerInput.mobile);
        if (!TextUtils.isEmpty(workerInput.remake)) {
            request.addUrlParam("describe", workerInput.remake);
        }
        if (!TextUtils.isEmpty(workerInput.name)) {
            request.addUrlParam("name", workerInput.name);
        }
        request.addUrlParam("lat", workerInput.lat);
        request.addUrlParam("lng", workerInput.lng);
        // A request body is set only when there is an image, sent as a single JPEG part named
        // "file".
        if (workerInput.imageFile != null) {
            MultipartBody multipart = new MultipartBody();
            multipart.addPart(new FilePart("file", workerInput.imageFile, "image/jpeg"));
            request.setHttpBody(multipart);
        }
        execute(request, new HttpResultHandler() {
            @Override
            protected void onSuccess(ApiResult apiResult) {
                fetchDataListener.onSuccess(apiResult);
            }

            @Override
            protected void onFailure(int failureCode) {
                fetchDataListener.onFailure(getFailureString(failureCode));
            }
        });
    }

    /**
     * Holds only the numeric free value for the amount returned by the system/free endpoint.
     */
    public static class WorkerInputCoupon {
        public double free;
    }

    public void fetchWorkerInputCoupon(final FetchDataListener fetchDataListener) {
        execute(new Request(urlApi("system/free")),
                new HttpResultHandler() {
                    @Override
                    protected void onSuccess(ApiResult apiResult) {
                        fetchDataListener.onSuccess(apiResult);
                    }

                    @Override
                    protected void onFailure(int failureCode) {
                        fetchDataListener.onFailure(getFailureString(failureCode));
                    }
                });
    }

    /**
     * Takes no parameters, so the server's response decides the whole list that the activity
     * shows.
     */
    public void fetchWorkerInputList(final FetchDataListener fetchDataListener) {
        execute(new Request(urlApi("system/oauth/ready/master")),
                new HttpResultHandler() {
                    @Override
                    protected void onSuccess(ApiResult apiResult) {
                        fetchDataListener.onSuccess(apiResult);
                    }

                    @Override
                    protected void onFailure(int failureCode) {
                        fetchDataListener.onFailure(getFailureString(failureCode));
                    }
                });
    }

}
