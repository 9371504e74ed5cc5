/*
 * Decides on each call whether to show a full-screen popup promoting another game and, if so,
 * builds it around an embedded YouTube player. shouldShow keeps a staged countdown in
 * SharedPreferences and stops for good once the promoted package is found installed. show inflates
 * the layout, starts the countdown that reveals the close button, sizes the player once layout is
 * known, and wires the fullscreen, back-press, close and store-link handlers. Static fields carry
 * the fullscreen state, the orientation before fullscreen and the playlist position between these
 * callbacks. The MainActivity passed to show supplies orientation control, the lifecycle and
 * back-press dispatch.
 */
package se.cyreno.selfpromo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayerView;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerFullScreenListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerInitListener;

import java.util.ArrayList;
import java.util.List;

import se.cyreno.skate2.MainActivity;
import se.cyreno.skate2.R;

public class BMX2YoutubePopup
{
	/**
	 * When true, shouldShow returns true before reading or advancing any stored counter.
	 */
	private static boolean DEBUG_ALWAYS_SHOW = false;
	private static final String PREFS_KEY = "se.cyreno.touchgrindbmx2.promo";
	private static final String CURR_INTERVAL_KEY = "current_interval";
	private static final String CURR_STAGE_KEY = "current_stage";
	private static final String SHOWS_LEFT_KEY = "current_show";
	private static final String WAS_INSTALLED_KEY = "was_installed";
	private static final String TAG = "BMX2YoutubePopup";
	private static final String YT_API_KEY = "YOUR_YOUTUBE_API_KEY";
	/**
	 * Seconds before the close button appears; show passes one less than this to delay because
	 * delay counts down to zero inclusive.
	 */
	private static int CLOSE_BUTTON_DELAY = 5;

	/**
	 * One phase of the schedule: the popup is due on every interval-th call to shouldShow, for
	 * total_shows showings, before the next phase starts.
	 */
	private static class Stage
	{
		public int interval;
		public int total_shows;

		Stage(int interval, int total_shows)
		{
			this.interval    = interval;
			this.total_shows = total_shows;
		}
	}

	/**
	 * Phases run in order with gaps of 3, 5 and 10 calls; once the stored stage passes the last
	 * one, shouldShow always returns false.
	 */
	private static final Stage[] stages = new Stage[]
	{
		new Stage(3, 3), new Stage(5, 3), new Stage(10, 3)
	};

	/**
	 * Shared by the fullscreen listener, the back-press listener and the close button of the open
	 * popup.
	 */
	private static boolean fullscreen = false;
	private static int enterFSorientation = Configuration.ORIENTATION_UNDEFINED;
	private static boolean mainLayoutIsLandscape = false;
	private static List<String> videos = new ArrayList<String>();
	/**
	 * Static, so it is not reset when a new popup opens.
	 */
	private static int currVideo = 0;

	/**
	 * Counts the package as installed when PackageManager returns info for it; the not-found
	 * exception, or any other, gives false.
	 */
	public static boolean isInstalled(PackageManager manager, String uri) 
	{
		try 
		{
			manager.getPackageInfo(uri, 0);
			return true;
		} 
		catch (Exception e) 
		{
			return false;
		}
	}

	/**
	 * Shows currentSecondsLeft+1 as text and the same share of maxSecondsLeft+1 in the bar, then
	 * reruns itself a second later with one less. One second after the tick at zero it hides both
	 * and shows the close button. From show with 4 and 4 the labels run 5, 4, 3, 2, 1 at 100, 80,
	 * 60, 40 and 20 percent, and the button appears after five seconds.
	 */
	public static void delay(TextView countdownText, ProgressBar progressBar, ImageButton closeButton, int currentSecondsLeft, int maxSecondsLeft)
	{
		countdownText.setText(String.valueOf(currentSecondsLeft + 1));
		// The animated overload of setProgress exists only from API 24.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			progressBar.setProgress((int)((float)(currentSecondsLeft+1) / (float)(maxSecondsLeft+1) * 100f), true);
		else
			progressBar.setProgress((int)((float)(currentSecondsLeft+1) / (float)(maxSecondsLeft+1) * 100f));

		// Posting on the text view runs each tick on the UI thread, so the views can be changed
		// directly.
		countdownText.postDelayed(new Runnable() 
		{
			@Override
			public void run() 
			{
                if (currentSecondsLeft > 0) 
                	delay(countdownText, progressBar, closeButton, currentSecondsLeft-1, maxSecondsLeft);
                else
            	{
            		closeButton.setVisibility(View.VISIBLE);
            		progressBar.setVisibility(View.GONE);
            		countdownText.setVisibility(View.GONE);
            	}
            }
        }, 1000);
	}

