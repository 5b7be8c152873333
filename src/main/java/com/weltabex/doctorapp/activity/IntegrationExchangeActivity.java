/*
 * Runs the points-exchange storefront: a banner carousel, the member's points total and a paged
 * grid of exchangeable goods. initViews binds the views and fires three independent requests:
 * loadBanners, loadPoints and loadGoods for page 1. Pull-to-refresh repeats them, and load-more
 * fetches the next page and appends it. When banners arrive, setupBanner rebuilds the ViewPager
 * and indicator dots and starts a background ticker that posts page numbers through the
 * main-thread handler. The page listener keeps currentPage and the dots in step with manual
 * swipes, and pageNumber is stepped back whenever a page fails or comes back empty.
 */
package com.weltabex.doctorapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bingoogolapple.refreshlayout.BGANormalRefreshViewHolder;
import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weltabex.doctorapp.BaseActivity;
import com.weltabex.doctorapp.R;
import com.weltabex.doctorapp.adapter.GoodsAdapter;
import com.weltabex.doctorapp.entity.Banner;
import com.weltabex.doctorapp.entity.Goods;
import com.weltabex.doctorapp.entity.Integration;
import com.weltabex.doctorapp.util.Commbean;
import com.weltabex.doctorapp.util.AppUtils;
import com.weltabex.doctorapp.util.HttpHelper;
import com.weltabex.doctorapp.util.ToastUtils;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Response;

public class IntegrationExchangeActivity extends BaseActivity implements View.OnClickListener, BGARefreshLayout.BGARefreshLayoutDelegate {

    private List<View> pagerViews;
    private LinearLayout viewPagerContent;
    private ViewPager viewPager;
    private RelativeLayout viewPagerContainer;
    private LinearLayout pointsLayout;
    private ImageView[] pointViews;
    private ImageView pointView;

    private RelativeLayout integrationLayout;
    private RelativeLayout exchangeLayout;
    private RelativeLayout errorLayout;
    private GridView goodsGridView;
    private BGARefreshLayout refreshLayout;
    private TextView integrationNumberText;

    private BannerPagerAdapter pagerAdapter;

    private TextView titleView;
    private LinearLayout titleLeftLayout;

    /**
     * Index of the banner to show next, shared between the ticker thread and the UI thread's page
     * listener, which is why it is atomic.
     */
    private AtomicInteger currentPage = new AtomicInteger(0);
    private boolean autoScroll = true;
    /**
     * The most recently started ticker thread. Older tickers leave their loop once replaced.
     */
    private volatile Thread bannerTicker;
    private List<Banner> banners;
    /**
     * Accumulates every goods item loaded since the last page-1 load; later pages are appended
     * here and the whole list is handed to the adapter.
     */
    private List<Goods> goodsList = new ArrayList<>();
    /**
     * Last page requested; it is incremented before a load-more request and decremented again if
     * that page fails or is empty, so the next attempt asks for the same page.
     */
    private int pageNumber = 1;
    private GoodsAdapter goodsAdapter;
    private ProgressBar progressBar;
    
