/*
 * Shows one tour site's cards one page at a time. Each page renders the card's HTML text in a
 * WebView, and a single shared MediaPlayer plays the card's audio. The cards, sites and starting
 * positions come from the launching Intent's extras, and selecting a page starts that card's
 * audio. When a card's audio completes, a timed dialog moves to the next card, opens the next site
 * in SitesActivity, or after the last site returns to the tours screen. A Handler loop keeps the
 * seek bar and time labels in step with the player every 100 ms, and the play/pause, seek and back
 * actions all act on that same player.
 */
package com.melravio.melravio.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melravio.melravio.app.MyApp;
import com.melravio.melravio.customviews.NonSwipeableViewPager;
import com.melravio.melravio.data.Cards;
import com.melravio.melravio.data.Site;
import com.melravio.melravio.provider.Preferences;
import com.melravio.tajmahal.R;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

/**
 * Registers itself as the seek bar's listener, so a drag of the thumb seeks the shared player.
 */
public class ListenActivity extends Activity implements SeekBar.OnSeekBarChangeListener {
	private FloatingActionButton fab;
	/**
	 * Request code passed with the camera permission request and matched again in
	 * onRequestPermissionsResult.
	 */
	public static final int MY_REQUEST_CODE = 1000;

	private TextView actionBarTitleTextView, nextSiteTextView,
			currentProgressTextView, totalLengthTextView;
	private View actionBarView;
	/**
	 * Created once in initializeViews and reset for each card. After stopPlayingAudio releases it,
	 * the catch blocks that see IllegalStateException replace it with a new instance.
	 */
	private MediaPlayer mediaPlayer;
	private ImageView previousImageView, nextImageView, mapOrListImage,
			playPauseImageView;
	/**
	 * Read from the "cards" extra. A card's index here equals its pager position and is the index
	 * playSong takes.
	 */
	private ArrayList<Cards> cardsList;
	private ArrayList<Site> siteList;
	private NonSwipeableViewPager cardsPager;
	private CardsPagerAdapter cardsAdapter;
	/**
	 * All three are read from extras. selectedSitePosition decides whether a next site exists and
	 * is sent on as selectedSitePosition + 1; selectedTourPosition is only passed through.
	 */
	private int selectedCardPosition, selectedSitePosition, selectedTourPosition;
	/**
	 * Holds the latest next-card or next-site dialog, which the countdown timers update and
	 * dismiss.
	 */
	AlertDialog alertDialog;
	private SeekBar audioProgressBar;
	private RelativeLayout bottomTabLayout;
	private LinearLayout seekBarLayout;
	private Preferences mPreferences;

	/* A class to define the PagerAdapter for Cards */
	public class CardsPagerAdapter extends PagerAdapter {
		private Context mContext;
		/**
		 * The same list object the activity passed in, so page count and page content follow the
		 * activity's cards.
		 */
		private ArrayList<Cards> cardsList;

		/* Constructor of the class */
		public CardsPagerAdapter(Context context, ArrayList<Cards> cardsList) {
			mContext = context;
			this.cardsList = cardsList;
		}

		@Override
		public int getCount() {
			// One page per card; an empty list gives a pager with no pages.
			return cardsList.size();
		}

