/*
 * An activity that drives one MediaRecorder through a single start and stop cycle. The recorder
 * field is the only state: null means idle, otherwise a recording is running. The button click and
 * the duration listener share finishRecording, which stops, releases, returns the file's URI and
 * closes the activity; onDestroy cleans up whenever the field is still set.
 */
package com.obvarel.usa_shopping_global_shipping.soundrecorder;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.io.File;

/**
 * Records audio from the microphone into a 3GPP file. One button starts and stops; stopping, or
 * reaching the optional MediaStore.EXTRA_DURATION_LIMIT (seconds), returns the file's URI as the
 * result data. Leaving without stopping discards the recording.
 */
public class SoundRecorder extends Activity {

	private static final String TAG = SoundRecorder.class.getSimpleName();

	private MediaRecorder recorder;
	private File recording;
	private Button recordButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sound_recorder);

		recordButton = (Button) findViewById(R.id.sound_recorder_button);
		recordButton.setText(Utils.getLocalString("recordButton", "Record"));
		recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The field is non-null only between a successful start and its release, so it
				// tells which step a click means.
				if (recorder == null) {
					startRecording();
				} else {
					finishRecording();
				}
			}
		});
	}

	private void startRecording() {
		// Each start creates a new file object, so a failed earlier attempt is never reused.
		recording = new File(SnappiiApplication.getInstance().getFileManager().getCacheDir(), Utils.Guid() + ".3gp");
		recorder = new MediaRecorder();
		try {
			// MediaRecorder needs source, then format, then encoder and output file, all before
			// prepare.
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(recording.getAbsolutePath());
			// A missing extra reads as 0, which, like any negative value, sets no limit.
			int limit = getIntent().getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0);
			if (limit > 0) {
				// Seconds to milliseconds: a limit of 30 becomes 30000.
				recorder.setMaxDuration(limit * 1000);
				recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
					@Override
					public void onInfo(MediaRecorder mr, int what, int extra) {
						if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
							finishRecording();
						}
					}
				});
			}
			recorder.prepare();
			recorder.start();
			recordButton.setText(Utils.getLocalString("stopButton", "Stop"));
		} catch (Exception e) {
			Log.e(TAG, "On start recording", e);
			// Nulling the field lets the next click try a fresh start instead of stopping a
			// recorder that never started.
			releaseRecorder();
			Toast.makeText(this, Utils.getLocalString("error", "Error"), Toast.LENGTH_SHORT).show();
		}
	}

	private void finishRecording() {
		// stop must run before release so the file is complete when its URI is returned.
		recorder.stop();
		releaseRecorder();
		setResult(RESULT_OK, new Intent().setData(Uri.fromFile(recording)));
		finish();
	}

	private void releaseRecorder() {
		recorder.release();
		recorder = null;
	}

	@Override
	protected void onDestroy() {
		// A recording still running here was not confirmed, so it is dropped.
		if (recorder != null) {
			try {
				// stop throws a RuntimeException if nothing valid was recorded yet; catching it
				// lets release and deletion still run.
				recorder.stop();
			} catch (RuntimeException e) {
				Log.e(TAG, "On stop recording", e);
			}
			releaseRecorder();
			recording.delete();
		}
		super.onDestroy();
	}
}
