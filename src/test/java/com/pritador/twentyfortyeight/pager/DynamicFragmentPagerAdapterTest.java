/*
 * Drives MainActivity under Robolectric and reads back which game cards each ViewPager page holds.
 * Each test moves the pager with setCurrentItem, without animation, and then drains the main
 * looper so the fragment transactions finish before anything is inspected. shownPage picks the
 * page whose user-visible hint is set. cards then reads its container_0 and container_1 slots,
 * requiring exactly one child view in each found slot and as many child fragments as slots. A
 * leftover or duplicated card fragment therefore fails whichever test looks at that page.
 */
package com.pritador.twentyfortyeight.pager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.pritador.twentyfortyeight.MainActivity;
import com.pritador.twentyfortyeight.MainPageFragment;
import com.pritador.twentyfortyeight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The main screen's pager: how many pages it makes for one or two cards a page, what each holds,
 * and that pages keep one card a slot when they come back or the layout changes.
 */
@RunWith(RobolectricTestRunner.class)
public class DynamicFragmentPagerAdapterTest {

    /**
     * The sw600dp qualifier selects the two-card layout, so the eight expected cards (seven games
     * plus the coming-soon card) fill 8 / 2 = 4 pages, and the last page pairs 144 with the
     * placeholder.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void twoCardsAPageMakeFourPagesWithComingSoonBesideTheLastGame() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals(4, pager.getAdapter().getCount());
        List<String> cards = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Passing false skips the scroll animation; idle() then runs the queued fragment work
            // so shownPage sees the newly made primary page.
            pager.setCurrentItem(i, false);
            idle();
            cards.addAll(cards(shownPage(activity)));
        }
        assertEquals(Arrays.asList("2048", "243", "16384", "Hex", "Blitz", "Fibonacci",
                "144", "coming soon"), cards);
    }

    @Test
    public void pagesHoldOneCardASlotAfterSwipingAwayAndBackAndAfterRecreation() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        ViewPager pager = controller.get().findViewById(R.id.view_pager);
        // In the default one-card layout, going out to page 3 and back to 0 detaches and
        // reattaches page fragments. A reattached page must not add a second card to its slot,
        // which the child-count check in cards() would catch.
        for (int page : new int[] {1, 2, 3, 2, 1, 0}) {
            pager.setCurrentItem(page, false);
            idle();
        }
        assertEquals(Arrays.asList("2048"), cards(shownPage(controller.get())));
        // recreate restores the page fragments from saved state, and the restored page must still
        // hold a single card.
        controller.recreate();
        idle();
        assertEquals(Arrays.asList("2048"), cards(shownPage(controller.get())));
    }

    @Test
    public void turningFromOneToTwoCardsAPageDropsTheOldPagesAndKeepsTheGameInView() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        ViewPager pager = controller.get().findViewById(R.id.view_pager);
        // With one card a page, index 6 is the seventh game, 144.
        pager.setCurrentItem(6, false);
        idle();
        assertEquals(Arrays.asList("144"), cards(shownPage(controller.get())));

        // The leading "+" adds sw600dp to the current qualifiers, so the recreated activity
        // inflates the two-card layout.
        RuntimeEnvironment.setQualifiers("+sw600dp");
        controller.recreate();
        idle();
        pager = controller.get().findViewById(R.id.view_pager);
        // Game index 6 falls on page 6 / 2 = 3 with two cards a page, which keeps 144 in view
        // after the switch.
        assertEquals(3, pager.getCurrentItem());
        // Every fragment still in the manager must have a container_1 slot, so no restored
        // one-card page may survive; the page tag serves as the failure message.
        for (Fragment page : controller.get().getSupportFragmentManager().getFragments()) {
            assertNotNull(page.getTag(), page.getView().findViewById(R.id.container_1));
        }
        assertEquals(Arrays.asList("144", "coming soon"), cards(shownPage(controller.get())));
    }

    /** The page the pager shows: the one its adapter made the primary item. */
    private static Fragment shownPage(MainActivity activity) {
        // If no page has its user-visible hint set, the loop falls through to the AssertionError.
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            if (page.getUserVisibleHint()) {
                return page;
            }
        }
        throw new AssertionError("no page shown");
    }

    /** The cards a page shows, slot by slot; each slot must hold exactly one card. */
    private static List<String> cards(Fragment page) {
        List<String> cards = new ArrayList<>();
        for (int id : new int[] {R.id.container_0, R.id.container_1}) {
            // One-card pages have no container_1, so findViewById returns null and that slot is
            // skipped; such a page yields a single entry.
            ViewGroup slot = page.getView().findViewById(id);
            if (slot != null) {
                assertEquals(1, slot.getChildCount());
                // Any fragment in the slot other than a MainPageFragment is reported as the
                // coming-soon card.
                Fragment card = page.getChildFragmentManager().findFragmentById(id);
                cards.add(card instanceof MainPageFragment
                        ? ((MainPageFragment) card).getRules().getName() : "coming soon");
            }
        }
        // Matching the child fragment count to the number of slots found rules out extra card
        // fragments that sit in no slot.
        assertEquals(cards.size(), page.getChildFragmentManager().getFragments().size());
        return cards;
    }

    private static void idle() {
        // Runs every task currently due on the main looper without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
