package com.pritador.twentyfortyeight.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * IabHelper where no billing service is to be had: the service binds to nothing, or cannot be
 * bound at all. Setup, a purchase and an inventory query all answer billing unavailable (3).
 */
@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {

    @Test
    public void withoutABillingServiceEveryAnswerIsBillingUnavailable() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (boolean bindable : new boolean[] {true, false}) {
            if (!bindable) {
                shadowOf(app).declareActionUnbindable(
                        "com.android.vending.billing.InAppBillingService.BIND");
            }
            IabHelper helper = new IabHelper(app, Constants.publicKey);
            List<Object> answers = new ArrayList<>();
            helper.startSetup(result -> answers.add(result.getResponse()));
            idle();
            helper.launchPurchaseFlow(activity, Constants.skuHex, 4269, (result, purchase) ->
                    answers.add(purchase == null ? result.getResponse() : purchase), "");
            helper.queryInventoryAsync(Collections.singletonList(Constants.skuHex),
                    new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                            answers.add(result.getResponse());
                        }

                        @Override
                        public void onQuerySkuDetailsFinished(IabResult result, Inventory inv) {
                            answers.add(result.getResponse());
                        }
                    });
            for (int i = 0; i < 500 && answers.size() < 4; i++) {
                Thread.sleep(10);
                idle();
            }
            assertEquals("bindable " + bindable, Collections.nCopies(4, 3), answers);
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