	/**
	 * Advances the schedule by one call and says whether this call is a showing. With empty prefs
	 * the stored interval reads 0, so the first call computes -1, stores stage 0's interval 3,
	 * reads the default 3 shows, stores 2 and returns true. The next two calls store 2 and 1 and
	 * return false, and the third shows again. Each value is committed at once, so the count
	 * survives a restart.
	 */
	private static boolean shouldShow(Context context)
	{
    	if(DEBUG_ALWAYS_SHOW)
    		return true;

    	SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefs.edit();

    	// if the game was installed, don't show
    	boolean bwasInstalled = prefs.getBoolean(WAS_INSTALLED_KEY, false);
    	if(bwasInstalled)
    		return false;

    	// Once the package is seen, the flag makes later calls return before querying it, even if
    	// it is removed again.
    	boolean binstalled = isInstalled(context.getPackageManager(), "se.cyreno.touchgrindbmx2");
    	if(binstalled)
    	{
    		editor.putBoolean(WAS_INSTALLED_KEY, true).commit();
    		return false;
    	}

		int stage = prefs.getInt(CURR_STAGE_KEY, 0);
    	if(stage >= stages.length) // we have gone through all the stages
    		return false;

    	// update the current counter
		int interval = prefs.getInt(CURR_INTERVAL_KEY, 0) - 1;
    	if(interval > 0)
    		editor.putInt(CURR_INTERVAL_KEY, interval).commit();
    	else
    	{
    		// show this time, reset counter to stage's max value
    		editor.putInt(CURR_INTERVAL_KEY, stages[stage].interval).commit();

    		// now update how many shows we have left
    		int showsLeft = prefs.getInt(SHOWS_LEFT_KEY, stages[stage].total_shows) - 1;
    		// After a stage's three showings the next due call finds -1 here, moves to the next
    		// stage and shows nothing; that stage's first showing comes at its following due call.
    		if(showsLeft < 0)
    		{
    			// no shows left in this stage, move on to the next one
    			stage += 1;
    			editor.putInt(CURR_STAGE_KEY, stage).commit();
    			// Guards the array read past the last stage; the stored stage then equals
    			// stages.length and the check above ends the schedule.
    			if(stage < stages.length)
    				editor.putInt(SHOWS_LEFT_KEY, stages[stage].total_shows).commit();
    			return false;
    		}
    		editor.putInt(SHOWS_LEFT_KEY, showsLeft).commit();

    		return true; // show the promo!
    	}

		return false;
	}

    /**
     * Returns at once unless shouldShow allows a showing; view serves only as the anchor for
     * showAtLocation.
     */
    public static void show(final MainActivity context, View view, float elevation) 
    {
    	// check if we should show this promo
    	if(!shouldShow(context))
    		return;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.bmx2_youtube_popup, null);

        // create the popup window
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;
        // MATCH_PARENT in both directions makes the popup cover the whole window.
        final PopupWindow window = new PopupWindow(popupView, width, height);

        final RelativeLayout mainLayout = (RelativeLayout) popupView.findViewById(R.id.MainLayout);
        final LinearLayout       videoLayout = (LinearLayout) popupView.findViewById(R.id.VideoLayout);
        final YouTubePlayerView  ytView = (YouTubePlayerView) popupView.findViewById(R.id.youtube_view);
        final ImageButton     closeButton = (ImageButton) popupView.findViewById(R.id.CloseButton);
        final ImageView              logo = (ImageView) popupView.findViewById(R.id.logo);
        final RelativeLayout closeButtonView = (RelativeLayout) popupView.findViewById(R.id.CloseButtonView);
        final Button      downloadButton = (Button) popupView.findViewById(R.id.DownloadButton);
        TextView       promoText = (TextView) popupView.findViewById(R.id.promo_text);
        ProgressBar     progressBar = (ProgressBar) popupView.findViewById(R.id.progressBar);
        TextView       countdownText = (TextView) popupView.findViewById(R.id.countdown);

