/*
 * Runs a tap-the-clues picture activity: each scene shows a background with clue images placed
 * from a CSV asset, and the player taps the clues one at a time in a shuffled order while a
 * separate audio thread plays cues and rewards. onCreate parses the CSV into LogicRecord rows,
 * wires the menu buttons and starts AudioThread. The play button calls setScene, which builds the
 * clue views with ids counting up from ITEM_BASE. Touches go through onTouch, which enables the
 * next clue and flies the reward image toward its box with MoveAnimation. Audio completion and the
 * end of that animation share two flags, waitingOnCompletion and readyForSceneChange, which decide
 * when the first clue is offered and when the next scene or the end media starts.
 */
package com.belnonia.viewfree;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * One activity that is also the touch listener for every menu button and clue view; all UI and
 * scene state live here, while sound runs on the inner AudioThread.
 */
public class ViewFree extends Activity implements View.OnTouchListener 
{
    private static final String TAG = "ViewFree";
    /**
     * Clue views get ids ITEM_BASE + index, so the clue at index 0 is view 1000 and index 3 is
     * view 1003; onTouch subtracts ITEM_BASE to find the clue again.
     */
    private final int ITEM_BASE                 = 1000;
    /**
     * Milliseconds before a reward handoff, used both by the delayed handler in audioCompleted and
     * as the start offset of the reward flight animation.
     */
    private final int REWARD_DELAY              = 250;
    /**
     * Length in ms of the reward flight; on the last clue its end feeds SceneListener.
     */
    private final int REWARD_DURATION           = 2000;
    private final int INITIAL_CUE_DELAY         = 250;
    /**
     * Pause before a clue or reward cue starts, applied by AudioThread sleeping before it plays
     * the track.
     */
    private final int REWARD_CUE_DELAY          = 375;
    /**
     * Polling interval while a track plays, and also the extra pause after it ends before the next
     * queued sound.
     */
    private final int AUDIO_BUSY_DELAY          = 100;
    /**
     * Wait before the end screen appears and the end media starts in playEndMovie.
     */
    private final int MOVIE_DELAY               = 1000;
    /**
     * Used as the multiply colour of a LightingColorFilter with zero add, so each RGB channel is
     * scaled by 0xcc/0xff, about 80%, which darkens a pressed view.
     */
    private final int HIGHLIGHT_TINT            = 0xffcccccc;
    /**
     * Box in the reward view's coordinates that the reward image is fitted into: 80 wide (10 to
     * 90), 110 tall (5 to 115), centred at (50, 60).
     */
    private final Rect REWARD_BOUNDS            = new Rect(10, 5, 90, 115);
    
    /**
     * One parsed CSV row. type sets its role: "clue" rows become tappable scene items, "reward"
     * rows hold the scene's reward image and opening cue, and "protag" and "reward_bubble" rows
     * set fixed images.
     */
    public class LogicRecord
    {
        public int scene;
        public int left;
        public int top;
        /**
         * For clue and reward rows this holds the scene number, a dash and the image field, which
         * is the asset name later opened.
         */
        public String image;
        public String type;
        /**
         * Stays null for rows with exactly seven fields, because the two audio fields are read
         * only from longer rows.
         */
        public String audioCue;
        public String audioReward;
    }
    
