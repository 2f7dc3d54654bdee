/*
 * Runs the ZjtxSignInDialog activity under Robolectric in four cases: with no config, with the
 * banner's ad position saved, destroyed before its ads answer, and with a config in either intent
 * extra. Ad answers are posted to the main looper. Tests idle it after setup to see the banner, or
 * after destroy to check that late answers are dropped. The last test shows and hides the loading
 * dialog of BaseActivity.
 */
package com.xm.ark.support.functions.zjtxSignInDialog;

import static com.xm.ark.adcore.ad.loader.cache.TestAds.savePosition;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.xm.ark.base.BaseActivity;
import com.xm.ark.support.R;
import com.xm.ark.support.functions.zjtxSignInDialog.data.ZjtxSignInDialogBean;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ZjtxSignInDialogTest {

    @Test
    public void withoutConfigToastsFinishesAndIgnoresBack() {
        // No intent extras are given here, so the dialog has no config.
        ActivityController<ZjtxSignInDialog> controller = Robolectric.buildActivity(ZjtxSignInDialog.class).setup();
        ZjtxSignInDialog activity = controller.get();

        assertNotNull(ShadowToast.getLatestToast());
        assertTrue(activity.isFinishing());
        // onKeyDown returns true for back, so the key is consumed and not passed on.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        controller.destroy();
    }

    @Test
    public void bannerLoadsIntoContainerAndBackgroundAnimates() {
        // the ad scenes are hidden strings, so the banner's position is ""
        savePosition("", "standin", 4);
        ActivityController<ZjtxSignInDialog> controller = Robolectric.buildActivity(ZjtxSignInDialog.class).setup();
        // Runs the posted ad answers, so the banner is added before the views are read.
        ShadowLooper.idleMainLooper();
        ZjtxSignInDialog activity = controller.get();

        ViewGroup container = activity.findViewById(R.id.xmSceneAdContainer);
        // Exactly one child, the banner text view, because the source empties the container before
        // adding to it.
        assertEquals(1, container.getChildCount());
        View background = activity.findViewById(R.id.sceneAdSd_ad_bg);
        assertEquals(View.VISIBLE, background.getVisibility());
        // getAnimation is non-null only once an animation has been set on the view.
        assertNotNull(background.getAnimation());
        controller.destroy();
    }

    @Test
    public void destroyedDialogHearsNoMoreOfItsCloseAd() throws Exception {
        savePosition("", "standin", 4);
        // without a config the dialog finishes in onCreate, before its ads answer on the main looper
        ActivityController<ZjtxSignInDialog> controller = Robolectric.buildActivity(ZjtxSignInDialog.class).create();
        // Destroyed before the looper is idled, so the ad answers are still queued when the
        // activity goes.
        controller.destroy();
        // Delivers the queued answers to the destroyed dialog.
        ShadowLooper.idleMainLooper();

        // closeAdLoaded is private, so it is read by reflection; false means the late answer did
        // not set it.
        Field closeAdLoaded = ZjtxSignInDialog.class.getDeclaredField("closeAdLoaded");
        closeAdLoaded.setAccessible(true);
        assertFalse(closeAdLoaded.getBoolean(controller.get()));
    }

    @Test
    public void configIsReadFromEitherExtraAndStartStopsAtHiddenColour() {
        ZjtxSignInDialogBean bean = new ZjtxSignInDialogBean();
        bean.reward = 88;
        bean.signDay = 3;
        // The same bean goes in once as a JSON string and once as a Serializable, to check that
        // both extras are read.
        Intent json = new Intent().putExtra(ZjtxSignInDialog.CONFIG_STRING, JSON.toJSONString(bean));
        Intent serializable = new Intent().putExtra(ZjtxSignInDialog.CONFIG_JSON_OBJECT, bean);
        for (Intent intent : new Intent[]{json, serializable}) {
            ActivityController<ZjtxSignInDialog> controller = Robolectric.buildActivity(ZjtxSignInDialog.class, intent);
            // Color.parseColor of a hidden (empty) colour
            assertThrows(StringIndexOutOfBoundsException.class, controller::setup);
            // setup threw, so no destroy ran; this removes the dialog from the process-wide
            // default EventBus in case it registered before the throw.
            EventBus.getDefault().unregister(controller.get());
        }
    }

    @Test
    public void loadingDialogShowsAndHides() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        activity.showDialog();
        // ShadowDialog.getLatestDialog gives the last dialog shown, so both checks read the same
        // dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        activity.hideDialog();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
