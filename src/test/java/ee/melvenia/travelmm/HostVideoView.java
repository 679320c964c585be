package ee.melvenia.travelmm;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVideoView;

/**
 * The host's video engine: Robolectric's VideoView decodes nothing, so, as Android does once a
 * video is opened, each video set on the view reports itself prepared to the view's listener on the
 * main thread. Registered for every run in robolectric.properties.
 */
@Implements(VideoView.class)
public class HostVideoView extends ShadowVideoView {
	@Implementation
	@Override
	protected void setVideoPath(String path) {
		super.setVideoPath(path);
		prepared();
	}

	@Implementation
	@Override
	protected void setVideoURI(Uri uri) {
		super.setVideoURI(uri);
		prepared();
	}

	private void prepared() {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (getOnPreparedListener() != null) getOnPreparedListener().onPrepared(new MediaPlayer());
		});
	}
}