    /**
     * Latch between the two events that end a scene: the last reward flight finishing and
     * "you_did_it.mp3" finishing. The first one sets it true; the second sees true and calls
     * readyForSceneChange().
     */
    private boolean readyForSceneChange    = false;
    /**
     * Every CSV row across all scenes; each scene lookup scans this list in order.
     */
    private ArrayList<LogicRecord> mLogics;
    /**
     * Clue rows of the current scene in shuffled order; the row at index i is shown by view
     * ITEM_BASE + i, and clues become tappable in index order.
     */
    private ArrayList<LogicRecord> mClues;
    private int                    mScene       = 1;
    /**
     * True while a touch is down and still inside the touched view; only then does ACTION_UP run
     * the view's action.
     */
    private boolean                mButtonDown;
    /**
     * Set true at the end of setScene and false once the scene's opening reward cue finishes.
     * While true, a completion with an empty queue goes to audioCompleted; while false, only the
     * completion of "you_did_it.mp3" is acted on.
     */
    public  boolean   waitingOnCompletion = true;
    private LightingColorFilter    mColorFilterCached;
    private BitmapFactory.Options  mBitmapOptionsCached;
    /**
     * Bitmap last decoded for each view id, so it can be recycled before that view gets a new
     * image or is removed.
     */
    private HashMap<Integer,Bitmap> mBitmapHash;
    private Matrix                 mMatrixCached;
    private AudioThread            mAudioThread;
    /**
     * Shared with AudioThread, which resets and reuses this one player for every queued sound;
     * onStop and onDestroy release it and set it to null.
     */
    private MediaPlayer            mMediaPlayer;
    /**
     * Null until playEndMovie first creates it; the play button resets it when a new round starts.
     */
    MediaPlayer                    endPlayer                = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewaclue);
        
        // Created once and reused for every pressed-view tint in onTouch.
        mColorFilterCached = new LightingColorFilter(HIGHLIGHT_TINT, 0);
        mBitmapOptionsCached = new BitmapFactory.Options();
        // 16 KB scratch buffer the decoder reuses for every bitmap loaded through
        // setImageFromAsset.
        mBitmapOptionsCached.inTempStorage = new byte[16 * 1024];
        mMatrixCached = new Matrix();
        mBitmapHash = new HashMap<Integer,Bitmap>();
        
        mAudioThread = new AudioThread();
        mMediaPlayer = new MediaPlayer();
        // The end of each track is reported to AudioThread.onCompletion, which drives the reward
        // handoff and the scene change.
        mMediaPlayer.setOnCompletionListener(mAudioThread);
        
        // Read in the logic csv file
        mLogics = new ArrayList<LogicRecord>();
        try
        {
            InputStream inputStream = getAssets().open("view_clue.csv", AssetManager.ACCESS_BUFFER); 
            if (inputStream != null)
            {
                InputStreamReader isReader = new InputStreamReader(inputStream);
                if (isReader != null)
                {
                    BufferedReader reader = new BufferedReader(isReader, 4 * 1024);
                    if (reader != null)
                    {                           
                        String line;
                        while ((line = reader.readLine()) != null)
                        {
                            // Quotes are stripped and the line split on commas; StringTokenizer
                            // treats a run of commas as one separator, so an empty field shifts
                            // every later field left.
                            line = line.replace("\"", "");
                            StringTokenizer tokenizer = new StringTokenizer(line, ",");
                            int numTokens = tokenizer.countTokens();
                            // Lines with fewer than seven fields are skipped without a log entry.
                            if ((tokenizer != null) && (numTokens >= 7))
                            {
                                LogicRecord logicRecord = new LogicRecord();
                                try
                                {                                   
                                    tokenizer.nextElement();    // skip the first field
                                    logicRecord.image = tokenizer.nextElement().toString();
                                    logicRecord.type = tokenizer.nextElement().toString();
                                    logicRecord.scene = Integer.parseInt(tokenizer.nextElement().toString());
                                    // Field order is ignored, image, type, scene, then either
                                    // left, top (seven fields) or audioCue, audioReward, left, top
                                    // (eight or more); any further fields are ignored.
                                    if (numTokens > 7)
                                    {
                                        logicRecord.audioCue = tokenizer.nextElement().toString();
                                        logicRecord.audioReward = tokenizer.nextElement().toString();
                                    }
                                    logicRecord.left = Integer.parseInt(tokenizer.nextElement().toString());
                                    logicRecord.top = Integer.parseInt(tokenizer.nextElement().toString());
                                    // For example image "cat.png" in scene 3 becomes "3-cat.png".
                                    if (logicRecord.type.equals("clue") || logicRecord.type.equals("reward"))
                                    {
                                        // Amend the image with the scene as "1429-2819" for image 2819 in scene 1429
                                        logicRecord.image = logicRecord.scene + "-" + logicRecord.image;
                                    }
                                    mLogics.add(logicRecord);
                                }
                                catch (Exception e)
                                {
                                    // A number that fails to parse or a row that runs out of
                                    // fields drops only that row; reading goes on with the next
                                    // line.
                                    Log.e(TAG, "scene, left, or top parsing exception of .csv file; line=" + line);
                                }
                            }
                        }
                        reader.close();                                 
                    }
                    else
                    {
                        Log.e(TAG, "Unable to create buffered reader");
                    }
                }
                inputStream.close();
            }
            else
            {
                Log.e(TAG, "Unable to create input stream");
            }
        }
        catch (IOException e)
        {
            // If the asset cannot be opened or read, mLogics holds only the rows read so far,
            // possibly none, so scenes may have no clues and no cues.
            Log.e(TAG, "Unable to load logic file");
        }
             
        // Add touch callbacks to the menu buttons
        addTouchListener(R.id.info);
        addTouchListener(R.id.play);
        addTouchListener(R.id.upgrade);
        addTouchListener(R.id.done);

        // Release the drawing caches of the layout images
        int IMAGES[] = 
        { 
            R.id.app_layout, R.id.scene_layout, R.id.scene_scroller, R.id.scene_container, 
            R.id.scene_background, R.id.protag, R.id.reward_bubble, R.id.reward, 
            R.id.main_layout, R.id.main, R.id.info, R.id.play, R.id.upgrade,
            R.id.info_layout
        };
        for (int i = 0; i < IMAGES.length; ++i)
        {
            freeImageMemory(IMAGES[i]);
        }
        
        // Finally, start up the audio thread, animate the layouts
        mAudioThread.start();
        // animateImage changes visibility only for fade_in, delayed_fade_in and fade_out, so this
        // call leaves the startup layout's visibility as is; setScene later detaches it.
        animateImage(R.id.startup_layout, R.anim.delayed_fade_out);
        Log.d(TAG, "pre-gc: totalMemory=" + Runtime.getRuntime().totalMemory() + " maxMemory=" + 
                           Runtime.getRuntime().maxMemory() + " freeMemory=" + Runtime.getRuntime().freeMemory());
        // gc is only a request to the runtime; the log lines before and after show how much memory
        // it freed.
        Runtime.getRuntime().gc();
        Log.d(TAG, "post-gc: totalMemory=" + Runtime.getRuntime().totalMemory() + " maxMemory=" + 
                            Runtime.getRuntime().maxMemory() + " freeMemory=" + Runtime.getRuntime().freeMemory());
    }

    /**
     * Frees the same resources as onStop; every step checks for null, so running after onStop
     * repeats nothing.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (mClues != null)
        {
            mClues.clear();
            mClues = null;
        }
        if (mLogics != null)
        {
            mLogics.clear();
            mLogics = null;
        }
        if (mMediaPlayer != null)
        {
            if (mMediaPlayer.isPlaying())
            {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mAudioThread != null)
        {
            // Interrupting makes the next take() or sleep() in AudioThread.run throw
            // InterruptedException, which returns from run and ends the thread.
            mAudioThread.interrupt();
            mAudioThread = null;
        }
    }
    
    /**
     * Drops the rows, the player and the audio thread whenever the activity stops, which is why
     * onRestart has to rebuild the activity.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (mClues != null)
        {
            mClues.clear();
            mClues = null;
        }
        if (mLogics != null)
        {
            mLogics.clear();
            mLogics = null;
        }
        if (mMediaPlayer != null)
        {
            if (mMediaPlayer.isPlaying())
            {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mAudioThread != null)
        {
            mAudioThread.interrupt();
            mAudioThread = null;
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        recreate();    // onStop released what onCreate made
    }

    /**
     * Fits the reward drawable into REWARD_BOUNDS keeping its aspect ratio, centres it through the
     * reward view's image matrix and returns the scale, or 1.0 if the view or drawable is missing.
     * For a 160x110 drawable: scale = min(80/160, 110/110) = 0.5 and the shift is (50 - 160*0.5/2,
     * 60 - 110*0.5/2) = (10, 32.5). onTouch passes this scale on to MoveAnimation.
     */
    private float calculateRewardScale()
    {
        float scale = 1.0f;
        ImageView rewardView = (ImageView)findViewById(R.id.reward);  
        if (rewardView != null)
        {
            Drawable rewardDrawable = rewardView.getDrawable();
            if (rewardDrawable != null)
            {
                scale = Math.min((float)REWARD_BOUNDS.width()  / rewardDrawable.getIntrinsicWidth(), 
                                 (float)REWARD_BOUNDS.height() / rewardDrawable.getIntrinsicHeight());
                mMatrixCached.reset();
                // The translation is pre-applied first and the scale second, so each image point
                // is scaled and then shifted, which puts the scaled image's centre on the box
                // centre.
                mMatrixCached.preTranslate(REWARD_BOUNDS.centerX() - (rewardDrawable.getIntrinsicWidth()  * scale / 2.0f),
                                           REWARD_BOUNDS.centerY() - (rewardDrawable.getIntrinsicHeight() * scale / 2.0f));
                mMatrixCached.preScale(scale, scale);
                rewardView.setImageMatrix(mMatrixCached);
            }
            else
            {
                Log.e(TAG, "Unable to get drawable of reward image");
            }
        }
        else
        {
            Log.e(TAG, "Cannot find reward object");
        }
        return scale;
    }
    
    /**
     * Makes this activity the view's touch listener; an id not found in the layout is only logged.
     */
    private void addTouchListener(int identifier)
    {
        ImageView element = (ImageView)findViewById(identifier);
        if (element != null)
        {
            element.setOnTouchListener(this);
        }
        else
        {
            Log.e(TAG, "addTouchListener: unable to get identifier: " + identifier);
        }
    }
    
    /**
     * Stops a view from reacting to touches; used to disable menu buttons and clues that were
     * already found.
     */
    private void removeTouchListener(int identifier)
    {
        ImageView element = (ImageView)findViewById(identifier);
        if (element != null)
        {
            element.setOnTouchListener(null);
        }
        else
        {
            Log.e(TAG, "removeTouchListener: unable to get identifier: " + identifier);
        }
    }

    /**
     * Called from onCompletion when a sound ends with nothing queued. It looks for the current
     * scene's reward row whose audioCue is the file that just played and, after REWARD_DELAY,
     * swaps the reward image for the first shuffled clue, makes view ITEM_BASE touchable and
     * wiggling, and queues that clue's cue.
     */
    private void audioCompleted(String audioFile)
    {
        for (int i = 0; i < mLogics.size(); ++i)
        {
            LogicRecord l = mLogics.get(i);
            if ((l.scene == mScene) && (l.type.equals("reward")))
            {
                // Only the first matching reward row acts because of the break; a finished sound
                // that is not the scene's reward cue changes nothing and leaves
                // waitingOnCompletion true.
                if (l.audioCue.equals(audioFile))
                {
                    // Cleared before the delayed step runs, so the later completions of clue cues
                    // no longer reach this method.
                    waitingOnCompletion = false;
                    final Handler h = new Handler() 
                    {
                        public void handleMessage(Message msg) 
                        {
                            Log.d(TAG, "REWARD-audioCompleted() ");
                            removeAnimation(R.id.reward);
                            setImageFromAsset(R.id.reward, mClues.get(0).image);
                            calculateRewardScale();
                            // Only the first clue is made touchable here; each later clue is
                            // enabled by the tap on the clue before it in onTouch.
                            addTouchListener(ITEM_BASE); 
                            animateImage(ITEM_BASE, R.anim.wiggle);
                            mAudioThread.playAudio(mClues.get(0).audioCue, REWARD_CUE_DELAY);
                        }
                    };
                    h.sendEmptyMessageDelayed(0, REWARD_DELAY);
                    break;
                }
            }
        }
    }
    /**
     * Loads an asset into the view with the given id and stores the bitmap in mBitmapHash under
     * that id. The asset is opened before the old bitmap is recycled, so a missing asset throws,
     * is logged, and the view keeps its old image.
     */
    public void setImageFromAsset(int image, String assetFile)
    {
        ImageView element = (ImageView)findViewById(image);
        if (element != null)
        {
            try
            {
                AssetFileDescriptor assetFd = getAssets().openFd(assetFile);
                Bitmap priorBitmap = mBitmapHash.get(image);
                if (priorBitmap != null)
                {
                    Log.d(TAG, "Recycling bitmap " + image);
                    // Recycling frees the old bitmap's pixel memory at once instead of waiting for
                    // garbage collection.
                    priorBitmap.recycle();
                }
                Bitmap bitmap = BitmapFactory.decodeStream(assetFd.createInputStream(), 
                                                           null, mBitmapOptionsCached);
                element.setImageBitmap(bitmap);
                assetFd.close();
                mBitmapHash.put(image, bitmap);
            }
            catch (IOException e)
            {
                Log.e(TAG, "error setting image " + assetFile + ": " + e.getMessage());
            }
        }
        else
        {
            Log.e(TAG, "Unable to find view image " + image);
        }
    }
    /**
     * Turns off and drops the view's drawing cache; an id not in the current layout is ignored
     * without a log entry.
     */
    private void freeImageMemory(int image)
    {
        View element = findViewById(image);
        if (element != null)
        {
            element.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
            element.setDrawingCacheEnabled(false);
            element.destroyDrawingCache();
        }
    }

    /**
     * Starts the animation resource on the view, then sets fade_in and delayed_fade_in targets
     * VISIBLE and fade_out targets INVISIBLE, so the view keeps that state after the animation;
     * other animations such as wiggle leave visibility alone.
     */
    public void animateImage(int image, int animateType)
    {
        View element = findViewById(image);
        if (element != null)
        {
            element.startAnimation(AnimationUtils.loadAnimation(this, animateType));
            if ((animateType == R.anim.fade_in)  || (animateType == R.anim.delayed_fade_in))
            {
                element.setVisibility(View.VISIBLE);
            }
            if (animateType == R.anim.fade_out)
            {
                element.setVisibility(View.INVISIBLE);
            }
        }
        else
        {
            Log.e(TAG, "Unable to animate image " + image);
        }
    }
    
    /**
     * Stops whatever animation the view is running; used to end a wiggle.
     */
    private void removeAnimation(int image)
    {
        ImageView element = (ImageView)findViewById(image);
        if (element != null)
        {
            element.clearAnimation();
        }
        else
        {
            Log.e(TAG, "Unable to unwiggle " + image);
        }       
    }

    /**
     * Builds a scene: clears the old clue views, loads the background, shuffles this scene's clue
     * rows into mClues with a view for each, sets the fixed images and queues the reward cue. It
     * needs mLogics and the layout from onCreate; waitingOnCompletion is set last so the end of
     * that cue reaches audioCompleted.
     */
    public void setScene(int scene)
    {
    
        mScene = scene;
        RelativeLayout sceneContainer = (RelativeLayout)findViewById(R.id.scene_container); 
    
   
    //remove all children except background image
    int numberOfChildren = sceneContainer.getChildCount();
    // Walking from the last child down keeps index i-1 valid while removeViewAt shifts the
    // children after it.
    for( int i=numberOfChildren; i>0; i--)
    {
      
      View theChild = sceneContainer.getChildAt(i-1);
      if (theChild != null)
      {
          // Every child other than the background is cast to ImageView, so the container must hold
          // only image views besides it.
          if(theChild.getId() != R.id.scene_background)
          {
        	  ((ImageView)theChild).setImageBitmap(null);
        	  ((ImageView)theChild).destroyDrawingCache();
              sceneContainer.removeViewAt(i-1);
          }
        }

    }
    
    // The asset name comes from the scene number, for example scene 2 loads "scene-2.png".
    setImageFromAsset(R.id.scene_background, "scene-" + mScene + ".png");
    
    TwoDScrollView twoD = (TwoDScrollView)findViewById(R.id.scene_scroller);
    if( twoD != null)
    {
    	// Each new scene starts scrolled to the bottom-left corner.
    	twoD.fullScroll( View.FOCUS_DOWN, View.FOCUS_LEFT);
    }

    


    // The old clue views were removed above; their bitmaps are recycled here by their ids
    // ITEM_BASE + i before mClues is replaced.
    if (mClues != null)
    {
        for (int i = 0; i < mClues.size(); ++i)
        {
            Bitmap bitmap = mBitmapHash.get(ITEM_BASE + i);
            if (bitmap != null)
            {
                Log.d(TAG, "recycling bitmap " + (ITEM_BASE + i));
                bitmap.recycle();
            }
        }
        
        mClues.clear();
    }
    
    mClues = new ArrayList<LogicRecord>(); 

    // Pull from mLogics into mClues   
    for (int i = 0; i < mLogics.size(); ++i)
    {
        LogicRecord l = mLogics.get(i);
        if ((l.scene == mScene) && (l.type.equals("clue")))
        {
            mClues.add(l);
        }
    }
    // Shuffle the clues by random swaps
    for (int i = 0; i < mClues.size() * 4; ++i)
    {
        // Four swaps per clue, each between two random indices in 0..size-1; 5 clues get 20 tries,
        // and a pair with equal indices is skipped. An empty list does no swaps.
        int inset = (int)(mClues.size() * Math.random());
        int outset = (int)(mClues.size() * Math.random());
        if (inset != outset)
        {
            LogicRecord tmp = mClues.get(inset);
            mClues.set(inset, mClues.get(outset));
            mClues.set(outset, tmp);
        }
    }

    // Create the clue images into the scene container
    for (int i = 0; i < mClues.size(); ++i)
    {
        LogicRecord l = mClues.get(i);
        // Create an image view to parent this view
        ImageView imageView = new ImageView(this);
        imageView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
        imageView.setDrawingCacheEnabled(false);
        // This id links the view to mClues index i, which onTouch and audioCompleted depend on.
        imageView.setId(ITEM_BASE + i);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        RelativeLayout.LayoutParams relLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        relLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        relLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // The CSV left and top become margins from the container's top-left corner, so they are
        // pixel offsets inside the scene.
        relLayoutParams.setMargins(l.left, l.top, 0, 0);
  
        // Finally add this element to the scene
        sceneContainer.addView(imageView, relLayoutParams);
        // The view is added before its image is loaded because setImageFromAsset finds the view by
        // id.
        setImageFromAsset(ITEM_BASE + i, l.image); 
    }

        // fade_out leaves the reward INVISIBLE until the fade_in further down, after its new image
        // is set.
        animateImage(R.id.reward, R.anim.fade_out);
        animateImage(R.id.reward, R.anim.wiggle);

    freeImageMemory(R.id.info_layout);
    freeImageMemory(R.id.info);
    freeImageMemory(R.id.credits);

    freeImageMemory(R.id.startup_layout);

    // The startup screen is detached on the first scene; on later calls it is no longer found and
    // this block is skipped.
    View startupLayout = findViewById( R.id.startup_layout);
    if( startupLayout != null)
    {
      startupLayout.setBackgroundDrawable(null);
      RelativeLayout parent = (RelativeLayout)startupLayout.getParent();

    
      if( parent != null)
      {
	      parent.removeView( startupLayout);    	 
      }
    }



    animateImage(R.id.scene_layout, R.anim.fade_in);   
    
    // The fixed images of the scene come from its rows by type; the reward image is also fitted to
    // REWARD_BOUNDS.
    for (int i = 0; i < mLogics.size(); ++i)
    {
        LogicRecord l = mLogics.get(i);
        if (l.scene == mScene)
        {
            if (l.type.equals("protag"))
            {
                setImageFromAsset(R.id.protag, l.image);
            }
            else if (l.type.equals("reward_bubble"))
            {
                setImageFromAsset(R.id.reward_bubble, l.image);
            }
            else if (l.type.equals("reward"))
            {
                setImageFromAsset(R.id.reward, l.image);
                calculateRewardScale();
            }
        }
    }
    animateImage(R.id.reward, R.anim.fade_in);
    
    
    // Speak the initial item cue
    for (int i = 0; i < mLogics.size(); ++i)
    {
        // The loop does not stop at the first match, so every reward row of the scene queues its
        // cue.
        LogicRecord l = mLogics.get(i);
        if ((l.scene == mScene) && (l.type.equals("reward")))
        {
            mAudioThread.playAudio(l.audioCue, REWARD_CUE_DELAY);
        }
    }     
    waitingOnCompletion = true;
  }

    /**
     * A press tints the view, moving outside its bounds untints it and cancels the press, and
     * lifting inside runs the action picked by view id. Returning true keeps the rest of the
     * gesture coming to this view.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        switch (event.getAction())
        {
        case MotionEvent.ACTION_DOWN:
            ((ImageView)view).setColorFilter(mColorFilterCached);
            mButtonDown = true;
            break;

        // Falls through to ACTION_UP with mButtonDown false, so the tint is cleared but no action
        // runs.
        case MotionEvent.ACTION_CANCEL:
            mButtonDown = false;
        case MotionEvent.ACTION_UP:
            ((ImageView)view).clearColorFilter();
            if (mButtonDown)
            {
                switch (view.getId())
                {
                // Queues the scene's reward sound 10 ms out, then does the same handoff to the
                // first clue as audioCompleted.
                case R.id.reward_bubble: // for completeness only, should never get this event
                    Log.d(TAG, "REWARDBUBBLECODE-JB should never run");
                    for (int i = 0; i < mLogics.size(); ++i)
                    {
                        LogicRecord l = mLogics.get(i);
                        if ((l.scene == mScene) && (l.type.equals("reward")))
                        {
                            mAudioThread.playAudio(l.audioReward, 10);
                            break;
                        }
                    }     
        
                    // Remove wiggle from reward bubble
                    removeAnimation(R.id.reward);
                    removeTouchListener(R.id.reward_bubble);
                    setImageFromAsset(R.id.reward, mClues.get(0).image);
                    calculateRewardScale();
                    animateImage(ITEM_BASE, R.anim.wiggle);
                    mAudioThread.playAudio(mClues.get(0).audioCue, REWARD_CUE_DELAY);
                    break;
                    
                // The menu buttons stay disabled while the info layout is shown; the done button
                // turns them back on.
                case R.id.info:
                    removeTouchListener(R.id.info);
                    removeTouchListener(R.id.play);
                    removeTouchListener(R.id.upgrade);
                    animateImage(R.id.info_layout, R.anim.fade_in);
                    animateImage(R.id.info, R.anim.fade_out);
                    break;

                // Play and upgrade stay disabled during play; readyForSceneChange turns them back
                // on after the last scene.
                case R.id.play:
                    removeTouchListener(R.id.play);
                    removeTouchListener(R.id.upgrade);
                    if( null != endPlayer)
                    {
                      // Resets the end media player if an earlier round created one.
                      endPlayer.reset();
                    }
                    setScene(1);
                    animateImage(R.id.main_layout, R.anim.fade_out);
                    break;
                    
                case R.id.upgrade:
                {
                                        
                   // Hands a fixed URI to whatever activity handles ACTION_VIEW for it.
                   Uri uri = Uri.parse( "market://details?id=com.belnonia.viewaclue");
                   Intent intent = new Intent( Intent.ACTION_VIEW, uri );                                                         
                   startActivity( intent );
                     
                }
                break;

                case R.id.done:
                {             
                  animateImage(R.id.info_layout, R.anim.fade_out);
                  animateImage(R.id.info, R.anim.fade_in);
                  addTouchListener(R.id.info);
                  addTouchListener(R.id.upgrade);
                  addTouchListener(R.id.play);
                }
                
                    break;

                default: // must be something in the scene
                {
                    // Only ids of the current clue views are handled; any other tap does nothing.
                    if ((view.getId() >= ITEM_BASE) && (view.getId() < (ITEM_BASE + mClues.size())))
                    {
                        int item = view.getId() - ITEM_BASE;
                        LogicRecord l = mClues.get(item);
                        // The reward sound is queued with no delay, ahead of any cue queued below.
                        mAudioThread.playAudio(l.audioReward);
    
                        // Remove wiggle from this item
                        removeAnimation(view.getId());
                        // The listener is removed so a found clue cannot be tapped again.
                        removeTouchListener(view.getId());
                        
                        // fade in the item
                        animateImage(view.getId(), R.anim.delayed_fade_in);
                        
                        // Set up the new reward bubble
                        String reward = null;
                        boolean lastItem = false;
                        // Last when item is size - 1, for example the fourth of four clues.
                        if (item >= mClues.size() - 1)
                        {
                            lastItem = true;
                            // Reset so the scene changes only after both the flight animation and
                            // "you_did_it.mp3" have finished.
                            readyForSceneChange = false;
                            for (int i = 0; i < mLogics.size(); ++i)
                            {
                                LogicRecord logic = mLogics.get(i);
                                if ((logic.scene == mScene) && (logic.type.equals("reward")))
                                {
                                    reward = logic.image;
                                    break;
                                }
                            }
                            // Stops the current sound and drops the queued ones, so
                            // "you_did_it.mp3" plays next.
                            mMediaPlayer.stop();
                            mAudioThread.flushOutAllWaitingAudio();
                            mAudioThread.playAudio("you_did_it.mp3");
                        }
                        else
                        {
                            // Otherwise the next clue's image becomes the reward, showing which
                            // item to find next.
                            reward = mClues.get(item + 1).image;
                        }
                        setImageFromAsset(R.id.reward, reward);
                        float scaleFactor = calculateRewardScale();
                        
                        // Move the reward image from the touched item to the reward bubble
                        ImageView rewardView = (ImageView)findViewById(R.id.reward);
                        TwoDScrollView scrollView = (TwoDScrollView)findViewById(R.id.scene_scroller);
    
                        Rect source = new Rect();
                        view.getDrawingRect(source);
                        // The clue's bounds are moved by its position in the container minus the
                        // scroller's offset, giving its place in the scroller's visible area.
                        source.offset(view.getLeft() - scrollView.getScrollX(), view.getTop() - scrollView.getScrollY());
    
                        // Note, since we are a matrix scale animation, we must pass the scaled translation
                        // back previous to scaling, and then when we run the matrix the scaled translation
                        // will scale nicely.
                        MoveAnimation move = new MoveAnimation(scaleFactor, 
                        source.centerX() - (REWARD_BOUNDS.centerX() / scaleFactor),
                        source.centerY() - (REWARD_BOUNDS.centerY() / scaleFactor));
                        // With scaleFactor 0.5 and a clue centred at (300, 200): x = 300 - 50/0.5
                        // = 200 and y = 200 - 60/0.5 = 80. At the start the matrix scales by 2 and
                        // shifts by (200, 80), moving the box centre (50, 60) onto (300, 200); it
                        // then eases back to the identity.
                        move.setStartOffset(REWARD_DELAY);
                        move.setDuration(REWARD_DURATION);
                                                
                        // If last item, put scene change listener on.
                        if (lastItem)
                        {
                            // On the last clue, the scene change waits for the end of this
                            // animation through SceneListener.
                            move.setAnimationListener(new SceneListener());
                        }
                        rewardView.startAnimation(move);
    
                        // Set up the new item to have a wiggle and play its cue if there is a next item
                        addTouchListener(ITEM_BASE + item + 1);
                        // The next clue wiggles and can be tapped; after the last clue no view has
                        // this id, so this call and the one above only log.
                        animateImage(ITEM_BASE + item + 1, R.anim.wiggle);
                            if (item < mClues.size() - 1)
                            {
                            mAudioThread.playAudio(mClues.get(item + 1).audioCue, REWARD_CUE_DELAY);
                        }
                    }    
                    break;
                }
            }
            mButtonDown = false;
            }
            break;

        case MotionEvent.ACTION_MOVE:
            // Touch coordinates are relative to the view, so this tests whether the finger is
            // still over it.
            Rect r = new Rect(0, 0, view.getWidth(), view.getHeight());
            boolean change = r.contains((int)event.getX(), (int)event.getY());
            // State changes only when the finger crosses the edge: leaving untints and cancels the
            // press, coming back retints and re-arms it.
            if (mButtonDown != change)
            {
                if (change)
                {
                    ((ImageView)view).setColorFilter(mColorFilterCached);
                }
                else
                {
                    ((ImageView)view).clearColorFilter();
                }
                mButtonDown = change;
            }
            break;
        }
        return true;
    }

    /**
     * Runs once both end-of-scene events have happened. maxScene is the highest scene in any row,
     * at least 1; with rows for scenes 1 to 4, scenes 1 to 3 go on to the next one, and scene 4
     * re-enables play and upgrade and starts the end media.
     */
    public void readyForSceneChange()
    {
        Log.d(TAG, "sceneListener()");
        int maxScene = 1;
        for (int i = 0; i < mLogics.size(); ++i)
        {
            if (maxScene < mLogics.get(i).scene)
            {
                maxScene = mLogics.get(i).scene;
            }
        }
        if (mScene < maxScene)
        {
            setScene(mScene + 1);
        }
        else
        {
            addTouchListener(R.id.play);
            addTouchListener(R.id.upgrade);
            playEndMovie();
        }
    }
    /**
     * Creates the end media player now; after MOVIE_DELAY it swaps in the final-scene and
     * play-again images, fades the menu in and starts playback.
     */
    public void playEndMovie()
    {
        endPlayer = MediaPlayer.create(this, R.raw.end);
        
        final Handler h = new Handler() 
        {
            public void handleMessage(Message msg) 
            {
                View end = findViewById(R.id.main);
                if (end != null)
                {
                    ((ImageView)end).setImageResource(R.drawable.final_scene);
                }
                end = findViewById(R.id.play);
                if (end != null)
                {
                    ((ImageView)end).setImageResource(R.drawable.play_again);
                }
                animateImage(R.id.main_layout, R.anim.fade_in);
                animateImage(R.id.play, R.anim.delayed_fade_in);
                animateImage(R.id.upgrade, R.anim.delayed_fade_in);
                endPlayer.start();
            }
        };
        h.sendEmptyMessageDelayed(0, MOVIE_DELAY);
    }
    
    /**
     * Plays queued sounds one at a time on its own thread. playAudio adds to a bounded queue, and
     * run takes each entry, waits its delay, plays it on the activity's shared MediaPlayer and
     * waits for it to finish, so sounds never overlap. It is also the player's completion
     * listener.
     */
    public class AudioThread extends Thread implements MediaPlayer.OnCompletionListener 
    {
        /**
         * File of the sound playing or last played, read by onCompletion to tell what finished.
         */
        private String mAudioFile;
        private ArrayBlockingQueue<SoundDelay> mSounds;
        
        private class SoundDelay 
        {
            protected String mAudioFile;
            protected int mDelay;
            protected SoundDelay(String audioFile, int delay)
            {
                mAudioFile = audioFile;
                mDelay = delay;
            }               
        }
        
        public AudioThread()
        {
            // Holds at most 20 pending sounds; add throws IllegalStateException when the queue is
            // full.
            mSounds = new ArrayBlockingQueue<SoundDelay>(20);
        }
        
        public void playAudio(String audioFile)
        {
            playAudio(audioFile, 0);
        }
        
        public void playAudio(String audioFile, int delay)
        {
            mSounds.add(new SoundDelay(audioFile, delay));
        }
        
        public void run()
        {
            while (true)
            {
                try
                {
                    // take() blocks until a sound is queued.
                    SoundDelay soundDelay = mSounds.take();
                    mAudioFile = soundDelay.mAudioFile;
                    int delay = soundDelay.mDelay;
                    if (delay > 0)
                    {
                        sleep(delay);
                    }
                    MediaPlayer player = mMediaPlayer;    // onStop may release and null it meanwhile
                    // An entry with a null or empty file name, or one taken after the player was
                    // released, is consumed without playing.
                    if ((mAudioFile != null) && (mAudioFile.length() > 0) && (player != null))
                    {
                        AssetFileDescriptor afd = getAssets().openFd(mAudioFile);
                        if (afd != null)
                        {
                            if (afd.getLength() > 0)
                            {
                                Log.d(TAG, "audio thread: mDelay=" + soundDelay.mDelay + " audioFile=" + mAudioFile);
                                // reset puts the shared player back to idle so it accepts a new
                                // data source after the previous track.
                                player.reset();
                                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                                player.prepare();
                                player.start();
                                // Polling holds this thread for the whole track, which is what
                                // keeps the queue in order; the sleep afterwards spaces sounds at
                                // least 100 ms apart.
                                while (player.isPlaying())
                                {
                                    sleep(AUDIO_BUSY_DELAY);
                                }
                                sleep(AUDIO_BUSY_DELAY);
                            }
                            else
                            {
                                Log.e(TAG, "Empty audio file " + mAudioFile);
                            }
                            afd.close();
                        }
                        else
                        {
                            Log.e(TAG, "Unable to load audio file " + mAudioFile);                      
                        }
                    }
                }
                catch (IOException e)
                {
                    Log.e(TAG, "Trouble playing audio file " + mAudioFile);
                }
                catch (InterruptedException e)
                {
                    Log.e(TAG, "Audio interruption error: " + e.getMessage(), e);
                    // Interruption is the only way out of the loop.
                    return;
                }
                catch (IllegalStateException e)
                {
                    // A player state error is logged and the loop moves on to the next sound.
                    Log.e(TAG, "Audio state error: " + e.getMessage(), e);
                }
            }
        }
        
        /**
         * While waitingOnCompletion holds, an end with an empty queue is passed to audioCompleted
         * with the file name; otherwise only the end of "you_did_it.mp3" counts, as one of the two
         * events behind readyForSceneChange.
         */
        public void onCompletion(MediaPlayer mp)    
        {
            if (waitingOnCompletion)
            {
                if (mSounds.peek() == null)
                {
                  audioCompleted(mAudioFile);
                }
            }
            else if (mAudioFile.equals("you_did_it.mp3"))
            {
                if (readyForSceneChange)
                {
                    readyForSceneChange();
                }
                else
                {
                    readyForSceneChange = true;
                }
            }
        }
        
        /**
         * Drops every sound not yet taken; the one already playing keeps going.
         */
        public void flushOutAllWaitingAudio()
        {
            mSounds.clear();
        }
    }
    
    /**
     * A ScaleAnimation built as the identity whose frame matrix is replaced by one that starts at
     * scale 1/scale with offset (x, y) and moves linearly to the identity as interpolated time
     * goes from 0 to 1.
     */
    class MoveAnimation extends ScaleAnimation
    {
        private float    mX;
        private float    mY;
        private float    mScale;
        
        public MoveAnimation(float scale, float x, float y)
        {
            super(1.0f, 1.0f, 1.0f, 1.0f);
            mScale = scale;
            mX = x;
            mY = y;
        }
        
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t)
        {
            // Overrides getMatrix so the matrix is computed from the stored time each time it is
            // read.
            class MoveTransformation extends Transformation
            {
                private float mX;
                private float mY;
                private float mScale;
                private float mInterpolatedTime;
                
                MoveTransformation(float scale, float x, float y, float interpolatedTime)
                {
                    super();
                    mScale = scale;
                    mX = x;
                    mY = y;
                    mInterpolatedTime = interpolatedTime;
                }
                
                public Matrix getMatrix()
                {
                    mMatrix.reset();
                    // At time 0.5 with mScale 0.5 and offset (200, 80): t = 0.5, scale = 1 + (2 -
                    // 1) * 0.5 = 1.5, and the shift is (100, 40).
                    float t = 1.0f - mInterpolatedTime;
                    float scale = 1.0f + ((1.0f / mScale) - 1.0f) * t;
                    mMatrix.setScale(scale, scale);
                    mMatrix.postTranslate(t * mX, t * mY);
                    return mMatrix;
                }
            };
            MoveTransformation transformation = new MoveTransformation(mScale, mX, mY, interpolatedTime);
            transformation.setTransformationType(Transformation.TYPE_MATRIX);
            // Copies this transformation, matrix included, into the one the framework applies for
            // this frame.
            t.set(transformation);
        }
    }

    /**
     * The animation half of the scene-change latch, attached only to the last clue's flight: it
     * calls readyForSceneChange if the audio side already set the flag, and sets it otherwise.
     */
    class SceneListener implements Animation.AnimationListener
    {
        public void onAnimationEnd(Animation animation)
        {
            if (readyForSceneChange)
            {
                readyForSceneChange();
            }
            else
            {
                readyForSceneChange = true;
            }
        }
        public void onAnimationRepeat(Animation animation) {}
        public void onAnimationStart(Animation animation) {}        
    }
}