		/**
		 * Builds one page. It inflates the card layout and sets up the WebView with JavaScript and
		 * an error dialog. It wraps the card's listen text in a full HTML document chosen by the
		 * theme and font-size preferences, then loads it with the external files directory as
		 * base.
		 */
		@SuppressLint("SetJavaScriptEnabled")
		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View itemView = inflater.inflate(R.layout.pageritem_cards,
					container, false);
			WebView cardWebView = (WebView) itemView
					.findViewById(R.id.cardWebview);
			cardWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
			// JavaScript is needed for the jQuery and pinch-zoom scripts linked into the page head
			// below.
			cardWebView.getSettings().setJavaScriptEnabled(true);
			// Created before any error occurs, so every error on this page reuses the same dialog.
			final AlertDialog alertDialog = new AlertDialog.Builder(mContext)
					.create();
			cardWebView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Returning true after loading the URL here keeps followed links inside this
					// page's WebView instead of handing them to another app.
					view.loadUrl(url);
					return true;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					// Shows the WebView's error description. The OK handler is empty, so the
					// button only closes the dialog.
					alertDialog.setTitle("Error");
					alertDialog.setMessage(description);
					alertDialog.setButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					alertDialog.show();
				}
			});
			// The argument true also clears the disk cache, not only memory, before this card's
			// document is loaded.
			cardWebView.clearCache(true);
			String body = cardsList.get(position).getCardTextListen();
			// The token's trailing slash is consumed, so the image directory path supplies the
			// separator. For example, "__LOCALIMGPATH__/a.png" becomes <files dir> + <image dir> +
			// "a.png".
			if (body.contains("__LOCALIMGPATH__/")) {
				String imagePath = MyApp.get_cur_cntxt().getExternalFilesDir(
						null)
						+ MyApp.get_monument_image_dirPath();
				body = body.replaceAll("__LOCALIMGPATH__/", imagePath);
			}

			// "small" maps to 12px, "medium" to 16px and "large" to 20px. Any other stored value
			// keeps the 16px default.
			String fontSize = "16px";
			if (mPreferences.getSelectedFontSize().equals("small")) {
				fontSize = "12px";
			} else if (mPreferences.getSelectedFontSize().equals("medium")) {
				fontSize = "16px";
			} else if (mPreferences.getSelectedFontSize().equals("large")) {
				fontSize = "20px";
			}
			String htmlString = "";
			// Only "light" selects site_light.css; every other theme value falls to the dark
			// stylesheet.
			if (mPreferences.getSelectedTheme().equals("light")) {
				htmlString = "<!DOCTYPE html>"
						+ "<html>"
						+ "    <head>"
						+ "        <title>Travel Seeker</title>"
						+ "        <meta charset=\"UTF-8\">"
						+ "        <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">"
						+ "        <LINK href=file:///android_asset/htmlimages/site_light.css type=\"text/css\" rel=\"stylesheet\">";
			} else {
				htmlString = "<!DOCTYPE html>"
						+ "<html>"
						+ "    <head>"
						+ "        <title>Travel Seeker</title>"
						+ "        <meta charset=\"UTF-8\">"
						+ "        <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">"
						+ "        <LINK href=file:///android_asset/htmlimages/site_dark.css type=\"text/css\" rel=\"stylesheet\">";
			}
			// Appends the pinch-zoom stylesheet and its scripts from the assets folder and a ready
			// handler defining width-only scaling with always-shown controls. It then adds a style
			// setting the chosen font size on html and body, closes the head, and appends the card
			// body and the closing html tag.
			htmlString = htmlString
					+ "<LINK href=file:///android_asset/htmlimages/pinchzoomer.min.css type=\"text/css\" rel=\"stylesheet\">"
					+ "<script src=\"file:///android_asset/htmlimages/jquery-1.10.0.min.js\" type=\"text/javascript\"></script>"
					+ "<script src=\"file:///android_asset/htmlimages/jquery.mousewheel.min.js\"></script>"
					+ "<script src=\"file:///android_asset/htmlimages/jquery.hammer.min.js\" type=\"text/javascript\"></script>"
					+ "<script src=\"file:///android_asset/htmlimages/modernizr.min.js\" type=\"text/javascript\"></script>"
					+ "<script src=\"file:///android_asset/htmlimages/TweenMax.min.js\" type=\"text/javascript\"></script>"
					+ "<script src=\"file:///android_asset/htmlimages/jquery.pinchzoomer.min.js\" type=\"text/javascript\"></script>"
					+ "<script>" + "" + "$(document).ready(function(){"
					+ "var pzVars = {" + "" + "imageOptions:{" + ""
					+ "scaleMode:'widthOnly'" + "}," + "" + "controlOptions:{"
					+ "alwaysShow:true" + "}" + "" + "};" + "});" + "</script>"
					+ "<style> html,body {    " + "                     "
					+ "font-size: " + fontSize + ";" + "                   }"
					+ "</style>" + "</head>" + body + "</html>";
			cardWebView.loadDataWithBaseURL("file:///"
					+ MyApp.get_cur_cntxt().getExternalFilesDir(null) + "/", ""
					+ htmlString, "text/html", "charset=UTF-8", null);

			// The page view is both added and returned, so it serves as its own key for
			// isViewFromObject.
			container.addView(itemView);
			return itemView;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((NonSwipeableViewPager) container).removeView((WebView) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Identity comparison, because instantiateItem returns the page view itself as the
			// key.
			return view == object;
		}
	}

	/**
	 * Order matters. The context is set first because Preferences and the file paths read it.
	 * initializeViews loads the extras that setActionBar uses for the title. setListeners ends by
	 * starting playback.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listen);
		MyApp.set_cur_cntxt(this);
		initializeViews();
		setActionBar();
		setListeners();
	}

	/* A function that is used to set listeners on UI elements */
	private void setListeners() {
		// The page listener is added after initializeViews already called setCurrentItem, so the
		// starting page never reaches onPageSelected. That is why playSong is called directly
		// below.
		cardsPager.addOnPageChangeListener(changeListener);
		previousImageView.setOnClickListener(previousOnClickListener);
		nextImageView.setOnClickListener(nextOnClickListener);
		playPauseImageView.setOnClickListener(playPauseClickListener);
		audioProgressBar.setOnSeekBarChangeListener(this);
		actionBarTitleTextView.setOnClickListener(backClickListener);
		nextSiteTextView.setOnClickListener(nextSiteListener);
		// Plays the starting card, since no page-selection callback fires for it.
		playSong(selectedCardPosition);
	}

	/**
	 * Finds the views, reads cards, sites and positions from the Intent extras, and attaches the
	 * adapter before moving to the selected card. It also themes the bottom bar, logs the starting
	 * card and wires the camera button. The Intent must carry extras, and selectedCardPosition
	 * must index cardsList.
	 */
	public void initializeViews() {
		mPreferences = new Preferences(MyApp.get_cur_cntxt());
		previousImageView = (ImageView) findViewById(R.id.previous_imageView1);
		nextImageView = (ImageView) findViewById(R.id.next_imageView2);
		playPauseImageView = (ImageView) findViewById(R.id.play_pause_imageview);
		currentProgressTextView = (TextView) findViewById(R.id.progress_textView1);
		totalLengthTextView = (TextView) findViewById(R.id.max_textView2);

		cardsPager = (NonSwipeableViewPager) findViewById(R.id.cardPager);
		audioProgressBar = (SeekBar) findViewById(R.id.seekBar);
		bottomTabLayout = (RelativeLayout) findViewById(R.id.audio_controller_layout);
		seekBarLayout = (LinearLayout) findViewById(R.id.seekbar_layout);

		nextSiteTextView = (TextView) findViewById(R.id.next_site_textView3);

		mediaPlayer = new MediaPlayer();
		cardsPager.setPagingEnabled(true);
		// Unchecked casts: the "cards" and "sites" extras must hold these list types.
		cardsList = (ArrayList<Cards>) getIntent().getExtras().getSerializable(
				"cards");
		siteList = (ArrayList<Site>) getIntent().getExtras().getSerializable(
				"sites");
		cardsAdapter = new CardsPagerAdapter(ListenActivity.this, cardsList);
		cardsPager.setAdapter(cardsAdapter);
		selectedCardPosition = getIntent().getExtras().getInt(
				"selectedCardPosition");
		selectedSitePosition = getIntent().getExtras().getInt(
				"selectedSitePosition");
		selectedTourPosition = getIntent().getExtras().getInt(
				"selectedTourPosition");
		fab = (FloatingActionButton) findViewById(R.id.fab);

		// Sets the arrows for the starting card, since no page callback runs for it.
		showAndHideArrows((selectedCardPosition));

		cardsPager.setCurrentItem(selectedCardPosition);
		if (mPreferences.getSelectedTheme().equals("light")) {
			bottomTabLayout.setBackgroundResource(R.drawable.bottom_tab_light_bg);
		} else {
			bottomTabLayout.setBackgroundResource(R.drawable.bottom_tab_dark_bg);
		}

		// Starts the timed Card_Screen event for the first card. Page changes and the exits to
		// other screens end it.
		postListenCardEvent(cardsList.get(selectedCardPosition));

		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Below Android M, permissions are granted at install, so the camera is launched
				// without a runtime check.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

					if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
						// When a rationale is due, an OK/Cancel dialog explains and its OK
						// requests; otherwise the system prompt asks at once.
						if (shouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA)) {
							showMessageOKCancel("You need to allow camera usage",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											ActivityCompat.requestPermissions(ListenActivity.this,
													new String[] { android.Manifest.permission.CAMERA },
													MY_REQUEST_CODE);
										}
									});
						} else {
							ActivityCompat.requestPermissions(ListenActivity.this,
									new String[] { android.Manifest.permission.CAMERA },
									MY_REQUEST_CODE);
						}

					} else {

						// Started with startActivity, so this screen gets no captured image back.
						Intent takePictureIntent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						startActivity(takePictureIntent);

					}

				} else {
					Intent takePictureIntent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					startActivity(takePictureIntent);

				}

			}
		});

	}

	/**
	 * The Cancel button has no listener, so it only closes the dialog and no permission request is
	 * made.
	 */
	private void showMessageOKCancel(String message,
			DialogInterface.OnClickListener okListener) {
		new AlertDialog.Builder(ListenActivity.this).setMessage(message)
				.setPositiveButton("OK", okListener)
				.setNegativeButton("Cancel", null).create().show();
	}

	/**
	 * Only MY_REQUEST_CODE is handled. An empty grantResults counts as a denial and shows the
	 * toast.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case MY_REQUEST_CODE: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Intent takePictureIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				startActivity(takePictureIntent);

			} else {
				Toast.makeText(this, "You did not allow camera usage :(",
						Toast.LENGTH_SHORT).show();
			}
			break;
		}

		default:
			break;
		}
	}

	/* A function to play an audio file */
	public void playSong(int indexOfAudioFile) {
		// Shows the audio controls, resets the player, builds the card's file path and plays it if
		// the file exists; otherwise it hides the controls. Exceptions from the player or file
		// access are printed and end the call early.
		try {
			seekBarLayout.setVisibility(View.VISIBLE);
			playPauseImageView.setVisibility(View.VISIBLE);
			try {
				mediaPlayer.reset();
			} catch (IllegalStateException released) {
				// stopPlayingAudio released the player; a new one plays this card.
				mediaPlayer = new MediaPlayer();
			}
			// If the file turns out to be missing, the listener stays cleared, so a card without
			// audio never triggers the next-card or next-site dialog.
			mediaPlayer.setOnCompletionListener(null);
			String path = MyApp.get_cur_cntxt().getExternalFilesDir(null)
					+ MyApp.get_monument_audio_dirPath()
					+ cardsList.get(indexOfAudioFile).getCardAudioFile();
			// Cuts the path at its first ".mp3" and re-appends the extension. For example, "x.mp3"
			// stays "x.mp3", "x.mp3.bak" becomes "x.mp3", and "x" with no ".mp3" becomes "x.mp3".
			String[] strs = path.split("\\.mp3");
			String filePath = strs[0] + ".mp3";
			File f = new File(filePath);
			if (f.exists()) {
				mediaPlayer.setDataSource(filePath);
				// prepare is synchronous and returns only when the file is ready to start.
				mediaPlayer.prepare();
				mediaPlayer.start();
				mediaPlayer.setOnCompletionListener(audioCompletionListener);
				playPauseImageView.setImageResource(R.drawable.pause);
				// The bar runs from 0 to 100 as a percentage, the same scale getProgressPercentage
				// and progressToTimer use.
				audioProgressBar.setProgress(0);
				audioProgressBar.setMax(100);
			} else {
				Toast.makeText(MyApp.get_cur_cntxt(), "File not found.",
						Toast.LENGTH_SHORT).show();
				seekBarLayout.setVisibility(View.GONE);
				playPauseImageView.setVisibility(View.GONE);
			}

			updateProgressBar();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/* A function that resumes an audio file by providing it's index */
	private void resumeAudioFile(int indexOfAudioFile) {
		// Reloads the card's audio into a fresh or reset player and restarts it at the seek bar's
		// position. checkMediaPlayerStatus and changeMediaPlayerPosition use it after the old
		// player was released.
		try {
			mediaPlayer.reset();
			// The card's file in the monument's audio folder, as playSong finds it.
			String path = MyApp.get_cur_cntxt().getExternalFilesDir(null)
					+ MyApp.get_monument_audio_dirPath()
					+ cardsList.get(indexOfAudioFile).getCardAudioFile();
			mediaPlayer.setDataSource(path.split("\\.mp3")[0] + ".mp3");
			mediaPlayer.prepare();
			playPauseImageView.setImageResource(R.drawable.pause);
			// Drops any queued refresh before updateProgressBar posts a new one, so only one loop
			// is left running.
			durationHandler.removeCallbacks(updateSeekBarTime);
			int totalDuration = mediaPlayer.getDuration();
			// For example, progress 50 of a 200,000 ms file gives 101,000 ms, and the seek lands
			// at 101,002 ms.
			int currentPosition = progressToTimer(audioProgressBar.getProgress(),
					totalDuration);
			mediaPlayer.seekTo(currentPosition + 2);
			mediaPlayer.start();
			updateProgressBar();

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/* Timer for playing the next card; replaced when the dialog is shown */
	CountDownTimer playNextTimer = new CountDownTimer(5000, 1000L) {
		public void onTick(long millisUntilFinished) {
		}

		public void onFinish() {
			alertDialog.dismiss();
			cardsPager.setCurrentItem(cardsPager.getCurrentItem() + 1, true);
		}
	};

	/* A function to show popup dialog for playing next audio file with timer */
	private void showNextAudioDialog() {
		// The dialog is not cancelable, so only its buttons or the timer close it. Play Now
		// advances the pager, and onPageSelected then plays the next card. Cancel stops the
		// countdown and stays on the finished card.
		String message = "Playing next item in 5 seconds";
		alertDialog = new AlertDialog.Builder(MyApp.get_cur_cntxt())
				.setCancelable(false).setTitle("Next Item")
				.setMessage(message).setPositiveButton("Play Now",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								playNextTimer.cancel();
								dialog.cancel();
								cardsPager.setCurrentItem(
										cardsPager.getCurrentItem() + 1, true);
							}
						})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						
						playNextTimer.cancel();
						dialog.cancel();
					}

				})

				.create();
		alertDialog.show();
		// This replaces the placeholder timer, so the dialog buttons cancel the timer that is
		// actually running. secondsLeft starts at 5 and is lowered before each message, with singular
		// wording at 1.
		playNextTimer = new CountDownTimer(5000, 1000L) {
			int secondsLeft = 5;

			public void onTick(long millisUntilFinished) {

				secondsLeft--;
				if (secondsLeft != 1) {
					alertDialog.setMessage("Playing next item in " + secondsLeft
							+ " seconds");
				} else {
					alertDialog
							.setMessage("Playing next item in " + secondsLeft + " second");
				}
			}

			// Dismisses the dialog and advances the pager, which starts the next card through
			// onPageSelected.
			public void onFinish() {
				secondsLeft--;
				alertDialog.setMessage("Playing next item in " + secondsLeft + " seconds");
				alertDialog.dismiss();

				cardsPager
						.setCurrentItem(cardsPager.getCurrentItem() + 1, true);

			}
		}.start();

	}

	/*
	 * A function that creates a count down timer when last card of the
	 * particular site is completed.
	 */
	CountDownTimer openNextPointTimer = new CountDownTimer(5000, 1000L) {
		public void onTick(long millisUntilFinished) {
		}

		public void onFinish() {
			alertDialog.dismiss();
			navigateToNextSite();
		}
	};

	/* A function to show popup dialog for opening next site with timer */
	private void showNextSiteDialog() {
		// Same pattern as showNextAudioDialog, but Open Now and the timer's finish go to
		// navigateToNextSite. Cancel leaves the user on this site's last card.
		String message = "Opening next point in 5 seconds";
		alertDialog = new AlertDialog.Builder(MyApp.get_cur_cntxt())
				.setCancelable(false).setTitle("Next Point")
				.setMessage(message)
				.setPositiveButton("Open Now",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								openNextPointTimer.cancel();
								dialog.cancel();
								navigateToNextSite();
							}
						})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						openNextPointTimer.cancel();
						dialog.cancel();
					}
				}).create();
		alertDialog.show();
		// Replaces the field, so the buttons cancel the instance that is actually running.
		openNextPointTimer = new CountDownTimer(5000, 1000L) {
			int secondsLeft = 5;

			public void onTick(long millisUntilFinished) {

				secondsLeft--;
				if (secondsLeft != 1) {
					alertDialog.setMessage("Opening next item in " + secondsLeft
							+ " seconds");
				} else {
					alertDialog
							.setMessage("Opening next item in " + secondsLeft + " second");
				}
			}

			public void onFinish() {
				secondsLeft--;
				alertDialog.setMessage("Opening next item in " + secondsLeft + " seconds");
				alertDialog.dismiss();
				// Moves to the next site once the countdown ends without a button press.
				navigateToNextSite();

			}
		}.start();

	}

	/*
	 * listener on previous button click
	 */

	View.OnClickListener previousOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// showAndHideArrows hides this arrow on the first card, so the index normally stays at
			// 0 or above.
			cardsPager.setCurrentItem(cardsPager.getCurrentItem() - 1, true);

		}

	};

	/*
	 * listener on next button click
	 */

	View.OnClickListener nextOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// On the last card, the next arrow leaves the site through handleLastCardSwipe instead
			// of paging.
			if (cardsPager.getCurrentItem() != cardsList.size() - 1) {
				cardsPager.setCurrentItem(cardsPager.getCurrentItem() + 1, true);
			} else {
				handleLastCardSwipe();
			}

		}
	};

	/* play and pause functions starts */
	/* A function that will check in what state media player is included */
	private void checkMediaPlayerStatus() {
		// Toggles the player and its icon. After stopPlayingAudio released the player, isPlaying
		// throws IllegalStateException. The catch then builds a new player and resumes the current
		// card from the bar's position.
		try {
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				if (mediaPlayer != null) {
					mediaPlayer.pause();
					playPauseImageView.setImageResource(R.drawable.play);
				}
			} else {
				if (mediaPlayer != null) {
					mediaPlayer.start();
					playPauseImageView.setImageResource(R.drawable.pause);

				}
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
			mediaPlayer = new MediaPlayer();
			resumeAudioFile(cardsPager.getCurrentItem());
		}

	}

	/* listener on play and pause button click */
	View.OnClickListener playPauseClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			checkMediaPlayerStatus();
		}
	};

	/* A function to convert ms into time format in string */
	public String milliSecondsToTimer(long milliseconds) {
		// Minutes are not zero-padded and hours appear only when non-zero. For example, 3,725,000
		// ms gives "1:2:05", and 65,000 ms gives "1:05".
		String finalTimerString = "";
		String secondsString = "";
		int hours = (int) (milliseconds / (1000 * 60 * 60));
		int minutes = (int) (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
		int seconds = (int) ((milliseconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);
		if (hours > 0) {
			finalTimerString = hours + ":";
		}
		if (seconds < 10) {
			secondsString = "0" + seconds;
		} else {
			secondsString = "" + seconds;
		}
		finalTimerString = finalTimerString + minutes + ":" + secondsString;
		return finalTimerString;
	}

	/* Function to get Progress percentage */
	public int getProgressPercentage(double currentDuration, double totalDuration) {
		// Both values are cut to whole seconds first, so 45,900 of 180,000 ms gives 45/180, which
		// is 25. Under one second of total, 0/0 yields NaN, and intValue turns that into 0.
		Double percentage = 0.0;
		long currentSeconds = (int) (currentDuration / 1000);
		long totalSeconds = (int) (totalDuration / 1000);
		percentage = (((double) currentSeconds) / totalSeconds) * 100;
		return percentage.intValue();
	}

	/**
	 * Pauses the player without changing the play/pause icon.
	 */
	public void pause(View view) {
		mediaPlayer.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyApp.set_cur_cntxt(this);
	}

	/* A Function to handle the entire situation of Action Bar */
	protected void setActionBar() {

		// The title is set only for a non-empty card list, because it reads the selected card.
		actionBarTitleTextView = (TextView) findViewById(android.support.design.R.id.title);
		mapOrListImage = (ImageView) findViewById(R.id.map_imageView1);
		if(cardsList.size() > 0 ){
		actionBarTitleTextView.setText(cardsList.get(selectedCardPosition).getCardTitle());
		}
		// show_map defaults to true. Tag 1, the list icon when not coming from the map, opens
		// SitesListActivity; tag 0 opens MapActivity. mapOrListListener reads the tag back.
		if (getIntent().getBooleanExtra("show_map", true)) {
			mapOrListImage.setVisibility(View.VISIBLE);
			if(!getIntent().getBooleanExtra("from_map", false)){
				mapOrListImage.setImageResource(R.drawable.list);
				mapOrListImage.setTag(1);
			}
			else{
				mapOrListImage.setTag(0);
			}
			mapOrListImage.setOnClickListener(mapOrListListener);
		} else {
			mapOrListImage.setVisibility(View.INVISIBLE);
		}
		// During the introduction the icon is hidden, whatever the show_map choice above.
		if (MyApp.isIntroduction) {
			mapOrListImage.setVisibility(View.GONE);
		}
		mapOrListImage.setOnClickListener(mapOrListListener);
		if(cardsList.size() > 0 ){
		actionBarTitleTextView.setText(cardsList.get(selectedCardPosition).getCardTitle());
		}
	}

	/*
	 * Function that navigates to Tours Screen after completion of last site
	 */
	private void navigateToToursScreen() {
		// Ends both timed Flurry events, then opens ToursActivity. FLAG_ACTIVITY_CLEAR_TOP closes
		// any activities above an existing ToursActivity in the task.
		FlurryAgent.endTimedEvent(getString(R.string.Site_Screen));
		FlurryAgent.endTimedEvent(getString(R.string.Card_Screen));
		Intent homeIntent = new Intent();
		homeIntent.setClass(MyApp.get_cur_cntxt(), ToursActivity.class);
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(homeIntent);
	}

	/* A function that updates the seek bar time after a definite interval */
	private void updateProgressBar() {
		// The first refresh runs after 100 ms, and the runnable reposts itself, so the loop
		// continues until removeCallbacks is called.
		durationHandler.postDelayed(updateSeekBarTime, 100);
	}

	/*
	 * listener on next site click
	 */

	View.OnClickListener nextSiteListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			navigateToNextSite();
		}

	};

	/* A function that sets the visibility of next and previous arrows */
	private void showAndHideArrows(int position) {
		// The first card hides previous, a middle card shows both arrows, and the last card shows
		// previous and leaves next as it was. A tap on next there reaches handleLastCardSwipe. A
		// single card also hides previous.
		if (position == 0) {
			previousImageView.setVisibility(View.GONE);
			nextImageView.setVisibility(View.VISIBLE);
		} else if (position > 0 && position < cardsList.size() - 1) {
			previousImageView.setVisibility(View.VISIBLE);
			nextImageView.setVisibility(View.VISIBLE);
		} else {
			previousImageView.setVisibility(View.VISIBLE);
		}
		if (position == 0 && position == cardsList.size() - 1) {
			previousImageView.setVisibility(View.GONE);
		}
	}

	/*
	 * listener on back button click
	 */

	View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Stops audio and the refresh loop before finishing, then slides this screen out with
			// no enter animation.
			stopPlayingAudio();
			finish();
			overridePendingTransition(0, R.anim.slide_right_activity);

		}

	};

	/* Override function which will work when hard back button will be pressed */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Stops audio before the default handling runs for the back key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			stopPlayingAudio();
		}
		return super.onKeyDown(keyCode, event);
	}

	/* A function that will stop an audio file on back button pressed or else */
	private void stopPlayingAudio() {
		// Stops and releases the player only while it is playing; a paused player is left
		// unreleased. The refresh loop is removed in either case.
		try {
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				mediaPlayer.release();
				playPauseImageView.setImageResource(R.drawable.play);
			}
			durationHandler.removeCallbacks(updateSeekBarTime);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}catch (Exception e) {
		}
	}

	/*
	 * Override methods of onSeek Bar change listener
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Halts the refresh loop so it does not move the thumb while the user drags it.
		durationHandler.removeCallbacks(updateSeekBarTime);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		changeMediaPlayerPosition(seekBar);
	}

	/* A function to change the media player position */
	private void changeMediaPlayerPosition(SeekBar seekBar) {
		// Seeks to the bar's position and restarts the refresh loop. A player released by
		// stopPlayingAudio throws IllegalStateException here, which the catch handles.
		durationHandler.removeCallbacks(updateSeekBarTime);
		try {
			int totalDuration = mediaPlayer.getDuration();
			int currentPosition = progressToTimer(seekBar.getProgress(),
					totalDuration);
			mediaPlayer.seekTo(currentPosition);
			updateProgressBar();
		} catch (IllegalStateException released) {
			// As in checkMediaPlayerStatus: stopPlayingAudio released the player, so a new one
			// plays the card from the bar's position.
			mediaPlayer = new MediaPlayer();
			resumeAudioFile(cardsPager.getCurrentItem());
		}
	}

	/* A function to change the progress to time */
	public int progressToTimer(int progress, int totalDuration) {
		// Works in whole seconds and adds one. For example, progress 25 of 180,500 ms gives 180 s
		// × 0.25 = 45, plus 1, which is 46,000 ms. Progress 0 gives 1,000 ms.
		int currentPosition = 0;
		int totalSeconds = totalDuration / 1000;
		currentPosition = (int) ((((double) progress) / 100) * totalSeconds) + 1;
		currentPosition = currentPosition * 1000;
		return currentPosition;
	}

	/* A function to navigate to next site */
	private void navigateToNextSite() {
		// Ends the site event and opens SitesActivity on the next site, carrying the sites, tour
		// index, card order and map flags from this Intent. The context must be an Activity for
		// the transition cast.
		FlurryAgent.endTimedEvent(getString(R.string.Site_Screen));
		Intent i = new Intent();

		i.setClass(MyApp.get_cur_cntxt(), SitesActivity.class).setFlags(
				Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("sites", siteList);
		i.putExtra("isNotIntroSite", true);
		// The completion listener and handleLastCardSwipe call this only when selectedSitePosition
		// is not the last site index.
		i.putExtra("selectedSitePosition", selectedSitePosition + 1);
		i.putExtra("selectedTourPosition", selectedTourPosition);
		i.putExtra("cardsOrder", getIntent().getExtras().getString("cardsOrder"));
		i.putExtra("show_map", getIntent().getBooleanExtra("show_map", true));
		i.putExtra("from_map", getIntent().getBooleanExtra("from_map", false));
		MyApp.get_cur_cntxt().startActivity(i);
		((Activity) MyApp.get_cur_cntxt()).overridePendingTransition(
				R.anim.slide_in, R.anim.slide_out);

	}

	/**
	 * Created with the activity during construction on the main thread, so its posts run on the UI
	 * thread that owns the views.
	 */
	private Handler durationHandler = new Handler();

	private Runnable updateSeekBarTime = new Runnable() {

		// Reads duration and position from the current player, updates both labels and the bar,
		// then reposts itself after 100 ms.
		public void run() {
			long totalDuration = mediaPlayer.getDuration();
			long currentDuration = mediaPlayer.getCurrentPosition();
			currentProgressTextView.setText(""
					+ milliSecondsToTimer(currentDuration));
			totalLengthTextView.setText("" + milliSecondsToTimer(totalDuration));
			int progress = getProgressPercentage(currentDuration, totalDuration);
			audioProgressBar.setProgress(progress);
			durationHandler.postDelayed(this, 100);
		}
	};

	/* An audio completionListener that will check call further actions */
	MediaPlayer.OnCompletionListener audioCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// The last card, or an only card, leads to the next-site dialog when more sites
			// follow, and otherwise to the tours screen. Any earlier card leads to the next-card
			// dialog.
			if (cardsList.size() == 1
					|| cardsPager.getCurrentItem() == cardsList.size() - 1) {
				if (selectedSitePosition != siteList.size() - 1) {
					showNextSiteDialog();
				} else {
					handleLastSiteSwipe();
				}
			} else {
				showNextAudioDialog();
			}
		}
	};

	View.OnClickListener mapOrListListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Ends both timed events and stops audio before leaving. The tag set in setActionBar
			// picks the sites list or the map.
			FlurryAgent.endTimedEvent(getString(R.string.Card_Screen));
			FlurryAgent.endTimedEvent(getString(R.string.Site_Screen));
			stopPlayingAudio();			
			if(((int)v.getTag())==1){
				Intent sitesListIntent = new Intent();
				sitesListIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				sitesListIntent.putExtra("SiteList", siteList);
				sitesListIntent.putExtra("from_map", getIntent().getBooleanExtra("from_map", false));
				sitesListIntent.setClass(MyApp.get_cur_cntxt(),SitesListActivity.class);
				startActivity(sitesListIntent);
			} else {
				startActivity(new Intent(MyApp.get_cur_cntxt(), MapActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			
			}
			
			
		}

	};

	/**
	 * Once set, it stays true for the life of this screen, so it leaves for the next site or the
	 * tours screen at most once.
	 */
	private boolean isSitesScreenCalled = false;

	ViewPager.OnPageChangeListener changeListener = new ViewPager.OnPageChangeListener() {
		// True only while a drag that began on the last page is in progress.
		boolean lastPageChange=false;

		@Override
		public void onPageSelected(int position) {

			// Updates arrows and title, closes the previous card's timed event, logs the new card,
			// then plays its audio.
			showAndHideArrows(position);
			actionBarTitleTextView.setText(""+cardsList.get(position).getCardTitle());
			FlurryAgent.endTimedEvent(getString(R.string.Card_Screen));
			postListenCardEvent(cardsList.get(position));
			playSong(position);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			
			int lastPosition = cardsAdapter.getCount() - 1;
			// A drag that started on the last card while the scroll still reports the last index
			// counts as a swipe past the end.
			if (lastPageChange && position == lastPosition) {
				handleLastCardSwipe();
			}

		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// detect a drag starting on the last page
			int lastIdx = cardsAdapter.getCount() - 1;
			int curItem = cardsPager.getCurrentItem();
			// Any other state, such as settling or idle, clears the flag.
			if (curItem == lastIdx && state == ViewPager.SCROLL_STATE_DRAGGING) {
				lastPageChange = true;
			} else {
				lastPageChange = false;
			}

		}
	};

	/**
	 * Adds tour, site and card ids and the listen mode to the map from getLocationData, then logs
	 * Card_Screen as a timed event.
	 */
	private void postListenCardEvent(Cards cards) {
		Map<String, String> eventParams = MyApp.getInstance().getLocationData();
		eventParams.put(getString(R.string.Tour_ID), ""
				+ MyApp.current_tour_id);
		eventParams.put(getString(R.string.site_id), ""
				+ cards.getSiteId());
		eventParams.put(getString(R.string.card_id),
				cards.getCard_Id());
		eventParams.put(getString(R.string.mode),
				getString(R.string.listen));

		FlurryAgent.logEvent(
				getString(R.string.Card_Screen), eventParams,
				true);

	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Closes the site's timed event after the default back handling.
		FlurryAgent.endTimedEvent(getString(R.string.Site_Screen));
	}

	@Override
	protected void onDestroy() {
		// The refresh loop and the player end with the screen, however it was left.
		durationHandler.removeCallbacks(updateSeekBarTime);
		mediaPlayer.release();
		super.onDestroy();
	}
	
	/**
	 * Stops audio, then moves to the next site, or after the last site to the tours screen.
	 */
	private void handleLastCardSwipe(){
		stopPlayingAudio();
		
		if (selectedSitePosition != siteList.size() - 1) {
			// onPageScrolled can call this repeatedly for one drag. The flag makes sure this
			// screen starts SitesActivity, or after the last site the tours screen, only once.
			if(!isSitesScreenCalled){
				isSitesScreenCalled = true;
				navigateToNextSite();
			}
			
		} else if(!isSitesScreenCalled){
			isSitesScreenCalled = true;
			handleLastSiteSwipe();
		}
	}
	/**
	 * The last site has no next point, so the tour ends on the tours screen.
	 */
	private void handleLastSiteSwipe(){
		
		navigateToToursScreen();
	}
	

}