    /**
     * Created on the main thread while the activity is constructed, so the no-argument Handler
     * delivers messages there. The ticker thread sends the page index as msg.what, and this moves
     * the pager on the UI thread, where view changes must happen.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            viewPager.setCurrentItem(msg.what);
            super.handleMessage(msg);
        }
    };

    private void initViews() {
        viewPagerContainer = (RelativeLayout) this.findViewById(R.id.view_pager_container);
        pointsLayout = (LinearLayout) this.findViewById(R.id.l_points);
        integrationLayout = (RelativeLayout) this.findViewById(R.id.integration_lout);
        exchangeLayout = (RelativeLayout) this.findViewById(R.id.exchange_lout);
        goodsGridView = (GridView) this.findViewById(R.id.goods_gridview);
        refreshLayout = (BGARefreshLayout) findViewById(R.id.rl_scrollview_refresh);
        integrationNumberText = (TextView) this.findViewById(R.id.integration_number);
        errorLayout = (RelativeLayout) this.findViewById(R.id.error_lout);

        titleView = (TextView) this.findViewById(R.id.title_content);
        titleLeftLayout = (LinearLayout) this.findViewById(R.id.title_left_lout);
        progressBar = (ProgressBar) this.findViewById(R.id.loading);

        goodsAdapter = new GoodsAdapter(this);

        refreshLayout.setRefreshViewHolder(new BGANormalRefreshViewHolder(this, true));
        refreshLayout.setDelegate(this);

        integrationLayout.setOnClickListener(this);
        exchangeLayout.setOnClickListener(this);
        errorLayout.setOnClickListener(this);
        titleLeftLayout.setOnClickListener(this);

        titleView.setText(R.string.integration_exchange_title);
        
        // Reset so that the first goods response takes the page-1 replace path.
        pageNumber = 1;
        loadBanners();
        loadPoints();
        loadGoods(pageNumber);
    }

    private void loadGoods(int pageNumber) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", AppUtils.getToken(this));
        // Paging asks for 15 items per request, passed in the request map together with the page
        // number.
        headers.put("page", String.valueOf(pageNumber));
        headers.put("per_page", "15");

        HttpHelper.getInstance(this).get("https://api.service.example/api/v4/gift_skus?", headers, new HttpHelper.ResponseCallback() {
                    @Override
                    public void onFailure(IOException e) {
                        showLoadError();
                        progressBar.setVisibility(View.GONE);
                        AppUtils.handleHttpError(500, currentContext, "");
                    }

                    @Override
                    public void onSuccess(String content, Response response) {
                        if (response.code() == 200 || response.code() == 201) {
                            Type type = new TypeToken<LinkedList<Goods>>() {
                            }.getType();
                            Gson gson = new Gson();
                            List<Goods> goods = gson.fromJson(content, type);

                            // Branches on the pageNumber field rather than the argument. Page 1
                            // replaces the grid and ends the refresh gesture, and any later page
                            // appends and ends load-more.
                            if (IntegrationExchangeActivity.this.pageNumber == 1) {
                                goodsAdapter.setGoods(goods);
                                goodsList.clear();
                                goodsList.addAll(goods);
                                goodsGridView.setAdapter(goodsAdapter);
                                goodsAdapter.notifyDataSetChanged();
                                refreshLayout.endRefreshing();
                            } else {
                                if (goods.size() > 0) {
                                    goodsList.addAll(goods);
                                    goodsAdapter.setGoods(goodsList);
                                    goodsGridView.setAdapter(goodsAdapter);
                                    goodsAdapter.notifyDataSetChanged();
                                } else {
                                    // An empty later page means the end was reached, so a toast is
                                    // shown and the counter steps back. For example, requesting
                                    // page 4 and getting nothing leaves pageNumber at 3.
                                    ToastUtils.showToast(IntegrationExchangeActivity.this, "没有更多数据了...");
                                    IntegrationExchangeActivity.this.pageNumber -= 1;
                                }

                                refreshLayout.endLoadingMore();
                            }
                            // Any successful response brings the grid back if an earlier failure
                            // had swapped in the error panel.
                            refreshLayout.setVisibility(View.VISIBLE);
                            errorLayout.setVisibility(View.GONE);
                        } else {
                            showLoadError();
                            AppUtils.handleHttpError(response.code(), currentContext, content);
                        }
                        progressBar.setVisibility(View.GONE);
                    }
                }, IntegrationExchangeActivity.this);
    }

    private void loadBanners() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", AppUtils.getToken(this));
        headers.put("category", "gift_sku");

        HttpHelper.getInstance(this).get("https://api.service.example/api/v4/banners?", headers, new HttpHelper.ResponseCallback() {
                    // A failed banner request is ignored, leaving any carousel already on screen,
                    // though a pull-to-refresh will already have stopped its scrolling.
                    @Override
                    public void onFailure(IOException e) {

                    }

                    @Override
                    public void onSuccess(String content, Response response) {
                        if (response.code() == 200 || response.code() == 201) {
                            Type type = new TypeToken<LinkedList<Banner>>() {
                            }.getType();
                            Gson gson = new Gson();
                            banners = gson.fromJson(content, type);
                            // Each success rebuilds the carousel, replacing the old pager, dots
                            // and ticker.
                            setupBanner();
                        }
                    }
                }, IntegrationExchangeActivity.this);
    }

    private void loadPoints() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", AppUtils.getToken(this));

        HttpHelper.getInstance(this).get("https://api.service.example/api/v4/member_points/summary?", headers, new HttpHelper.ResponseCallback() {
                    @Override
                    public void onFailure(IOException e) {

                    }

                    @Override
                    public void onSuccess(String content, Response response) {
                        if (response.code() == 200 || response.code() == 201) {
                            Gson gson = new Gson();
                            Integration user = gson.fromJson(content, Integration.class);
                            integrationNumberText.setText(user.getTotal());
                            // Also stores the total in the static Commbean.MyIntegration field.
                            Commbean.MyIntegration = user.getTotal();
                        }
                    }
                }, IntegrationExchangeActivity.this);
    }

    /**
     * Ends whichever gesture the failed request belonged to, judged by pageNumber, and undoes a
     * load-more increment so that page is retried next time. The error panel replaces the grid
     * only while the grid shows no cells; goods already on screen stay visible.
     */
    private void showLoadError() {
        if (pageNumber == 1) {
            refreshLayout.endRefreshing();
        } else {
            refreshLayout.endLoadingMore();
            pageNumber -= 1;
        }

        if (goodsGridView.getChildCount() == 0) {
            refreshLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
        }
    }

