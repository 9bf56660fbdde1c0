/*
 * Embeds a YouTube player fragment in a frame for one configured control and plays the video whose
 * id is the bound value's text. The constructor inflates the layout and adds the fragment.
 * setValue stores the value and starts fragment initialization with this view as the listener. The
 * success callback then reads that stored value, cues the video and installs a fullscreen
 * listener. So construction must come before setValue, and the value must be stored before
 * initialize is called, which setValue already does.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiFrame;
import com.obvarel.usa_shopping_global_shipping.interfaces.SViewListener;

public class SYoutubeView extends FrameLayout implements YouTubePlayer.OnInitializedListener, SView
{
	private SValue sValue;

	private String key = "YOUR_YOUTUBE_API_KEY";

	private YouTubePlayerFragment fragment;

	/**
	 * True once the external player has been launched from the fullscreen listener; the listener's
	 * next fullscreen event resets it.
	 */
	boolean fullScreen = false;

	String controlId;
	private static final String TAG = SYoutubeView.class.getName();
	SnappiiFrame frame;

	public SYoutubeView(Context context, String controlId)
	{
		super(context);
		// The configured control is looked up by id only to take its frame as this view's starting
		// frame.
		SnappiiButton thisControl = SnappiiApplication.getConfig().getControlById(controlId);
		this.controlId = controlId;

		frame = thisControl.getFrame();

		Activity activity = (Activity) getContext();
		LayoutInflater inflater = activity.getLayoutInflater();
		// Inflating with attachToRoot true puts the youtubeBox container in this view before the
		// transaction below adds the fragment to it.
		inflater.inflate(R.layout.youtubeview, this, true);
		fragment = new YouTubePlayerFragment();
		FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
		transaction.add(R.id.youtubeBox, fragment);
		transaction.commit();
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, final YouTubePlayer youTubePlayer, boolean wasRestored)
	{
		// A restored player skips cueing and listener setup, so only a fresh initialization
		// configures it.
		if (!wasRestored)
		{

			// The custom-layout flag leaves fullscreen layout changes to this code, which the
			// listener below uses to hand off to another app instead.
			youTubePlayer.setFullscreenControlFlags(YouTubePlayer.FULLSCREEN_FLAG_CUSTOM_LAYOUT);

			youTubePlayer.setShowFullscreenButton(true);
			final String videoId = getValue().getTextValue();
			// cueVideo loads the video without starting playback.
			youTubePlayer.cueVideo(videoId);
			// entering fullscreen opens the video in an external player at the current position
			YouTubePlayer.OnFullscreenListener listener = new YouTubePlayer.OnFullscreenListener()
			{

				@Override
				public void onFullscreen(boolean isFullscreen)
				{
					// Exit events, and any event after a launch, force the player back out of
					// fullscreen. Example: the first tap on fullscreen gives isFullscreen true
					// with fullScreen false, so the else branch launches; the next event sees
					// fullScreen true, forces the player out and resets the flag.
					if (!isFullscreen || fullScreen)
					{
						youTubePlayer.setFullscreen(false);
						fullScreen = false;
					}
					else
					{
						fullScreen = true;
						Activity context = fragment.getActivity();
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("http://www.youtube.com/" + "watch?v=" + videoId + "#t=" + Math.round(youTubePlayer.getCurrentTimeMillis() / 1000)));
						intent.putExtra("finish_on_ended", true);
						intent.putExtra("force_fullscreen", true);
						context.startActivity(intent);
					}
				}
			};
			youTubePlayer.setOnFullscreenListener(listener);
		}
	}

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result)
	{
		// This short generic toast appears on every failure, before the specific dialog or
		// message.
		Toast.makeText(this.getContext(), "error", Toast.LENGTH_SHORT).show();

		if (result.isUserRecoverableError())
		{
			// Recoverable errors get the library's error dialog, using request code 1.
			result.getErrorDialog((Activity) getContext(), 1).show();
		}
		else
		{
			// The format inserts the result's name into the message shown for errors the user
			// cannot resolve.
			String errorMessage = String.format("There was an error initializing the YouTubePlayer (%1$s)", result.toString());
			Toast.makeText(this.getContext(), errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public SnappiiFrame getFrame()
	{
		return frame;
	}

	@Override
	public void setFrame(SnappiiFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public SValue getValue()
	{
		return sValue;
	}

	@Override
	public void setValue(SValue value)
	{
		// A null value is ignored, so the previous value stays and no new initialization starts.
		if (value != null)
		{

			sValue = value;
			// Each non-null value starts a new initialization, and the player callbacks arrive on
			// this view.
			fragment.initialize(key, this);
		}
	}

	@Override
	public String getControlId()
	{
		return controlId;
	}

	@Override
	public void setControlId(String controlId)
	{
		this.controlId = controlId;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable another)
	{

		super.onRestoreInstanceState(another);
	}

	/**
	 * The view raises no events, so the listener is discarded.
	 */
	@Override
	public void setSViewListener(SViewListener viewListener)
	{

	}
}
