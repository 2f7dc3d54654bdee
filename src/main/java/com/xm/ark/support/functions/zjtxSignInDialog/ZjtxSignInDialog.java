/*
 * An activity styled as a dialog that shows a sign-in reward. It reads a ZjtxSignInDialogBean from
 * the launching intent, fills in the reward ticker, the unit, the six day points and the gift
 * image, and runs three ad workers: a rewarded ad that doubles the reward, a banner and a close
 * ad. onCreate runs readIntentData first because bindRewardViews, loadDoubleAd and createAdRequest
 * all read bean or adPath. The close button stays blocked until a one-second countdown from 4
 * reaches zero. Results from ZjtxSignInDialogController come back as EventBus events, and those
 * events either update the ticker or decide whether to show the close ad before finishing.
 */
package com.xm.ark.support.functions.zjtxSignInDialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.xm.ark.adcore.ad.listener.SimpleAdListener;
import com.xm.ark.adcore.core.AdWorker;
import com.xm.ark.adcore.core.AdWorkerParams;
import com.xm.ark.adcore.utils.common.RewardUnitHelper;
import com.xm.ark.base.BaseActivity;
import com.xm.ark.base.common.ad.SceneAdPath;
import com.xm.ark.base.common.ad.SceneAdRequest;
import com.xm.ark.base.utils.toast.ToastUtils;
import com.xm.ark.statistics.StatisticsManager;
import com.xm.ark.support.R;
import com.xm.ark.support.functions.qzxSignInDialog.controller.QzxSignInDialogController;
import com.xm.ark.support.functions.zjtxSignInDialog.controller.ZjtxSignInDialogController;
import com.xm.ark.support.functions.zjtxSignInDialog.data.ZjtxSignInDialogBean;
import com.xm.ark.support.functions.zjtxSignInDialog.event.ZjtxSignInDataEvent;
import com.xm.ark.support.functions.zjtxSignInDialog.event.ZjtxSignInShowAdEvent;
import com.xm.ark.support.views.ticker.TickerView;
import com.xmiles.step_xmiles.StringLookup;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class ZjtxSignInDialog extends BaseActivity implements View.OnClickListener {

    private TickerView tickerView;
    private TextView doubleButton;
    private Button moreButton;
    private ImageView headImage;
    private View animImage;
    private LinearLayout adLayout;
    /**
     * Set true only in the double ad's onAdLoaded, and onClick checks it before trying to show
     * that ad.
     */
    private boolean doubleAdLoaded;
    /**
     * Decides what a tap on the close button does: ask the controller whether to show the close
     * ad, or finish straight away.
     */
    private boolean closeAdLoaded;
    private RelativeLayout contentLayout;
    /**
     * Set only by readIntentData. It stays null when the intent carries neither config extra, and
     * bindRewardViews then finishes the activity.
     */
    private ZjtxSignInDialogBean bean;

    private static final String emptyKey = StringLookup.decode("");
    public static final String CONFIG = StringLookup.decode("");
    public static final String TYPE = StringLookup.decode("");
    /**
     * Intent extra keys: readIntentData reads CONFIG_STRING as JSON text first and falls back to
     * CONFIG_JSON_OBJECT as a Serializable bean.
     */
    public static final String CONFIG_JSON_OBJECT = StringLookup.decode("");
    public static final String CONFIG_STRING = StringLookup.decode("");

    /**
     * Scene ids for the three ad workers, each passed through createAdRequest so the request also
     * carries adPath.
     */
    private static final String doubleAdScene = StringLookup.decode("");
    private static final String bannerAdScene = StringLookup.decode("");
    private static final String closeAdScene = StringLookup.decode("");

    /**
     * Each worker is created at most once per activity instance and destroyed in onDestroy.
     */
    private AdWorker doubleAdWorker;
    private AdWorker bannerAdWorker;
    private AdWorker closeAdWorker;
    /**
     * Taken from the intent or replaced by an empty SceneAdPath, then attached to every ad
     * request.
     */
    private SceneAdPath adPath;
    private Context mContext;
    /**
     * Index 0 is a placeholder so that pointIds[i] matches day i. Entries 1 to 6 are TextViews
     * filled by the loop in bindRewardViews, while sign_point7 is handled separately as the gift
     * ImageView.
     */
    private int[] pointIds = {0, R.id.sign_point1, R.id.sign_point2, R.id.sign_point3, R.id.sign_point4, R.id.sign_point5, R.id.sign_point6, R.id.sign_point7,};

    /**
     * 0 hides the button and any other value shows it. The double ad's listener passes 1 on load
     * and 0 after the reward finishes, so the button is visible only while a loaded rewarded ad is
     * still unused.
     */
    private void updateDoubleButton(int isAdLoad) {
        if (isAdLoad == 0) {
            doubleButton.setVisibility(View.GONE);
        } else {
            doubleButton.setVisibility(View.VISIBLE);
        }
        doubleButton.setText(StringLookup.decode(""));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sceneadsdk_zjtx_sign_in_dialog);
        // Both flags start false and are set only by the ad listeners.
        doubleAdLoaded = false;
        closeAdLoaded = false;
        mContext = this;

        contentLayout = findViewById(R.id.sceneadsdk_generalWinningDialogContent);
        tickerView = findViewById(R.id.sceneAdSdk_ticker_view);
        Typeface fontNum = Typeface.createFromAsset(getAssets(), StringLookup.decode(""));
        tickerView.setTypeface(fontNum);

        headImage = findViewById(R.id.sceneadsdk_headImage);
        doubleButton = findViewById(R.id.sceneAdSd_double_btn);
        doubleButton.setOnClickListener(this);
        moreButton = findViewById(R.id.sceneAdSd_more_btn);
        moreButton.setOnClickListener(this);
        adLayout = findViewById(R.id.sceneAdSdk_ad_linner_layout);

        animImage = findViewById(R.id.sceneadsdk_winning_dialog_anim_img);

        // Registers before any ad load or controller request so that the answers reach handleEvent
        // and showCloseAdEvent; onDestroy unregisters it.
        EventBus.getDefault().register(this);

        readIntentData();
        // If bean is null this calls finish, but onCreate keeps going. loadDoubleAd checks bean
        // itself, while the banner, the close ad and the countdown still start.
        bindRewardViews();

        loadDoubleAd();
        loadBannerAd();
        loadCloseAd();

        startCountdown();
        reportQzxEvent(StringLookup.decode(""));
    }

    /**
     * adPath must already be set by readIntentData, otherwise the request gets the field's null
     * default.
     */
    private SceneAdRequest createAdRequest(String adId) {
        final SceneAdRequest adRequest = new SceneAdRequest(adId);
        adRequest.setAdPath(adPath);
        return adRequest;
    }

    private void startTranslateAnimation() {
        // Keeps X fixed and moves the view vertically from one parent height above to one parent
        // height below. With a parent 800 px high, the offset runs from -800 to +800 over 1200 ms,
        // and fillAfter leaves the view at the end position.
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 1.0f);
        animation.setDuration(1200);
        animation.setFillAfter(true);
        animImage.startAnimation(animation);
    }

    /**
     * If both extras are present, the JSON string wins. If neither is present, a toast is shown
     * and bean stays null.
     */
    private void readIntentData() {
        Intent intent = getIntent();
        if (intent.getStringExtra(CONFIG_STRING) != null) {
            bean = JSON.parseObject(intent.getStringExtra(CONFIG_STRING), ZjtxSignInDialogBean.class);
        } else if (intent.getSerializableExtra(CONFIG_JSON_OBJECT) != null) {
            bean = (ZjtxSignInDialogBean) intent.getSerializableExtra(CONFIG_JSON_OBJECT);
        } else {
            ToastUtils.makeText(this, StringLookup.decode(""), Toast.LENGTH_LONG).show();
        }

        // A missing path extra is replaced by an empty SceneAdPath, so createAdRequest never
        // attaches null.
        adPath = intent.getParcelableExtra(StringLookup.decode(""));
        if (adPath == null) {
            adPath = new SceneAdPath();
        }
    }

    private void bindRewardViews() {
        if (bean == null) {
            finish();
            return;
        }
        String reward = String.valueOf(bean.getReward());
        // The first call sets, with animation off, a formatted 0 whose pattern includes the
        // reward's digit count. The second call sets the real reward so the ticker animates from
        // that starting text. For a reward of 150 the count passed is 3.
        tickerView.setText(String.format(StringLookup.decode("") + reward.length() + StringLookup.decode(""), 0), false);
        tickerView.setText(reward);
        TextView tvRewardUnit = findViewById(R.id.general_winning_unit1);
        // A unit from the bean takes precedence, and RewardUnitHelper supplies the default text
        // otherwise.
        if (bean.getRewardUnit() != null) {
            tvRewardUnit.setText(bean.getRewardUnit());
        } else {
            RewardUnitHelper.setDefaultUnit(tvRewardUnit);
        }

        // showDouble both selects the success header here and gates loading the double ad in
        // loadDoubleAd.
        if (bean.showDouble()) {
            headImage.setImageResource(R.mipmap.sceneadsdk_zjtx_signin_title_sign_success);
        } else {
            headImage.setImageResource(R.mipmap.sceneadsdk_zjtx_signin_title_sign);
        }

        // On day 7 the coloured progress text and the ticker row are hidden and the two day-7
        // texts are shown instead.
        if (bean.getSignDay() != 7) {
            TextView sceneAdSdkSignInTxt = findViewById(R.id.sceneadsdk_signInTxt);
            ForegroundColorSpan orangeSpan = new ForegroundColorSpan(Color.parseColor(StringLookup.decode("")));
            ForegroundColorSpan grayRedSpan = new ForegroundColorSpan(Color.parseColor(StringLookup.decode("")));
            SpannableString stringSpan = new SpannableString(String.format(StringLookup.decode(""), bean.getSignDay(), 7, bean.getRmb() == null ? StringLookup.decode("") : bean.getRmb()));
            // The span offsets are fixed positions in the formatted text: characters 2 and 8 each
            // get a colour. When rmb is present, a third colour covers characters 10 to 10 plus
            // its length, so rmb "1.5" spans 10 to 13.
            stringSpan.setSpan(orangeSpan, 2, 3, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            stringSpan.setSpan(grayRedSpan, 8, 9, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            if (bean.getRmb() != null) {
                stringSpan.setSpan(new ForegroundColorSpan(Color.parseColor(StringLookup.decode(""))),
                        10, 10 + bean.getRmb().length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }

            sceneAdSdkSignInTxt.setText(stringSpan);
        } else {
            findViewById(R.id.sceneadsdk_signInTxt).setVisibility(View.GONE);
            findViewById(R.id.sceneadsdk_signIn7Txt).setVisibility(View.VISIBLE);
            findViewById(R.id.sceneadsdk_signIn7subTxt).setVisibility(View.VISIBLE);
            findViewById(R.id.sceneAdSdk_ticker_linner_layout).setVisibility(View.GONE);
        }

        // Lights each of days 1 to 6 whose number is at most signDay. With signDay 3, points 1 to
        // 3 are lit and points 4 to 6 stay dim. Day 7 is drawn as the gift below.
        for (int i = 1; i <= 6; i++) {
            TextView dayView = findViewById(pointIds[i]);
            dayView.setText(String.valueOf(i));

            if (bean.getSignDay() >= i) {
                dayView.setBackgroundResource(R.mipmap.sceneadsdk_zjtx_signin_point_light);
                dayView.setTextColor(Color.parseColor(StringLookup.decode("")));
            } else {
                dayView.setTextColor(Color.parseColor(StringLookup.decode("")));
                dayView.setBackgroundResource(R.mipmap.sceneadsdk_zjtx_signin_point);
            }
        }

        // A red pack URL takes precedence and is applied asynchronously when the image loader
        // calls back. Without one, day 7 shows the open gift and earlier days show the closed
        // gift.
        final ImageView giftView = findViewById(R.id.sign_point7);
        if (bean.getRedPackUrl() != null) {
            ImageLoader.getInstance().loadImage(bean.getRedPackUrl(), new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (giftView != null) {
                        giftView.setImageBitmap(loadedImage);
                    }
                }
            });
        } else {
            if (bean.getSignDay() == 7) {
                giftView.setBackgroundResource(R.mipmap.sceneadsdk_zjtx_signin_gift_open);
            } else {
                giftView.setBackgroundResource(R.mipmap.sceneadsdk_zjtx_signin_gift);
            }
        }

        startTranslateAnimation();
        // The window-show statistic is sent only when the bean names a window.
        if (!TextUtils.isEmpty(bean.getWindowName())) {
            StatisticsManager.getInstance(getApplicationContext()).trackWindowShow(bean.getWindowName());
        }
    }

    /**
     * Builds the banner once and renders it into xmSceneAdContainer. It is shown as soon as it
     * loads, together with the background animation. Close, load failure and show failure all hide
     * adLayout through setBannerVisible(0).
     */
    private void loadBannerAd() {
        if (bannerAdWorker == null) {
            AdWorkerParams adWorkerParams = new AdWorkerParams();
            ViewGroup container = findViewById(R.id.xmSceneAdContainer);
            adWorkerParams.setBannerContainer(container);

            bannerAdWorker = new AdWorker(this, createAdRequest(bannerAdScene), adWorkerParams, new SimpleAdListener() {
                @Override
                public void onAdLoaded() {
                    if (bannerAdWorker != null) {
                        bannerAdWorker.show(ZjtxSignInDialog.this);
                        openFlowAdAnimation();
                        StringLookup.decode("");
                        StringLookup.decode("");
                    }
                }

                @Override
                public void onAdClosed() {
                    setBannerVisible(0);
                    StringLookup.decode("");
                    StringLookup.decode("");
                }

                @Override
                public void onAdFailed(String errorMsg) {
                    StringLookup.decode("");
                    StringLookup.decode("");
                    setBannerVisible(0);
                }

                @Override
                public void onVideoFinish() {
                }

                @Override
                public void onAdShowFailed() {
                    StringLookup.decode("");
                    StringLookup.decode("");
                    setBannerVisible(0);
                }

                @Override
                public void onAdShowed() {
                    StringLookup.decode("");
                    StringLookup.decode("");
                }

                @Override
                public void onAdClicked() {
                    // Banner clicks are the only ad clicks sent to trackEvent.
                    trackEvent(StringLookup.decode(""));
                    StringLookup.decode("");
                    StringLookup.decode("");
                }

                @Override
                public void onStimulateSuccess() {

                }
            });

            bannerAdWorker.load();
        }
    }

    /**
     * Preloads the close ad without a guard, so it is built once per onCreate. Loading only sets
     * closeAdLoaded; showing waits for the controller's answer in showCloseAdEvent. Closing the ad
     * finishes the activity, which is how the dialog exits after a close ad.
     */
    private void loadCloseAd() {
        closeAdWorker = new AdWorker(this, createAdRequest(closeAdScene), null, new SimpleAdListener() {

            @Override
            public void onAdLoaded() {
                closeAdLoaded = true;
            }

            @Override
            public void onAdFailed(String errorMsg) {
                StringLookup.decode("");
                StringLookup.decode("");
            }

            @Override
            public void onAdClosed() {
                StringLookup.decode("");
                StringLookup.decode("");
                finish();
            }

            @Override
            public void onVideoFinish() {
            }

            @Override
            public void onAdShowFailed() {
                StringLookup.decode("");
                StringLookup.decode("");
            }

            @Override
            public void onAdShowed() {
                StringLookup.decode("");
                StringLookup.decode("");
            }

            @Override
            public void onAdClicked() {
                StringLookup.decode("");
                StringLookup.decode("");
            }

            @Override
            public void onStimulateSuccess() {

            }
        });

        closeAdWorker.load();

    }

    private void loadDoubleAd() {
        // Loads only when a bean exists, it allows doubling and no worker has been built yet.
        // Without it, doubleAdLoaded stays false and the double button shows the no-ad toast.
        if (bean != null && bean.showDouble() && doubleAdWorker == null) {
            doubleAdWorker = new AdWorker(this, createAdRequest(doubleAdScene), null, new SimpleAdListener() {

                @Override
                public void onAdLoaded() {
                    doubleAdLoaded = true;
                    updateDoubleButton(1);
                    StringLookup.decode("");
                    StringLookup.decode("");
                }

                @Override
                public void onAdFailed(String errorMsg) {
                    StringLookup.decode("");
                    StringLookup.decode("");
                }

                @Override
                public void onVideoFinish() {
                }

                @Override
                public void onAdShowFailed() {
                    StringLookup.decode("");
                    StringLookup.decode("");
                }

                @Override
                public void onAdShowed() {
                    StringLookup.decode("");
                    StringLookup.decode("");
                }

                @Override
                public void onAdClicked() {
                    StringLookup.decode("");
                    StringLookup.decode("");
                }

                // Hides the button so the reward cannot be claimed twice, shows the base dialog
                // and asks the controller to post the double. The result arrives as a
                // ZjtxSignInDataEvent, and handleEvent then hides the dialog.
                @Override
                public void onRewardFinish() {
                    StringLookup.decode("");
                    StringLookup.decode("");
                    updateDoubleButton(0);
                    showDialog();
                    ZjtxSignInDialogController.getIns(mContext).postDouble();
                }
            });

            doubleAdWorker.load();

        }
    }

    /**
     * The first tick runs at delay 0 and decrements at once, so the button reads 3, 2, 1 and
     * reaches 0 after about three seconds. At that point onClick starts accepting the close tap
     * and the timer is cancelled.
     */
    private int countdownSeconds = 4;
    private Timer countdownTimer;

    private Handler handler;

    private void startCountdown() {
        countdownTimer = new Timer();
        // Created on the main thread in onCreate, so the posted Runnables touch moreButton on the
        // UI thread while the decrement runs on the Timer thread.
        handler = new Handler();
        TimerTask countdownTimerTask = new TimerTask() {
            @Override
            public void run() {
                countdownSeconds--;
                handler.post(new Runnable() {
                    public void run() {
                        if (countdownSeconds <= 0) {
                            moreButton.setText(StringLookup.decode(""));
                            countdownTimer.cancel();
                        } else {
                            moreButton.setText(countdownSeconds + StringLookup.decode(""));
                        }
                    }
                });
            }
        };
        //任务，延时，间隔周期
        countdownTimer.schedule(countdownTimerTask, 0, 1000);
    }

    /**
     * Builds an extras object with one fixed pair, adds a second pair only for one particular
     * action and sends both to the Qzx controller. Any exception, including JSONException, is
     * swallowed, so a reporting failure never interrupts the dialog.
     */
    private void reportQzxEvent(String action) {
        try {
            JSONObject extras = new JSONObject();
            extras.put(StringLookup.decode(""), StringLookup.decode(""));
            if (action.equals(StringLookup.decode(""))) {
                extras.put(StringLookup.decode(""), StringLookup.decode(""));
            }
            QzxSignInDialogController.getIns(mContext).requestQzxStatistics(action, extras);
        } catch (Exception e) {

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroys the three workers and cancels the timer, so no further ticks post to the
        // finished activity. The EventBus unregistration pairs with the registration in onCreate.
        if (doubleAdWorker != null) {
            doubleAdWorker.destroy();
        }
        if (bannerAdWorker != null) {
            bannerAdWorker.destroy();
        }
        if (closeAdWorker != null) {
            closeAdWorker.destroy();
        }
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        // Taps before the countdown ends do nothing. Afterwards, the close ad path asks the
        // controller with argument 3 and waits for showCloseAdEvent, while the other path finishes
        // straight away; both paths report the close.
        if (v.getId() == R.id.sceneAdSd_more_btn) {
            // 倒计时结束后才可关闭；关闭广告已加载时先请求是否展示
            if (countdownSeconds <= 0) {
                if (closeAdLoaded) {
                    ZjtxSignInDialogController.getIns(this).hasShowCloseAd(3);
                } else {
                    finish();
                }
                reportQzxEvent(StringLookup.decode(""));
                trackEvent(StringLookup.decode(""));
            }
        } else if (v.getId() == R.id.sceneAdSd_double_btn) {
            trackEvent(StringLookup.decode(""));
            StatisticsManager.getInstance(this)
                    .doClickStatistics(bean.getFromTitle(), StringLookup.decode(""), "");
            // Both the loaded flag and a built worker are required; otherwise the shared no-ad
            // toast is shown.
            if (doubleAdLoaded) {
                if (doubleAdWorker != null) {
                    doubleAdWorker.show(this);
                } else {
                    ToastUtils.showSingleToast(this, getString(R.string.sceneadsdk_winning_dialog_no_ad_tip));
                }
            } else {
                ToastUtils.showSingleToast(this, getString(R.string.sceneadsdk_winning_dialog_no_ad_tip));
            }
        }
        // Runs for every click, including close taps ignored during the countdown.
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * Runs on the main thread. DOUBLED shows twice the reward, so 150 becomes 300, but bean itself
     * is unchanged, so trackEvent still reports 150. FAILED only hides the dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleEvent(ZjtxSignInDataEvent event) {

        if (event == null) {
            return;
        }
        switch (event.getWhat()) {
            case ZjtxSignInDataEvent.DOUBLED:
                hideDialog();
                tickerView.setText(String.valueOf(bean.getReward() * 2));
                moreButton.setText(StringLookup.decode(""));
                break;
            case ZjtxSignInDataEvent.FAILED:
                hideDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the main thread. When the controller answers with isShow 1 and a close ad worker
     * exists, the ad is shown and the content is made invisible, and finishing then waits for the
     * ad's onAdClosed. Any other answer, and FAILED, finish immediately.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showCloseAdEvent(ZjtxSignInShowAdEvent event) {

        if (event == null) {
            return;
        }
        switch (event.getWhat()) {
            case ZjtxSignInShowAdEvent.ANSWERED:
                if (event.getData().getIsShow() == 1 && closeAdWorker != null) {
                    closeAdWorker.show(this);
                    contentLayout.setVisibility(View.INVISIBLE);
                } else {
                    finish();
                }
                break;
            case ZjtxSignInShowAdEvent.FAILED:
                finish();
                break;
            default:
                break;
        }
    }


    /**
     * Sends one statistics event with the action plus the reward, coin source and source title
     * read from bean.
     */
    private void trackEvent(String act) {
        HashMap<String, String> maps = new HashMap<>();
        maps.put(StringLookup.decode(""), act);
        maps.put(StringLookup.decode(""), String.valueOf(bean.getReward()));
        maps.put(StringLookup.decode(""), bean.getCoinFrom());
        maps.put(StringLookup.decode(""), bean.getFromTitle());
        StatisticsManager.getInstance(this).uploadEvent(StringLookup.decode(""), maps);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming back means the dialog can be left only through the close button path or the
        // close ad's close.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reveals the background behind the banner and plays its animation, and is called once the
     * banner has loaded.
     */
    public void openFlowAdAnimation() {
        View adAnimationLayout = findViewById(R.id.sceneAdSd_ad_bg);
        adAnimationLayout.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.sceneadsdk_ad_bg_anim);
        adAnimationLayout.startAnimation(animation);
    }

    /**
     * 控制广告区域的显示
     *
     * @param visible 0，不显示，1显示
     */
    private void setBannerVisible(final int visible) {
        // Uses runOnUiThread so the visibility change happens on the main thread whichever thread
        // the ad listener calls from.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adLayout.setVisibility(visible == 0 ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * 关闭时不使用转场动画
     */
    @Override
    public void finish() {
        super.finish();
        // Every exit path, including the close ad's onAdClosed and the FAILED events, goes through
        // this override, so none of them play a transition.
        overridePendingTransition(0, 0);
    }
}
