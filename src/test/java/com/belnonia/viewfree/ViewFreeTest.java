/*
 * Robolectric tests drive the ViewFree activity through its menu, scenes, clue finding, scrolling
 * and lifecycle by sending touch events through the window's decor view. Each test launches the
 * activity from the launcher intent with a media info provider that gives every clip a 200 ms
 * duration, and tearDown stops it and joins its audio thread. Because that thread sleeps in real
 * time, waitFor alternates advancing the paused main looper with sleeping the test thread. spoken
 * counts log lines tagged ViewFree that end in a clip name, which tells which audio cues have
 * played.
 */
package com.belnonia.viewfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class ViewFreeTest
{
    /**
     * Keys are item left margins and values are clue words used to build the clip names expected
     * for each item; the margins match the placements asserted for scenes one and two.
     */
    private static final Map<Integer, String> CLUES = Map.of(120, "ball", 700, "cat", 300, "duck", 820, "hat");
    private ActivityController<ViewFree> mController;
    private ViewFree mActivity;

    @Before
    public void setUp()
    {
        // A 200 ms duration with no preparation delay lets each clip finish within a few looper
        // and sleep rounds.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(200, 0));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.belnonia.viewfree");
        // The component is resolved from the launcher intent rather than named, so the activity
        // started is the one the manifest registers for launching.
        Intent start = new Intent().setComponent(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launcher, 0).activityInfo.getComponentName());
        // setup moves the activity through create, start, resume and visible before any test runs.
        mController = Robolectric.buildActivity(ViewFree.class, start).setup();
        mActivity = mController.get();
    }

    @After
    public void tearDown() throws Exception
    {
        // Tests that destroyed the activity themselves skip this teardown.
        if (!mActivity.isDestroyed())
        {
            // Let the audio thread end, and log its end, within this test
            Thread audio = (Thread)field("mAudioThread");
            mController.pause().stop().destroy();
            // A bounded join keeps a stuck audio thread from hanging the suite.
            audio.join(2000);
        }
    }

    private View view(int id)
    {
        return mActivity.findViewById(id);
    }

    private void idle(long millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // The audio thread sleeps in real time: let the clock and the main looper run until done.
    private void waitFor(String what, BooleanSupplier done) throws InterruptedException
    {
        // At most 500 rounds of 20 ms looper time and 10 ms real sleep give about 5 s real and 10
        // s simulated time before the assert fails with the message.
        for (int i = 0; (i < 500) && !done.getAsBoolean(); ++i)
        {
            idle(20);
            Thread.sleep(10);
        }
        assertTrue(what, done.getAsBoolean());
    }

    private int spoken(String audioFile)
    {
        // Relies on the activity logging each clip it plays with a message ending in " audioFile="
        // and the file name.
        return (int)ShadowLog.getLogsForTag("ViewFree").stream()
                .filter(log -> log.msg.endsWith(" audioFile=" + audioFile)).count();
    }

    private void touch(int action, View target, float x, float y)
    {
        int[] at = new int[2];
        target.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        // getLocationInWindow turns the target-relative x and y into window coordinates, so the
        // decor view hit-tests the event the way a real touch is routed, including
        // TwoDScrollView's interception.
        MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + x, at[1] + y, 0);
        mActivity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
        // Lets work posted by the event handlers run before the next assert.
        idle(10);
    }

    private void tap(View target)
    {
        touch(MotionEvent.ACTION_DOWN, target, target.getWidth() / 2f, target.getHeight() / 2f);
        touch(MotionEvent.ACTION_UP, target, target.getWidth() / 2f, target.getHeight() / 2f);
    }

    private String clue(View item)
    {
        // A margin missing from CLUES yields null.
        return CLUES.get(((RelativeLayout.LayoutParams)item.getLayoutParams()).leftMargin);
    }

    private Set<String> placedItems()
    {
        Set<String> placed = new HashSet<String>();
        ViewGroup container = (ViewGroup)view(R.id.scene_container);
        for (int i = 0; i < container.getChildCount(); ++i)
        {
            // The background is skipped so the set holds only item positions, each as "left,top".
            if (container.getChildAt(i).getId() != R.id.scene_background)
            {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)container.getChildAt(i).getLayoutParams();
                placed.add(params.leftMargin + "," + params.topMargin);
            }
        }
        return placed;
    }

    private boolean isActive(View item)
    {
        // An item counts as active only while it carries an infinitely repeating animation.
        return (item.getAnimation() != null) && (item.getAnimation().getRepeatCount() == Animation.INFINITE);
    }

    // Scrolls the item into view, as the child would, and taps it
    private void tapItem(View item)
    {
        // Putting the item 100 and 150 pixels in from the top-left corner, clamped by
        // TwoDScrollView.scrollTo, keeps the tap's window coordinates inside the scroller.
        view(R.id.scene_scroller).scrollTo(item.getLeft() - 100, item.getTop() - 150);
        idle(10);
        tap(item);
    }

    private void findClues() throws InterruptedException
    {
        // Items take consecutive ids from 1000, and the loop ends at the first id with no view;
        // each clue is tapped only once active and cued, since tapping an inactive clue is
        // ignored.
        for (int id = 1000; view(id) != null; ++id)
        {
            View item = view(id);
            waitFor("clue active and its cue spoken", () -> isActive(item) && (spoken("where-" + clue(item) + ".mp3") > 0));
            tapItem(item);
        }
    }

    private void play()
    {
        tap(view(R.id.play));
        // Gives the menu-to-scene change a simulated second to finish.
        idle(1000);
    }

    @Test
    public void startShowsTheMenuAndFadesTheSplash()
    {
        assertEquals(View.VISIBLE, view(R.id.main_layout).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.scene_layout).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.info_layout).getVisibility());
        View splash = view(R.id.startup_layout);
        assertNotNull(splash.getAnimation());
        // Three simulated seconds let the splash animation end.
        idle(3000);
        assertTrue(splash.getAnimation().hasEnded());
        assertTrue(ShadowLog.getLogsForTag("ViewFree").stream().noneMatch(log -> log.type == android.util.Log.ERROR));
    }

    @Test
    public void infoOpensTheCreditsAndDoneClosesThem()
    {
        tap(view(R.id.info));
        assertEquals(View.VISIBLE, view(R.id.info_layout).getVisibility());
        // Play while the credits are open leaves the menu up.
        assertEquals(View.INVISIBLE, view(R.id.info).getVisibility());
        tap(view(R.id.play));
        assertEquals(View.VISIBLE, view(R.id.main_layout).getVisibility());

        tap(view(R.id.done));
        assertEquals(View.INVISIBLE, view(R.id.info_layout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.info).getVisibility());
        tap(view(R.id.play));
        assertEquals(View.INVISIBLE, view(R.id.main_layout).getVisibility());
    }

    @Test
    public void upgradeOpensTheStorePage()
    {
        tap(view(R.id.upgrade));
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.belnonia.viewaclue", intent.getDataString());
    }

    @Test
    public void pressingAButtonTintsItAndCancelDoesNothingElse()
    {
        ImageView play = (ImageView)view(R.id.play);
        // The press tints the button; moving to x -20 leaves its bounds and clears the tint,
        // moving back restores it, and cancel clears it without starting the game.
        touch(MotionEvent.ACTION_DOWN, play, 5, 5);
        assertNotNull(play.getColorFilter());
        touch(MotionEvent.ACTION_MOVE, play, -20, 5);
        assertNull(play.getColorFilter());
        touch(MotionEvent.ACTION_MOVE, play, 10, 5);
        assertNotNull(play.getColorFilter());
        touch(MotionEvent.ACTION_CANCEL, play, 10, 5);
        assertNull(play.getColorFilter());
        assertEquals(View.VISIBLE, view(R.id.main_layout).getVisibility());
    }

    @Test
    public void playShowsSceneOneWithItsCluesAndSpeaksItsCue() throws InterruptedException
    {
        play();
        assertEquals(View.INVISIBLE, view(R.id.main_layout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.scene_layout).getVisibility());
        // Scene one's background is 960 wide, and its two items sit at 120,420 and 700,200.
        assertEquals(960, ((ImageView)view(R.id.scene_background)).getDrawable().getIntrinsicWidth());
        assertNotNull(((ImageView)view(R.id.protag)).getDrawable());
        assertNotNull(((ImageView)view(R.id.reward_bubble)).getDrawable());
        assertNotNull(((ImageView)view(R.id.reward)).getDrawable());
        assertEquals(Set.of("120,420", "700,200"), placedItems());
        assertNotNull(((ImageView)view(1000)).getDrawable());
        assertNotNull(((ImageView)view(1001)).getDrawable());
        waitFor("scene cue spoken", () -> spoken("find-1.mp3") == 1);
    }

    @Test
    public void dragScrollsTheSceneBothWaysWithinItsEdges() throws InterruptedException
    {
        play();
        View scroller = view(R.id.scene_scroller);
        // The scene starts scrolled to the bottom-left; the child is 640 tall.
        int bottom = 640 - scroller.getHeight();
        assertEquals(0, scroller.getScrollX());
        assertEquals(bottom, scroller.getScrollY());

        // The first move passes the slop and is only intercepted; the second scrolls from the down
        // point: dx = 200 - 100 = 100 and dy = 200 - 260 = -60.
        touch(MotionEvent.ACTION_DOWN, scroller, 200, 200);
        touch(MotionEvent.ACTION_MOVE, scroller, 150, 240);
        touch(MotionEvent.ACTION_MOVE, scroller, 100, 260);
        assertEquals(100, scroller.getScrollX());
        assertEquals(bottom - 60, scroller.getScrollY());
        // A huge drag right-down is clamped to the right edge and the top.
        touch(MotionEvent.ACTION_MOVE, scroller, -2000, 2000);
        touch(MotionEvent.ACTION_UP, scroller, -2000, 2000);
        assertEquals(960 - scroller.getWidth(), scroller.getScrollX());
        assertEquals(0, scroller.getScrollY());

        // A drag that begins on the active clue still scrolls the scene
        View item = view(1000);
        waitFor("first clue active", () -> isActive(item));
        // Brings the item to the view's top-left so a touch at 5,5 lands on it.
        scroller.scrollTo(item.getLeft(), item.getTop());
        int x = scroller.getScrollX();
        int y = scroller.getScrollY();
        touch(MotionEvent.ACTION_DOWN, item, 5, 5);
        // The move to y 30 passes the slop and is intercepted, and the move to y 60 scrolls by 5 -
        // 60 = -55, so the clue never sees a tap and stays active.
        touch(MotionEvent.ACTION_MOVE, item, 5, 30);
        touch(MotionEvent.ACTION_MOVE, item, 5, 60);
        touch(MotionEvent.ACTION_UP, item, 5, 60);
        assertEquals(x, scroller.getScrollX());
        assertEquals(y - 55, scroller.getScrollY());
        assertTrue(isActive(item));
    }

    @Test
    public void tappingTheActiveClueFindsItAndTheNextBecomesActive() throws InterruptedException
    {
        play();
        ImageView first = (ImageView)view(1000);
        ImageView second = (ImageView)view(1001);
        ImageView reward = (ImageView)view(R.id.reward);
        waitFor("first clue active", () -> isActive(first));
        // The reward image takes the active clue's drawable size.
        assertEquals(first.getDrawable().getIntrinsicWidth(), reward.getDrawable().getIntrinsicWidth());
        assertEquals(first.getDrawable().getIntrinsicHeight(), reward.getDrawable().getIntrinsicHeight());
        waitFor("its cue spoken", () -> spoken("where-" + clue(first) + ".mp3") == 1);

        // Tapping the second clue while the first is active leaves it unanimated.
        tapItem(second);
        assertNull(second.getAnimation());

        tapItem(first);
        assertFalse(isActive(first));
        assertTrue(isActive(second));
        assertEquals(second.getDrawable().getIntrinsicWidth(), reward.getDrawable().getIntrinsicWidth());
        waitFor("the next cue spoken", () -> spoken("where-" + clue(second) + ".mp3") == 1);
        // Finding a clue speaks its name once; the next clue's name is not spoken until it is
        // found.
        assertEquals(1, spoken(clue(first) + ".mp3"));
        assertEquals(0, spoken(clue(second) + ".mp3"));
    }

    @Test
    public void theLastClueLeadsToTheNextScene() throws InterruptedException
    {
        play();
        findClues();
        waitFor("you did it", () -> spoken("you_did_it.mp3") == 1);
        waitFor("scene 2 cue spoken", () -> spoken("find-2.mp3") == 1);
        // Scene two uses its own positions, and the scroll resets to the bottom-left.
        assertEquals(Set.of("300,100", "820,500"), placedItems());
        View scroller = view(R.id.scene_scroller);
        assertEquals(0, scroller.getScrollX());
        assertEquals(640 - scroller.getHeight(), scroller.getScrollY());
    }

    @Test
    public void afterTheLastSceneTheMenuReturnsAndPlayStartsOver() throws InterruptedException
    {
        play();
        findClues();
        waitFor("scene 2 cue spoken", () -> spoken("find-2.mp3") == 1);
        findClues();
        waitFor("the menu is back", () -> view(R.id.main_layout).getVisibility() == View.VISIBLE);
        // After the last scene the menu shows the final image and a play-again button, and the end
        // player has left the prepared state.
        assertEquals(R.drawable.final_scene, shadowOf(((ImageView)view(R.id.main)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.play_again, shadowOf(((ImageView)view(R.id.play)).getDrawable()).getCreatedFromResId());
        assertNotEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(mActivity.endPlayer).getState());

        play();
        assertEquals(View.INVISIBLE, view(R.id.main_layout).getVisibility());
        assertEquals(Set.of("120,420", "700,200"), placedItems());
        // Log counts accumulate over the test, so scene one's cue is now expected a second time.
        waitFor("scene 1 cue spoken again", () -> spoken("find-1.mp3") == 2);
    }

    @Test
    public void leavingReleasesThePlayerAndEndsTheAudioThread() throws Exception
    {
        Thread audio = (Thread)field("mAudioThread");
        MediaPlayer player = (MediaPlayer)field("mMediaPlayer");
        // Pause and stop alone must end the audio thread and release the player, leaving it in the
        // END state.
        mController.pause().stop();
        audio.join(2000);
        assertFalse(audio.isAlive());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        mController.destroy();
        ActivityInfo info = mActivity.getPackageManager().getActivityInfo(mActivity.getComponentName(), 0);
        // The manifest marks the activity noHistory.
        assertTrue((info.flags & ActivityInfo.FLAG_NO_HISTORY) != 0);
    }

    @Test
    public void comingBackAfterLeavingStartsAGameThatPlays() throws InterruptedException
    {
        // Leaves and returns through restart, then re-reads the activity from the controller.
        mController.pause().stop().restart().start().resume();
        idle(3000);
        mActivity = mController.get();
        play();
        waitFor("scene 1 cue spoken", () -> spoken("find-1.mp3") == 1);
    }

    @Test
    public void leavingWhileAClipIsOpeningLeavesTheAudioThreadWithoutACrash() throws Exception
    {
        Thread audio = (Thread)field("mAudioThread");
        // A one-element array lets the handler lambda record the exception.
        Throwable[] crash = new Throwable[1];
        audio.setUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        CountDownLatch opening = new CountDownLatch(1);
        CountDownLatch stopped = new CountDownLatch(1);
        // Holds the audio thread inside setDataSource until the activity has stopped
        ShadowMediaPlayer.setMediaInfoProvider(dataSource ->
        {
            opening.countDown();
            // Spins rather than blocking on a latch, so the audio thread stays inside
            // setDataSource until the test releases it.
            while (stopped.getCount() > 0)
            {
                Thread.onSpinWait();
            }
            return new ShadowMediaPlayer.MediaInfo(200, 0);
        });
        tap(view(R.id.play));
        // Stopping only after the audio thread is inside setDataSource exercises the shutdown
        // race.
        assertTrue(opening.await(5, TimeUnit.SECONDS));
        mController.pause().stop().destroy();
        // Once released after destroy, the thread must exit within the join with no uncaught
        // exception.
        stopped.countDown();
        audio.join(2000);
        assertFalse(audio.isAlive());
        assertNull(crash[0]);
    }

    private Object field(String name) throws ReflectiveOperationException
    {
        // The audio thread and player are private to ViewFree, so reflection reads them from the
        // current activity.
        Field field = ViewFree.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(mActivity);
    }
}
