/*
 * Places one full-screen ad view in the holder layout and ends the activity once the ad flow is
 * over. afterViews shows a loading dialog, builds the AdSpace, adds it to the holder and wires the
 * listeners through initEvents; getTakeover does the same without the dialog. The listeners hide
 * the dialog when an ad starts presenting or an error arrives, and call close when no ad is
 * received, the ad is dismissed or closed, or an error is reported. The other callbacks only log.
 * On API 16 and below the activity finishes without building any view.
 */
package se.norsaria.fotbollskampen;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bellemex.AdInfo;
import com.bellemex.AdSpace;
import com.bellemex.adspace.models.AnimationDirection;
import com.bellemex.adspace.models.MediaType;
import com.bellemex.adspace.models.PrefetchStatus;
import com.bellemex.exception.ExceptionTypes;
import com.bellemex.interfaces.AdAnimationEventListener;
import com.bellemex.interfaces.AdErrorEventListener;
import com.bellemex.interfaces.AdEventListener;
import com.bellemex.interfaces.AdMediaEventListener;

/**
 * Hosts a full-screen Bellemex ad. The activity finishes itself when the ad is dismissed or
 * closed, when no ad is received, when the ad fails, or when the device is on API 16 or below.
 */
public class AdActivity extends BaseABActivity {
	/**
	 * Replaced by each afterViews or getTakeover call; initEvents registers the listeners on
	 * whatever instance this holds.
	 */
	private AdSpace myAdSpace;

	/**
	 * Holds the dialog from the latest showProgress(true) and stays null until then.
	 */
	ProgressDialog progress;

	boolean shown = false;

	private String TAG = "BellemexAd";