    private void setupBanner() {
        viewPagerContent = (LinearLayout) this.findViewById(R.id.view_pager_content);
        // Clears the previous pager and dots so that repeated banner loads do not stack carousels.
        viewPagerContent.removeAllViews();
        pointsLayout.removeAllViews();

        // A new ViewPager is built each time and added to the container instead of being found in
        // the layout, so the handler's viewPager reference points at the current one.
        viewPager = new ViewPager(this);
        DisplayMetrics display = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(display);
        viewPagerContent.addView(viewPager);

        createBannerViews();
        createIndicators();

        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new PageChangeListener());
        // Each call starts a new ticker thread, which runs until autoScroll is cleared or a newer
        // ticker replaces it.
        autoScroll = true;

        // Advances the banner every few seconds until autoScroll is cleared
        bannerTicker = new Thread() {
            @Override
            public void run() {
                // Sends the current index first, so the carousel jumps to currentPage at once,
                // then advances and sleeps. The identity check makes a superseded ticker exit
                // after its sleep even if autoScroll has been set true again.
                while (autoScroll && bannerTicker == this) {
                    handler.sendEmptyMessage(currentPage.get());
                    autoScrollTick();
                }
            }
        };
        bannerTicker.start();
    }

    private void autoScrollTick() {
        // Advances with wrap-around. With 3 banners, 2 becomes 3, which exceeds the last index 2,
        // so 3 is brought back down to 0.
        currentPage.incrementAndGet();
        if (currentPage.get() > pagerViews.size() - 1) {
            currentPage.getAndAdd(-pagerViews.size());
        }

        // The 3000 ms sleep sets the interval between page changes; an interrupt just ends the
        // wait early and the loop goes on.
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
        }
    }

    private void createBannerViews() {
        pagerViews = new ArrayList<View>();

        for (int i = 0; i < banners.size(); i++) {
            ImageView view = new ImageView(this);
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);

            String bannerUrl = banners.get(i).getPicture_750_url();
            // Loads the banner's getPicture_750_url image behind a placeholder while neither
            // reading nor writing Picasso's disk cache, so each rebuild fetches the image again.
            Picasso.with(this)
                    .load(bannerUrl)
                    .placeholder(R.mipmap.list_background)
                    .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                    .into(view);
            pagerViews.add(view);
        }

        // The adapter holds this same list, so indices in pagerViews match the banner indices used
        // by click handling.
        pagerAdapter = new BannerPagerAdapter(pagerViews);
    }

    private void createIndicators() {
        pointViews = new ImageView[pagerViews.size()];

        for (int i = 0; i < pagerViews.size(); i++) {
            pointView = new ImageView(this);
            // Dots are 15 by 15 pixels with a 15 pixel left gap, and the first starts highlighted
            // to match page 0.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(15, 15);
            params.leftMargin = 15;
            pointView.setLayoutParams(params);

            pointViews[i] = pointView;

            if (i == 0) {
                pointViews[i].setBackgroundResource(R.drawable.point_enable);
            } else {
                pointViews[i].setBackgroundResource(R.drawable.point_normal);
            }

            pointsLayout.addView(pointViews[i]);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_integration_exchange);

        initViews();
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.title_left_lout:
                IntegrationExchangeActivity.this.finish();
                break;
            case R.id.integration_lout:
                intent.setClass(IntegrationExchangeActivity.this, IntegrationDetailActivity.class);
                startActivity(intent);
                break;
            case R.id.exchange_lout:
                intent.setClass(IntegrationExchangeActivity.this, ExchangeGoodsActivity.class);
                startActivity(intent);
                break;
            case R.id.error_lout:
                // Retrying resets paging and reruns all three loads like a pull-to-refresh. The
                // current ticker keeps running until new banners replace it.
                errorLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                pageNumber = 1;
                loadBanners();
                loadPoints();
                loadGoods(pageNumber);
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Clearing the flag lets the ticker thread leave its loop after its current sleep, at most
        // about 3 seconds later.
        autoScroll = false;
        super.onDestroy();
    }

    private final class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int position) {
            // Records the page the user landed on so the ticker continues from there, then
            // highlights its dot and resets every other one.
            currentPage.getAndSet(position);

            for (int i = 0; i < pointViews.length; i++) {
                pointViews[position].setBackgroundResource(R.drawable.point_enable);
                if (position != i) {
                    pointViews[i].setBackgroundResource(R.drawable.point_normal);
                }
            }
        }
    }

    private final class BannerPagerAdapter extends PagerAdapter {
        private List<View> views = null;

        public BannerPagerAdapter(List<View> views) {
            this.views = views;
        }

        /**
         * Detaches the page's view when the pager discards it; instantiateItem adds it back when
         * the page is needed again.
         */
        @Override
        public void destroyItem(View arg0, int arg1, Object arg2) {
            ((ViewPager) arg0).removeView(views.get(arg1));
        }

        @Override
        public int getCount() {
            return views.size();
        }

        // This method will be invoked when a page is requested to create
        @Override
        public Object instantiateItem(View arg0, final int position) {
            // The click listener is reattached each time the page is instantiated, and it reads
            // banners by position, so that list must stay aligned with pagerViews.
            views.get(position).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // Banners owned by a "GiftSku" open that gift's detail page via owner_id.
                    // Other banners open their url in CaseSummaryWebActivity. A banner with an empty url
                    // does nothing.
                    if ("GiftSku".equals(banners.get(position).getOwner_type())) {
                        intent.putExtra("goods_id", banners.get(position).getOwner_id());
                        intent.setClass(IntegrationExchangeActivity.this, GoodsDetailActivity.class);
                        startActivity(intent);
                    } else if (!banners.get(position).getUrl().isEmpty()) {
                        intent.putExtra("url", banners.get(position).getUrl());
                        intent.setClass(IntegrationExchangeActivity.this, CaseSummaryWebActivity.class);
                        startActivity(intent);
                    }
                }
            });

            ((ViewPager) arg0).addView(views.get(position), 0);

            return views.get(position);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the view itself as the page key, so an identity comparison
            // is enough.
            return arg0 == arg1;
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Page end and start events go to MobclickAgent under the class name, pairing onPause with
        // onResume.
        MobclickAgent.onPageEnd(getClass().getName());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The points total is refetched each time the screen resumes, including after returning
        // from the detail or exchange pages.
        loadPoints();
        MobclickAgent.onPageStart(getClass().getName());
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // Advances before requesting; the failure and empty-page paths of loadGoods step it back.
        pageNumber += 1;
        loadGoods(pageNumber);
        return true;
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        // Stops the current ticker, which restarts only if the banner reload succeeds, because
        // only setupBanner sets autoScroll back to true.
        autoScroll = false;
        pageNumber = 1;
        loadBanners();
        loadPoints();
        loadGoods(pageNumber);
    }
}
