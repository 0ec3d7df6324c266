package com.pritador.twentyfortyeight.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;
import com.pritador.twentyfortyeight.MainActivity;
import com.pritador.twentyfortyeight.R;
import com.pritador.twentyfortyeight.Start;
import com.pritador.twentyfortyeight.game.Rules;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Job 7: How to play opens from a game's card with its instructions, and a tap makes a move. */
@RunWith(RobolectricTestRunner.class)
public class HowToPlayActivityTest {

    @Test
    public void opensFromTheCardAndATapMakesAMove() {
        Start.bindBillingService(new StandInBillingService());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        main.findViewById(R.id.how_to_play).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        Rules rules = (Rules) intent.getSerializableExtra("extra_game_rules");
        assertEquals("2048", rules.getName());
        assertEquals(HowToPlayActivity.HowToPlay2048Activity.class.getName(),
                intent.getComponent().getClassName());

        HowToPlayActivity activity = Robolectric.buildActivity(
                HowToPlayActivity.HowToPlay2048Activity.class, intent).setup().get();
        assertEquals("2048", text(activity.findViewById(R.id.title)));
        assertEquals(activity.getString(R.string.classic), text(activity.findViewById(R.id.subtitle)));
        assertEquals(activity.getString(R.string.instructions_2048_main),
                text(activity.findViewById(R.id.main_instructions)));
        assertEquals(activity.getString(R.string.instructions_2048_sub),
                text(activity.findViewById(R.id.sub_instructions)));

        // A fresh demo board holds two tiles; a move keeps the sum and adds a 2 or a 4.
        ViewGroup grid = activity.findViewById(R.id.grid_view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, grid.getChildCount());
        int before = sum(grid);
        long now = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int added = sum(grid) - before;
        assertTrue("added " + added, added == 2 || added == 4);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static int sum(ViewGroup grid) {
        int sum = 0;
        for (int i = 0; i < grid.getChildCount(); i++) {
            sum += Integer.parseInt(text(grid.getChildAt(i)));
        }
        return sum;
    }
}
