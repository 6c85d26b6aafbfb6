/*
 * Plays the video whose path comes in the moviePath extra and titles the screen with the
 * dictionaryName extra. Playback and the on-screen controls start only after the video is
 * prepared.
 */
package info.lantador.ebpocketfree;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoActivity extends Activity {

	private VideoView mVideoView;

	private MediaController mMediaController;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

		Intent intent = getIntent();

		String moviePath = intent.getStringExtra("moviePath");
		String dictName = intent.getStringExtra("dictionaryName");

        setContentView(R.layout.video);

        setTitle(dictName);

        mVideoView = (VideoView) findViewById(R.id.video);
        try {
	        mMediaController = new MediaController(this);
	        mVideoView.setMediaController(mMediaController);

	        // Waiting for the prepared callback means getDuration is known. Passing it as the show
	        // timeout keeps the controls visible for as many milliseconds as the video lasts.
	        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
	            public void onPrepared(MediaPlayer mediaPlayer) {
	                mMediaController.show(mVideoView.getDuration());

	                mVideoView.start();
	            }
	        });

	        // Preparation starts here, and onPrepared is called once it completes.
	        mVideoView.setVideoPath(moviePath);
	        mVideoView.requestFocus();
        } catch (Exception e) {
        	;
        }
    }

}
