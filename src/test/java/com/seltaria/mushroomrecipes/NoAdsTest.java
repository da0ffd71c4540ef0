/*
 * Robolectric tests of removing ads: buying through the drawer's dialog, a Play billing broadcast
 * that confirms it, a rewarded video that switches ads off for one day, and the banners on the
 * recipe and calorie screens. Paid state is read from the "premium" preferences and the reward
 * time from the "reward" preferences, both under the key "numbers". start() builds a visible
 * HomeActivity and drains the looper; choose() picks an option in the dialog; playReports() sends
 * the purchases broadcast that the billing library hands to the app.
 */
package com.seltaria.mushroomrecipes;

import static com.seltaria.mushroomrecipes.Screens.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.reward.RewardItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NoAdsTest {

    /** Drops the empty shopping list the home screen made on start. */
    @After
    public void dropShoppingList() {
        // The path is relative, matching the one the other test classes use.
        new File("data/data/com.seltaria.mushroomrecipes/shoplist.json").delete();
    }

    private static HomeActivity start() {
        // visible() lays out the drawer, so choose() can find its row holder.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /** Opens the no-ads dialog from the drawer, picks the purchase (radioChoosed) or the video (radioAll), OK. */
    private static void choose(Activity home, int choice) {
        RecyclerView list = home.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view);
        // Drawer row 2 opens the no-ads dialog, picked up as the latest dialog.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(choice).performClick();
        dialog.findViewById(R.id.buttonOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Play's purchases-updated broadcast, which the billing library hands to the app's PurchasesUpdatedListener. */
    private static void playReports(Context context, String... skus) {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String sku : skus) {
            // Every SKU becomes one purchase JSON in the purchased state with a token built from
            // the SKU; the signature list has the same length.
            data.add("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku + "\",\"purchaseState\":0,\"acknowledged\":true}");
            signatures.add("signature");
        }
        context.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED")
                .putExtra("RESPONSE_CODE", 0)
                .putStringArrayListExtra("INAPP_PURCHASE_DATA_LIST", data)
                .putStringArrayListExtra("INAPP_DATA_SIGNATURE_LIST", signatures));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String premium(Context context) {
        // Null until the app writes a value.
        return context.getSharedPreferences("premium", Context.MODE_PRIVATE).getString("numbers", null);
    }

    private static RewardItem reward(String type) {
        return new RewardItem() {
            public String getType() {
                return type;
            }

            public int getAmount() {
                return 1;
            }
        };
    }

    @Test
    public void purchaseIsUnpaidUntilPlayReportsItThenTheBannerGoes() {
        HomeActivity home = start();
        AdView banner = home.findViewById(R.id.adView);
        // Firing onAdLoaded shows the banner, so the later checks start from a visible one.
        banner.getAdListener().onAdLoaded();
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(1);
        assertEquals(View.VISIBLE, banner.getVisibility());

        choose(home, R.id.radioChoosed);
        // Choosing the purchase alone does not mark the app paid; only Play's report does.
        assertNull(premium(home));
        assertEquals(View.VISIBLE, banner.getVisibility());

        // A report that holds no_ads_app among other SKUs stores "1" and removes the banner.
        playReports(home, "other_item", "no_ads_app");
        assertEquals("1", premium(home));
        assertEquals(View.GONE, banner.getVisibility());

        playReports(home, "other_item");
        // A later report without it stores an empty string, not null.
        assertEquals("", premium(home));
    }

    @Test
    public void rewardGivesOneDayWithoutAdsThenAdsComeBack() {
        HomeActivity home = start();
        AdView banner = home.findViewById(R.id.adView);
        choose(home, R.id.radioAll);
        // A reward of another type is ignored, with no toast; the "coins" type switches ads off.
        home.onRewarded(reward("other"));
        assertNull(ShadowToast.getLatestToast());
        home.onRewarded(reward("coins"));
        assertEquals("Ads are off for one day", toast());
        assertEquals(View.INVISIBLE, banner.getVisibility());

        ShadowToast.reset();
        choose(home, R.id.radioAll);
        assertEquals("You already have no ads", toast());
        // During the day, a newly started home screen sets no ad listener on its banner.
        assertNull(((AdView) start().findViewById(R.id.adView)).getAdListener());

        // The reward time is kept as milliseconds in a string; setting it one day back ends the
        // ad-free day.
        long dayAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1);
        home.getSharedPreferences("reward", Context.MODE_PRIVATE).edit().putString("numbers", Long.toString(dayAgo)).commit();
        home = start();
        assertNotNull(((AdView) home.findViewById(R.id.adView)).getAdListener());
        ShadowToast.reset();
        choose(home, R.id.radioAll);
        // Once the day is over, picking the video again shows no "already" toast.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void premiumHidesTheRecipeAndCalorieBanners() {
        HomeActivity home = start();
        // The intent from openRecipe is kept and reused to build both recipe screens.
        home.openRecipe("500000");
        Intent recipe = shadowOf(home).getNextStartedActivity();
        for (boolean paid : Arrays.asList(false, true)) {
            if (paid) {
                playReports(home, "no_ads_app");
            }
            // Unpaid, the banners are VISIBLE; after the no_ads_app report they are INVISIBLE on
            // both screens.
            int shown = paid ? View.INVISIBLE : View.VISIBLE;
            assertEquals(shown, Robolectric.buildActivity(RecipeActivity.class, recipe).setup().get()
                    .findViewById(R.id.adView).getVisibility());
            assertEquals(shown, Robolectric.buildActivity(KcalActivity.class).setup().get()
                    .findViewById(R.id.adView).getVisibility());
        }
    }
}