        Typeface tf = Typeface.createFromAsset(context.getAssets(), "Fonts/ElsnerMedium.otf");
        Typeface bf = Typeface.createFromAsset(context.getAssets(), "Fonts/ElsnerBold.otf");
        promoText.setTypeface(tf);
        downloadButton.setTypeface(bf);
        countdownText.setTypeface(bf);

        // Hidden until delay's countdown ends; the back handler checks this same visibility.
        closeButton.setVisibility(View.GONE);
        delay(countdownText, progressBar, closeButton, CLOSE_BUTTON_DELAY-1, CLOSE_BUTTON_DELAY-1);

        // Posted so that sizes are read after layout. In landscape the player gets a third of the
        // layout height and keeps its current aspect ratio: a 1920x1080 layout gives 360 px, and a
        // 1080x608 player becomes about 639x360.
        ytView.post(new Runnable()
        {
        	public void run()
        	{
        		if(mainLayout.getWidth() > mainLayout.getHeight())
        		{
        			BMX2YoutubePopup.mainLayoutIsLandscape = true;

        			float lsHeight = ((float)mainLayout.getHeight()) / 3;
        			float aspectRatio = ((float)ytView.getWidth()) / ytView.getHeight();

        			ViewGroup.LayoutParams ytViewParams = ytView.getLayoutParams();
        			ytViewParams.width  = (int)(aspectRatio * lsHeight);
        			ytViewParams.height = (int)lsHeight;
        			ytView.setLayoutParams(ytViewParams);

        			// fix the parent layout as well
                	ViewGroup.LayoutParams videoLayoutParams = videoLayout.getLayoutParams();
            		videoLayoutParams.width  = LinearLayout.LayoutParams.WRAP_CONTENT;
            		videoLayoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
            		videoLayout.setLayoutParams(videoLayoutParams);
        		}
        		else
        			BMX2YoutubePopup.mainLayoutIsLandscape = false;
        	}
        });

        // As an observer the player follows the activity's lifecycle until the dismiss listener
        // removes it.
        context.getLifecycle().addObserver(ytView);
        // however the popup closes, the player goes with it
        window.setOnDismissListener(new PopupWindow.OnDismissListener()
        {
        	@Override
        	public void onDismiss()
        	{
        		context.getLifecycle().removeObserver(ytView);
        		ytView.release();
        	}});

        ytView.addFullScreenListener(new YouTubePlayerFullScreenListener() 
        {
			@Override
			public void onYouTubePlayerEnterFullScreen() 
			{
	        	BMX2YoutubePopup.fullscreen = true;
	        	// Saved so that leaving fullscreen, or closing the popup while in it, can restore
	        	// the orientation.
	        	BMX2YoutubePopup.enterFSorientation = context.getOrientation();

	        	// force orientation 
	        	context.setOrientation(Configuration.ORIENTATION_LANDSCAPE);

	        	// make player as big as possible
            	ViewGroup.LayoutParams ytViewParams = ytView.getLayoutParams();
	        	ytViewParams.width  = LinearLayout.LayoutParams.MATCH_PARENT;
	        	ytViewParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
	        	ytView.setLayoutParams(ytViewParams);

            	// hide the logo
	        	logo.setVisibility(View.GONE);
	        	closeButtonView.setVisibility(View.GONE);

        	  	// Only a landscape layout narrowed the video column, so only then is it widened to
        	  	// fill the screen.
        	  	if(mainLayoutIsLandscape)
        		{
	        		ViewGroup.LayoutParams videoLayoutParams = videoLayout.getLayoutParams();
	            	videoLayoutParams.width  = LinearLayout.LayoutParams.MATCH_PARENT;
	            	videoLayoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
	            	videoLayout.setLayoutParams(videoLayoutParams);
        		}
			}

			@Override
			public void onYouTubePlayerExitFullScreen() 
			{
	        	BMX2YoutubePopup.fullscreen = false;

	        	// restore orientation
        		context.setOrientation(BMX2YoutubePopup.enterFSorientation);

	        	// restore player size
            	ViewGroup.LayoutParams ytViewParams = ytView.getLayoutParams();
	        	ytViewParams.width  = LinearLayout.LayoutParams.MATCH_PARENT;
	        	ytViewParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
	        	ytView.setLayoutParams(ytViewParams);

            	// restore the logo
	        	logo.setVisibility(View.VISIBLE);
	        	closeButtonView.setVisibility(View.VISIBLE);

        	  	// Puts back the narrow column set by the post runnable in show.
        	  	if(mainLayoutIsLandscape)
				{
	        		ViewGroup.LayoutParams videoLayoutParams = videoLayout.getLayoutParams();
	            	videoLayoutParams.width  = LinearLayout.LayoutParams.WRAP_CONTENT;
	            	videoLayoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
	            	videoLayout.setLayoutParams(videoLayoutParams);
				}
			}
        });