	boolean doClose = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
	}

	public void afterViews() {
		// Only API 17 and above builds the ad view; for example, on API 16 the else branch
		// finishes the activity at once.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			// The dialog opened here is dismissed by onNoAdRecieved, onAdPresenting,
			// onAdPresented or onFailedWithError.
			showProgress(true);
			try {
				Log.e("", "Sdk > 16");
				if (myAdSpace != null) {
					myAdSpace = null;
				}
				// Create the AdSpace View
				myAdSpace = new AdSpace(this, "YOUR_BELLEMEX_SID", true, false);

				// MATCH_PARENT in both directions so the ad view fills the holder.
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				myAdSpace.setLayoutParams(layoutParams);

				myAdSpace.setGravity(15);
				// The holder must be a ViewGroup for the cast below; the ad view is added as one
				// of its children.
				View view = findViewById(R.id.holder);
				((ViewGroup) view).addView(myAdSpace);
				Log.e("", "isshown" + myAdSpace.isShown());

				// Initialize callbacks
				initEvents();
			} catch (NoClassDefFoundError e) {
				// The error is only printed here and finish is not called.
				e.printStackTrace();
			}
		} else {

			finish();
		}
	}

	/**
	 * Repeats the afterViews setup without opening a loading dialog, so nothing from showProgress
	 * is waiting to be dismissed; each call adds one more AdSpace child to the holder.
	 */
	public void getTakeover() {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			try {
				Log.e("", "Sdk > 16");
				// Create the AdSpace View
				myAdSpace = new AdSpace(this, "YOUR_BELLEMEX_SID", true, false);

				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				myAdSpace.setLayoutParams(layoutParams);

				myAdSpace.setGravity(15);

				View view = findViewById(R.id.holder);
				((ViewGroup) view).addView(myAdSpace);
				Log.e("", "isshown" + myAdSpace.isShown());

				// Initialize callbacks
				initEvents();
			} catch (NoClassDefFoundError e) {
				e.printStackTrace();
			}
		} else {
			finish();
		}
	}

	/**
	 * Must run after myAdSpace is created, since it registers the listener fields below on that
	 * instance.
	 */
	private void initEvents() {
		// Sets the listener to receive important AdSpace notifications
		myAdSpace.setAdEventListener(adEventListener);
		// Sets the listener to receive important AdSpace errors notifications
		myAdSpace.setAdErrorEventListener(adErrorListener);
		// Sets the listener to receive important AdSpace animation notifications
		myAdSpace.setAdAnimationEventListener(adAnimationListener);
		// Sets the listener to receive important AdSpace media notifications
		myAdSpace.setAdMediaEventListener(adMediaEventListener);

	}

	// All callback triggers are to be implemented.
	private AdEventListener adEventListener = new AdEventListener() {
		@Override
		public void onPrefetchAd(AdSpace sender, PrefetchStatus status) {
			Log.d(TAG, "onPrefetchAd");
		}

		@Override
		public void onNoAdRecieved(AdSpace sender) {
			// No ad to show: the dialog is hidden first, then the activity finishes.
			showProgress(false);
			Log.d(TAG, "onNoAdRecieved");
			close();
		}

		@Override
		public void onAdLoading(AdSpace sender) {
			Log.d(TAG, "onAdLoading");
		}

		@Override
		public void onAdLoaded(AdSpace sender, AdInfo.AdType adType) {
			Log.d(TAG, "onAdLoaded");
		}

		@Override
		public void onAdDismissed(AdSpace sender, boolean animated, AdInfo.AdType adType) {
			Log.e("", "onaddismissed");
			// Dismissal ends the activity without touching the dialog.
			close();

		}

		@Override
		public void onAdDismissing(AdSpace sender, boolean animated, AdInfo.AdType adType) {
			Log.e("", "onaddismissing");

		}

		@Override
		public void onAdPresented(AdSpace sender, boolean animated, AdInfo.AdType adType) {
			// onAdPresenting and onAdPresented both hide the dialog, so it goes away on whichever
			// arrives first.
			showProgress(false);
			Log.e("", "onadpresented");
		}

		@Override
		public void onAdPresenting(AdSpace sender, boolean animated, AdInfo.AdType adType) {
			showProgress(false);
		}

		@Override
		public void onAdClosed(AdSpace sender, AdInfo.AdType adType) {
			Log.e("", "onadclosed");
			// Closing the ad ends the activity, as dismissal does.
			close();
		}

		@Override
		public void onAdClosing(AdSpace sender, AdInfo.AdType adType) {
			Log.e("", "onadclosing");
		}


	};

	/**
	 * An error ends the activity as a missing ad does.
	 */
	private AdErrorEventListener adErrorListener = new AdErrorEventListener() {
		@Override
		public void onFailedWithError(Object sender, ExceptionTypes type, String message, Exception exception) {
			Log.d(TAG, "onFailedWithError : error message # " + message);
			// The dialog is hidden before close, in the same order as onNoAdRecieved.
			showProgress(false);
			close();
		}
	};

	/**
	 * These callbacks only log and do not affect the dialog or the activity's lifetime.
	 */
	private AdAnimationEventListener adAnimationListener = new AdAnimationEventListener() {
		@Override
		public void onAnimatingIn(AdSpace sender, int finalWidth, int finalHeight, int xPosition, int yPosition) {
			Log.d(TAG, "onAnimatingIn");
		}

		@Override
		public void onAnimatedIn(AdSpace sender, int finalWidth, int finalHeight, int xPosition, int yPosition) {
			Log.d(TAG, "onAnimatedIn");
		}

		@Override
		public void onAnimatingOut(AdSpace sender, int finalWidth, int finalHeight, int xPosition, int yPosition) {
			Log.d(TAG, "onAnimatingOut");
		}

		@Override
		public void onAnimatedOut(AdSpace sender, int finalWidth, int finalHeight, int xPosition, int yPosition) {
			Log.d(TAG, "onAnimatedOut");
		}

		@Override
		public void onAdCollapsed(AdSpace sender, AnimationDirection collapsedDirection, int finalWidth, int finalHeight) {
			Log.d(TAG, "onCollapseAd");
		}

		@Override
		public void onAdExpanded(AdSpace sender, AnimationDirection expandDirection, int finalWidth, int finalHeight) {
			Log.d(TAG, "onExpandAd");
		}

		@Override
		public void onAdResized(AdSpace sender, int finalWidth, int finalHeight) {
			Log.d(TAG, "onAdResized");
		}

	};

	/**
	 * Media callbacks only log as well.
	 */
	private AdMediaEventListener adMediaEventListener = new AdMediaEventListener() {
		@Override
		public void onMediaStarting(AdSpace sender, MediaType mediaType) {
			Log.d(TAG, "onMediaStarting");
		}

		@Override
		public void onMediaCompleted(AdSpace sender, MediaType mediaType) {
			Log.d(TAG, "onMediaCompleted");
		}

		@Override
		public void onMediaStopped(AdSpace sender, MediaType mediaType) {
			Log.d(TAG, "onMediaStopped");
		}
	};


	/**
	 * Each ending path in the listeners goes through this method.
	 */
	public void close() {
		finish();
	}


	/**
	 * true opens an indeterminate dialog and stores it; false dismisses it, and if no dialog was
	 * shown yet the null reference throws inside the try, where the exception is caught and
	 * printed.
	 */
	public void showProgress(boolean show) {

		if (show)
			progress = ProgressDialog.show(this, getString(R.string.LOADING_TOAST),
					getString(R.string.PLEASE_WAIT), true);
		else
			try {
				progress.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
}
