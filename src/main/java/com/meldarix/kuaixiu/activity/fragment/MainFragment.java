/*
 * Runs the home screen, which shows the repair types and promotional banners offered in one city.
 * The city starts as a fixed default and is replaced by the located city or by one picked in
 * CityListActivity. Each change goes through updateCity, which first renders that city's cached
 * result and then asks the server for fresh data with the cached timestamp. If the city has no
 * service, the opened cities are fetched and shown in a dialog that falls back to the default
 * city. onResume and onPause pair up the push receiver, location updates and banner auto-scroll,
 * and the inBackground and isScrolling flags keep those calls idempotent.
 */
package com.meldarix.kuaixiu.activity.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galletor.kuaixiu.R;
import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;

import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.meldarix.base.activity.fragment.FragmentBase;
import com.meldarix.base.https.ApiResult;
import com.meldarix.base.model.FetchDataListener;
import com.meldarix.kuaixiu.Constant;
import com.meldarix.kuaixiu.activity.CityListActivity;
import com.meldarix.kuaixiu.activity.PostActivity;
import com.meldarix.kuaixiu.activity.WebActivity;
import com.meldarix.kuaixiu.model.LocationViewModel;
import com.meldarix.kuaixiu.model.PostViewModel;
import com.meldarix.kuaixiu.push.PushMessage;
import com.litesuits.android.widget.ViewUtils;
import com.litesuits.common.cache.XmlCache;
import com.litesuits.common.utils.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class MainFragment extends FragmentBase implements AMapLocationListener {

    private TextView labelCity;
    private PostViewModel.City city;
    private LocationManagerProxy mLocationManagerProxy;
    private LocationViewModel.CustomLocation locatedLocation;
    private PostViewModel postViewModel;
    private View redView;
    /**
     * Must be set through setReportListener before the menu button is clicked, because onClick
     * calls it without a null check.
     */
    ReportListener reportListener;
    private AutoScrollViewPager imagePager;
    private ImageView imageView;
    /**
     * Guards startScroll and stopScroll so repeated calls from onResume, onPause and the delayed
     * post in initDots start or stop auto-scroll at most once.
     */
    boolean isScrolling;
    private View slideImageLayout;
    /**
     * One indicator per banner of the result last given to initDots. selectPage indexes it with
     * the same banner count, so both must come from the same result.
     */
    private ImageView[] dots;
    boolean drawerOpen;
    /**
     * Handles the list of opened cities. The dialog appears only for a non-empty list, so an empty
     * reply just dismisses the progress dialog.
     */
    private FetchDataListener cityResponse = new FetchDataListener() {
        @Override
        public void onSuccess(ApiResult apiResult) {
            dismissProgressDialog();
            List<PostViewModel.City> cities = apiResult.getModels(PostViewModel.City.class);
            if (cities != null && cities.size() > 0) {
                showDialog(cities);
            }
        }

        @Override
        public void onFailure(String description) {
            dismissProgressDialog();
            toast(description);
        }
    };
    private void fetchCity() {
        new PostViewModel().fetchCities(cityResponse);
    }
    /**
     * The dialog cannot be cancelled, so the user leaves it only through the click_know button,
     * which also switches to the default city. Its width is 90% of the display, so a
     * 1080-pixel-wide screen gives 972 pixels, and its height wraps the content.
     */
    private void showDialog(List<PostViewModel.City> cities) {
        final Dialog dialog = new Dialog(activity, R.style.DialogBounce);
        dialog.setCancelable(false);
        View layout = activity.getLayoutInflater().inflate(R.layout.dialog_location, null);
        dialog.setContentView(layout);
        TextView cityLabel = (TextView) layout.findViewById(R.id.label_city);
        StringBuilder sb = new StringBuilder();
        sb.append("已开通城市:");
        String sep = "";
        for (PostViewModel.City city : cities) {
            sb.append(sep).append(city.cityName);
            sep = ",";
        }
        cityLabel.setText(sb.toString());

        layout.findViewById(R.id.click_know).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                chengdu();
            }
        });
        layout.findViewById(R.id.click_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.dial(getString(R.string.about_phone), "确认拨打快修客服热线");
            }
        });
        Window dialogWindow = dialog.getWindow();
        WindowManager m = dialogWindow.getWindowManager();
        Display d = m.getDefaultDisplay(); // 获取屏幕宽、高用
        WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        p.width = (int) (d.getWidth() * 0.9); // 宽度设置为屏幕的0.9
        p.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(p);
        dialog.show();
    }
    /**
     * Resets the shared city to the fixed default name and reloads everything for it through
     * updateCity.
     */
    private void chengdu() {
        city.cityName = "成都市";
        updateCity();
    }
    /**
     * Handles the repair-type fetch started in updateCity; a city without service triggers the
     * opened-city dialog.
     */
    private PostViewModel.TypeResponse typeResponse = new PostViewModel.TypeResponse() {
        @Override
        public void onNotAvailable() {
            dismissProgressDialog();
            //没有开通服务
            fetchCity();
        }

        @Override
        public void onSuccess(ApiResult apiResult) {
            dismissProgressDialog();
            PostViewModel.Result result = apiResult.getModel(PostViewModel.Result.class);
            handleResult(result, false);
        }

        @Override
        public void onFailure(String description) {
            dismissProgressDialog();
            toast(description);
        }
    };

    /**
     * Applies a result to the screen. init is true when the result comes from the cache or is an
     * empty placeholder, so only a server reply (init false) can be cached or trigger the city
     * dialog. A null repair list or a fragment no longer attached ends here, because getResources
     * and the views below need an attached fragment.
     */
    private void handleResult(PostViewModel.Result result, boolean init) {
        if (result.repair == null || !this.isAdded()) {
            return;
        }
        // An empty server reply means the city has no types, so the opened cities are fetched and
        // the screen switches to the default city. An empty cached result just renders the empty
        // grid.
        if (result.repair.isEmpty()) {
            if (!init) {
                fetchCity();
                chengdu();
            }
        } else {
            if (!init) {
                // The JSON is built before the test-mode block changes the result, so test banners
                // and fees never reach the cache. The cache key is the city name.
                final String json = JSON.toJSONString(result);
                XmlCache.getInstance().putString(city.cityName, json);
            }
            //TODO 测试代码
            boolean testModeOn = getResources().getBoolean(R.bool.config_test_mode);
            // In test mode, types missing fees get doorFee 20 and free 100, and any banners are
            // replaced by three test pictures.
            if (testModeOn) {
                if (result.banner == null) {
                    result.banner = new ArrayList<>();
                }
                result.banner.clear();
                for (PostViewModel.RepairType repairType : result.repair) {
                    if (repairType.doorFee == null) {
                        repairType.doorFee = 20d;
                    }
                    if (repairType.free == null) {
                        repairType.free = 100d;
                    }
                }
                result.banner.add(new PostViewModel.Banner(Constant.TestData.fruit_pictures[0], ""));
                result.banner.add(new PostViewModel.Banner(Constant.TestData.fruit_pictures[1], ""));
                result.banner.add(new PostViewModel.Banner(Constant.TestData.fruit_pictures[2], ""));
            }
        }

        fillTypes(result);
        initSlideImages(result);
    }

    /**
     * Shared by the menu button, the city label, every repair-type cell and every banner image,
     * and dispatched by view id. Cells and banners carry their model object in the view tag, set
     * in fillTypes and instantiateItem.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (R.id.menu == view.getId()) {
                reportListener.menu();
            } else if (R.id.click_address == view.getId()) {
                Intent intent = new Intent(activity, CityListActivity.class);
                // Request code 8975 must match the check in onActivityResult.
                startActivityForResult(intent, 8975);
            } else if (R.id.click_type == view.getId()) {
                PostViewModel.RepairType repairType = (PostViewModel.RepairType) view.getTag();
                Intent intent = new Intent(activity, PostActivity.class);
                // locatedLocation is still null if no usable fix has arrived yet, and it is passed
                // on as is.
                intent.putExtra(LocationViewModel.CustomLocation.class.getName(), locatedLocation);
                intent.putExtra(PostViewModel.RepairType.class.getName(), repairType);
                startActivity(intent);
            } else if (R.id.image == view.getId()) {
                PostViewModel.Banner banner = (PostViewModel.Banner) view.getTag();
                // A banner with an empty url does nothing when clicked.
                if (!TextUtils.isEmpty(banner.url)) {
                    Intent intent = new Intent(activity, WebActivity.class);
                    intent.putExtra(WebActivity.TITLE, "活动详情");
                    intent.putExtra(WebActivity.URL, banner.url);
                    startActivity(intent);
                }
            }
        }
    };
    boolean requestLocationStarted;

    /**
     * The inflated view is kept in layout and reused. On a later call it is only detached from its
     * old parent so it can be returned again, and the state set up in the else branch survives.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (layout != null) {
            ViewGroup parent = (ViewGroup) layout.getParent();
            if (parent != null) {
                parent.removeView(layout);
            }
        } else {
            city = new PostViewModel.City();
            // Clears the stored city and starts from the default name until location or the city
            // list supplies another.
            PostViewModel.saveCity("");
            city.cityName = "成都市";
            postViewModel = new PostViewModel();
            layout = inflater.inflate(R.layout.fragment_main, container, false);

            findViewById(R.id.menu).setOnClickListener(onClickListener);
            findViewById(R.id.click_address).setOnClickListener(onClickListener);
            labelCity = (TextView) findViewById(R.id.label_address);

            int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
            // The banner area is kept at a 3:2 ratio, so a 1080-pixel-wide screen gives a
            // 720-pixel-high slide area.
            int height = width * 2 / 3;
            slideImageLayout = layout.findViewById(R.id.slide_image_layout);
            slideImageLayout.getLayoutParams().width = width;
            slideImageLayout.getLayoutParams().height = height;

            imageView = (ImageView) findViewById(R.id.image);
            redView = findViewById(R.id.unread);

            imagePager = (AutoScrollViewPager) findViewById(R.id.pager);
        }
        return layout;
    }

    @Override
    public void refresh() {

    }

    public void setReportListener(ReportListener reportListener) {
        this.reportListener = reportListener;
    }

    /**
     * Lets the host react to the menu button.
     */
    public interface ReportListener {
        void menu();
    }

    public void onDrawerOpen(boolean on) {
        drawerOpen = on;
    }

    /**
     * onActivityResult runs while inBackground is still true from onPause, so the flag is cleared
     * first or updateCity would ignore the picked city.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 8975) {
            city = (PostViewModel.City) data.getSerializableExtra(PostViewModel.City.class.getName());
            PostViewModel.saveCity(city.cityName);
            inBackground = false;
            updateCity();
        }
    }

    /**
     * True between onPause and onResume; updateCity does nothing while it is set.
     */
    boolean inBackground;

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("jpush.message");
        // Registered here and unregistered in onPause, so push notices update the badge only while
        // the screen is resumed.
        activity.registerReceiver(broadcastReceiver, intentFilter);
        showRed();
        startLocation();
        startScroll();
        inBackground = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        activity.unregisterReceiver(broadcastReceiver);
        stopLocation();
        stopScroll();
        inBackground = true;
    }

    /**
     * Location is requested only while no fix has been stored and no proxy is active. Once
     * onLocationChanged accepts a fix, later resumes never ask again.
     */
    private void startLocation() {
        if (locatedLocation == null && mLocationManagerProxy == null) {
            mLocationManagerProxy = LocationManagerProxy.getInstance(getActivity());
            mLocationManagerProxy.requestLocationData("lbs", 2000, 10, this);
            requestLocationStarted = true;
        }
    }

    /**
     * Drops the proxy so that startLocation can create a new one after a pause, as long as no fix
     * has been stored.
     */
    private void stopLocation() {
        if (requestLocationStarted && mLocationManagerProxy != null) {
            requestLocationStarted = false;
            mLocationManagerProxy.removeUpdates(this);
            mLocationManagerProxy = null;
        }
    }

    private void showRed() {
        redView.setVisibility(PushMessage.hasUnread() ? View.VISIBLE : View.GONE);
    }

    /**
     * Renders the current city's cached result at once, or an empty result with timestamp "0" when
     * nothing is cached. It then passes that timestamp to fetchTypes, whose reply comes back
     * through typeResponse. Nothing happens while the fragment is paused.
     */
    private void updateCity() {
        if (!inBackground) {
            labelCity.setText(city.cityName);
            String json = XmlCache.getInstance().getString(city.cityName);
            PostViewModel.Result result;
            if (!TextUtils.isEmpty(json)) {
                result = JSON.parseObject(json, PostViewModel.Result.class);
            } else {
                result = new PostViewModel.Result();
                result.banner = new ArrayList<>();
                result.repair = new ArrayList<>();
                result.timestamp = "0";
            }
            handleResult(result, true);
            postViewModel.fetchTypes(city.cityName, result.timestamp, typeResponse);
        }
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("jpush.message")) {
                showRed();
            }
        }
    };

    /**
     * Sizes each type cell for three columns separated by two gaps. On a 1080-pixel-wide screen
     * where 1 dp is 3 pixels, each cell is (1080 - 6) / 3 = 358 pixels square.
     */
    private LinearLayout.LayoutParams initImageSize() {
        int maxWidth;
        int gap;
        int imageSize;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        maxWidth = dm.widthPixels;
        gap = DensityUtil.dip2px(activity, 1);
        imageSize = (int) ((maxWidth - gap * 2) / 3F);
        return new LinearLayout.LayoutParams(imageSize, imageSize);
    }

    /**
     * Rebuilds the type grid from scratch for each result, so an empty repair list leaves the
     * container empty.
     */
    private void fillTypes(PostViewModel.Result result) {
        List<View> views = new ArrayList<>();
        LinearLayout container = (LinearLayout) findViewById(R.id.container_types);
        container.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout.LayoutParams imageLayoutParams = initImageSize();
        for (PostViewModel.RepairType repairType : result.repair) {
            View view = inflater.inflate(R.layout.item_type, null);
            view.setOnClickListener(onClickListener);
            view.setTag(repairType);
            view.setLayoutParams(imageLayoutParams);
            ImageView imageView = (ImageView) view.findViewById(R.id.icon);
            TextView label = (TextView) view.findViewById(R.id.label_name);
            activity.loadBigImage(imageView, repairType.icon);
            label.setText(repairType.name);
            views.add(view);
        }
        int gap = DensityUtil.dip2px(activity, 1);
        // The 1 dp gap must stay in step with initImageSize, which sizes each cell for three
        // columns and two gaps.
        ViewUtils.addViews(activity, container, views, imageLayoutParams.width, Gravity.LEFT, gap, 0);
    }

    /**
     * A fix is accepted only when it is non-null and not exactly at latitude and longitude zero.
     * The first accepted fix sets the city and stops further updates. updateCity runs either way,
     * so even a rejected fix redraws the current city and fetches its types again.
     */
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (aMapLocation != null && (aMapLocation.getLatitude() != 0 || aMapLocation.getLongitude() != 0)) {
            locatedLocation = LocationViewModel.fromAMapLocation(aMapLocation);
            city.cityName = aMapLocation.getCity();
            stopLocation();
        }
        updateCity();
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    @Override
    public void onLocationChanged(Location location) {

    }

    /**
     * Serves banner pages for one result. The fixed count of 3000 lets the pager keep cycling, and
     * each position maps onto a banner by modulo. With 5 banners, position 7 shows banner 2.
     */
    private class ImagePagerAdapter extends PagerAdapter {
        private PostViewModel.Result result;

        private ImagePagerAdapter(PostViewModel.Result result) {
            this.result = result;
        }

        @Override
        public int getCount() {
            return 3000;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewGroup) container).removeView((View) object);
        }

        @Override
        public Object instantiateItem(View view, int position) {
            // item_goods_image supplies the image view that onClickListener dispatches on through
            // the image id.
            View imageLayout = activity.getLayoutInflater().inflate(R.layout.item_goods_image, (ViewGroup) view, false);
            assert imageLayout != null;
            ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
            PostViewModel.Banner banner = result.banner.get(position % result.banner.size());
            imageView.setOnClickListener(onClickListener);
            imageView.setTag(banner);
            // With an empty repair list, the page shows the bundled banner drawable instead of
            // loading the banner path.
            if (result.repair.isEmpty()) {
                imageView.setImageResource(R.drawable.banner);
            } else {
                // The loaded path is the banner path with every "_small" removed.
                activity.loadLongImage(imageView, banner.path.replaceAll("_small", ""));
            }
            ((ViewGroup) view).addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public void finishUpdate(View container) {
        }
    }

    /**
     * Shows the pager when the result has banners and the static image otherwise. A new adapter
     * and page listener are bound to this result each time, and the pager switches every 1000 ms.
     */
    private void initSlideImages(final PostViewModel.Result result) {
        boolean available = result.banner != null && result.banner.size() > 0;
        imageView.setVisibility(available ? View.GONE : View.VISIBLE);
        imagePager.setVisibility(available ? View.VISIBLE : View.GONE);
        if (available) {
            imagePager.setSlideBorderMode(1);
            imagePager.setOnPageChangeListener(new PageListener(result));
            imagePager.setInterval(1000);
            ImagePagerAdapter imagePagerAdapter = new ImagePagerAdapter(result);
            imagePager.setAdapter(imagePagerAdapter);
            imagePager.setAutoScrollDurationFactor(10.0);
        }
        initDots(result, available);
    }

    class PageListener implements ViewPager.OnPageChangeListener {
        private PostViewModel.Result result;

        public PageListener(PostViewModel.Result result) {
            this.result = result;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            selectPage(result, position);
        }
    }

    /**
     * Builds one dot per banner with an equal-sized spacer between neighbours, so 3 banners give 5
     * children. The dot size follows the screen width: 10 pixels up to 540, 20 from 1080, and 15
     * in between, for example at 720. The first dot starts selected to match the first page.
     */
    private void initDots(PostViewModel.Result result, boolean available) {
        LinearLayout layout = (LinearLayout) findViewById(R.id.Layout_Retailer_Dots);
        layout.removeAllViews();
        if (available) {
            dots = new ImageView[result.banner.size()];
            int width = getActivity().getWindowManager().getDefaultDisplay().getWidth(); // 屏幕宽度（像素）
            int size;
            if (width <= 540) {
                size = 10;
            } else if (width >= 1080) {
                size = 20;
            } else {
                size = 15;
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
            for (int i = 0; i < dots.length; i++) {
                dots[i] = new ImageView(activity);
                dots[i].setLayoutParams(layoutParams);
                dots[i].setBackgroundResource(R.drawable.circle_index);
                if (i == 0) {
                    dots[i].setSelected(true);
                } else {
                    dots[i].setSelected(false);
                }
                layout.addView(dots[i]);
                if (i < dots.length - 1) {
                    View view = new View(activity);
                    view.setLayoutParams(layoutParams);
                    layout.addView(view);
                }
            }
            // Auto-scroll is scheduled 100 ms later only when there are at least two banners;
            // startScroll ignores it if scrolling is already on.
            if (dots.length > 1) {
                imagePager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startScroll();
                    }
                }, 100L);
            }
        }
    }

    private void startScroll() {
        if (imagePager != null && !isScrolling) {
            imagePager.startAutoScroll();
            isScrolling = true;
        }
    }

    private void stopScroll() {
        if (imagePager != null && isScrolling) {
            imagePager.stopAutoScroll();
            isScrolling = false;
        }
    }

    /**
     * Marks the dot for the page modulo the banner count, so with 3 banners page 4 selects dot 1
     * and clears the others.
     */
    private void selectPage(PostViewModel.Result result, int page) {
        for (int i = 0; i < result.banner.size(); i++) {
            if (i == page % result.banner.size()) {
                dots[i].setSelected(true);
            } else {
                dots[i].setSelected(false);
            }
        }
    }
}