        ytView.initialize(new YouTubePlayerInitListener() 
        {
        	@Override
            public void onInitSuccess(final YouTubePlayer youTubePlayer)
        	{ 		
                youTubePlayer.addListener(new AbstractYouTubePlayerListener() 
                {
                    @Override
                    public void onReady() 
                    {
                    	videos.add("5fKSqonRlSA");
                    	videos.add("cLUERRrVmvs");
                    	videos.add("MBoLpa_W3Tk");
                    	videos.add("x89c7laJ0Eg");
                    	videos.add("tUO75DWkLqk");
                    	videos.add("DE2Z1yoBVB0");
                    	videos.add("j4FUxJ1gjbI");
                    	videos.add("XS4lrOH2JPM");

                        // Playback starts with the first ID at 0 seconds; onStateChange moves on
                        // to the others.
                        youTubePlayer.loadVideo(videos.get(0), 0);
                    }

                	@Override
                	public void onStateChange(PlayerConstants.PlayerState state) 
                	{
                		// Each finished video loads the next ID and wraps to index 0 after the
                		// last, so the list loops while the popup is open.
                		if(state == PlayerConstants.PlayerState.ENDED)
                		{
                			currVideo++;
                			if(currVideo >= videos.size())
                				currVideo = 0;
                			youTubePlayer.loadVideo(videos.get(currVideo), 0);
                		}
                	}});
            }
        }, true);

        // handle back press to close window and allow showing again
        final MainActivity.BackPressListener backPressListener = new MainActivity.BackPressListener() 
        {
			@Override
        	public boolean onBackPressed() 
			{
        		// first dismiss fullscreen for window
        		if(BMX2YoutubePopup.fullscreen)
        			ytView.exitFullScreen();
        		else if(closeButton.getVisibility() == View.VISIBLE)
        		{
        			window.dismiss();

					// The anonymous listener itself, captured so the Runnable can unregister it.
					final MainActivity.BackPressListener listener = this;
	                context.runOnUiThread(new Runnable() 
	                {
	                    @Override
	                    public void run() 
	                    {
							context.removeBackPressListener(listener);
	                    }});
        		}

				return true;
			}
        };
        context.addBackPressListener(backPressListener);

        // close button listener
        closeButton.setOnClickListener(new View.OnClickListener() 
        {
        	@Override
        	public void onClick(View v)
        	{
        		// Brings back the orientation saved on entering fullscreen before the popup goes
        		// away.
        		if(BMX2YoutubePopup.fullscreen)
            		context.setOrientation(BMX2YoutubePopup.enterFSorientation);
           		window.dismiss();
           		// Unregistering stops the back handler from acting on a window that is already
           		// dismissed.
           		context.removeBackPressListener(backPressListener);
        	}});

        // download game button listener
        downloadButton.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				// go to google store
				Intent intent = new Intent(Intent.ACTION_VIEW);
                // A market URI opens the store listing for the promoted package.
                intent.setData(Uri.parse("market://details?id=se.cyreno.touchgrindbmx2"));
                context.startActivity(intent);
			}});

        // set the popup's elevation explicitly
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        	window.setElevation(elevation);

        // show the popup window exactly in the center
        window.showAtLocation(view, Gravity.CENTER, 0, 0);
    }
}
