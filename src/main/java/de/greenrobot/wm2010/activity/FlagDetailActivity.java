/*
 * Shows one country's flag full screen with its anthem text and plays the anthem, taking the MP3
 * from local storage or downloading it behind a progress dialog. onCreate starts a StreamMp3Task
 * whose worker thread reports byte counts back to the UI thread, where playback starts once 200 KB
 * have arrived; worker-side UI changes go through the handler by message code. A timer runs the
 * FadingThread each second, touches report input to it and show the controls again, and
 * fadeAwayMenuItems hides them. Options-menu choices pass through a QuestionDialog and return in
 * onQuestionDialogFinished to delete the hymn, set the wallpaper or set a ringtone, the latter two
 * only in the pro version. The finished flag set in onDestroy keeps late messages and animations
 * away from the closed screen.
 */
package de.greenrobot.wm2010.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.MyLog;
import de.greenrobot.utils.BitmapHelper;
import de.greenrobot.wm2010.App;
import de.greenrobot.wm2010.Globals;
import de.greenrobot.wm2010.R;
import de.greenrobot.wm2010.filehandling.CountryXmlParser;
import de.greenrobot.wm2010.filehandling.DownloadListener;
import de.greenrobot.wm2010.filehandling.HymnDownloadHelper;
import de.greenrobot.wm2010.filehandling.HymnFileStorage;
import de.greenrobot.wm2010.filehandling.MyMediaPlayer;
import de.greenrobot.wm2010.model.Country;
import de.greenrobot.wm2010.ui.AdvertHelper;
import de.greenrobot.wm2010.ui.FadingGuiActivity;
import de.greenrobot.wm2010.ui.FadingThread;
import de.greenrobot.wm2010.ui.QuestionDialog;
import de.greenrobot.wm2010.ui.QuestionDialogReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Timer;
import java.util.TimerTask;

public class FlagDetailActivity extends Activity implements FadingGuiActivity, QuestionDialogReceiver {

	/**
	 * Menu item ids, kept apart from the QUESTION_DIALOG_* ids that come back through
	 * onQuestionDialogFinished.
	 */
	private static final int MENU_DELETE_FILE = 10;
	private static final int MENU_SET_WALLPAPER = 11;
	private static final int MENU_SET_RINGTONE = 12;
	
	private ProgressDialog dialog;
	private StreamMp3Task streamMp3Task;

	private Timer timer;

	private AdvertHelper advertHelper;

	/**
	 * Set only in onDestroy and read from the UI thread, the handler and timer-driven code to
	 * ignore work that arrives after the screen is closed.
	 */
	private boolean finished;

	private Button buttonPlayPause;
	private Button buttonTextOnOff;
	private Button buttonRepeat;
	private Button buttonStop;

	private LinearLayout linearLayoutBorderForText;
	private LinearLayout layoutControls;

	private TextView textViewHymnText;

	private ImageView imageViewFlag;

	/**
	 * Intent extra key holding the index into the country list from CountryXmlParser.
	 */
	public static String FLAG_ID = "ClickedFlagResId";
	
	private FadingThread fadingThread;

	private Drawable backgroundFlag;
	/**
	 * Lazily built portrait version of the flag, cached by rotateFlag so repeated rotations build
	 * it once.
	 */
	private Drawable backgroundFlagRotated;

	private int imageResId;

	private Country country;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.flag_detail);
		imageViewFlag = (ImageView) this.findViewById(R.id.ImageViewFlagAsBackground);

		// The extra is used directly as a list index; with no extra the default -1 is passed to
		// get.
		int flagId = getIntent().getIntExtra(FLAG_ID, -1);
		country = CountryXmlParser.getCountryList(this).get(flagId);
        // The drawable is found by the lowercased MP3 identifier, so an identifier "ABC" must
        // match a drawable named "abc".
        String imageFileName = country.getMp3Identifier().toLowerCase();
		imageResId = this.getResources().getIdentifier(imageFileName, "drawable", this.getApplicationContext().getPackageName());
		backgroundFlag = this.getResources().getDrawable(imageResId);
		imageViewFlag.setImageDrawable(backgroundFlag);
        this.setTitle(country.getName());

		String hymnText = country.getHymnText();
		textViewHymnText = (TextView) findViewById(R.id.TextViewHymnText);
		textViewHymnText.setText(hymnText);

		String msg = this.getResources().getString(R.string.loadingMp3);
		// Indeterminate dialog shown while the hymn loads; the worker dismisses it, and cancelling
		// it cancels the task below.
		dialog = ProgressDialog.show(this, "", msg, true);
		dialog.setCancelable(true);

		// starts the download directly
		streamMp3Task = new StreamMp3Task();
		streamMp3Task.execute(country);

		// Cancelling with interrupt leads to StreamMp3Task.onCancelled, which deletes a partly
		// downloaded file.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialogInterface) {
				if (streamMp3Task != null) {
					streamMp3Task.cancel(true);
				}
			}
		});

		initializeButtons();

		// Applies the start orientation at once, since onConfigurationChanged only covers later
		// changes.
		rotateFlag(this.getResources().getConfiguration().orientation);

		
		layoutControls = (LinearLayout) findViewById(R.id.LinearLayoutBorderForControls);

		timer = new Timer();

		fadingThread = new FadingThread(this);
		// Counts as input at start so the controls stay visible for a while before the first fade.
		fadingThread.userInputOccured();
		
		// The FadingThread runs every 1000 ms after a 1000 ms delay on this timer, which
		// fadeAwayMenuItems also uses for its hide task.
		timer.scheduleAtFixedRate(fadingThread, 1000, 1000);

		
	}

    /**
     * Ids passed into each QuestionDialog and read back with getID to pick the action once the
     * user confirms.
     */
    private final int QUESTION_DIALOG_DELETE = 0;
    private final int QUESTION_DIALOG_SET_WALLPAPER = 1;
    private final int QUESTION_DIALOG_SET_RINGTONE = 2;
    private final int QUESTION_DIALOG_BUY_PRO_VERSION = 3;

	/**
	 * Decodes the flag resource at full size and hands it to the platform wallpaper call; a
	 * failure is only logged, so the user gets no message.
	 */
	public void setCurrentFlagAsBackground() {
		
        Bitmap flag = BitmapFactory.decodeResource(getResources(), imageResId);
        
        Matrix matrix = new Matrix();
        boolean tryToScale = false;
        if (tryToScale) {
	        int width = flag.getWidth();
	        int height = flag.getHeight();
	        
	        int newWidth = imageViewFlag.getWidth();
	        int newHeight = imageViewFlag.getHeight();
	        
	        float scaleWidth = (float) newWidth / width;
	        float scaleHeight = (float) newHeight / height;
	
	        matrix.postScale(scaleWidth, scaleHeight);
	        matrix.postRotate(90f);
	        flag = Bitmap.createBitmap(flag, 0, 0, width, height, matrix, true);
        }
        
        try {
			getApplicationContext().setWallpaper(flag);
		} catch (IOException e) {
			MyLog.e("Error setting flag as background: " + country.getName(), e);
		}
         
	}
	
	/**
	 * MEDIA_MOUNTED means mounted with read and write access, so read-only media count as not
	 * writable.
	 */
	private boolean isSdCardWritable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	/**
	 * Returns false without changes when the screen is closing, the hymn is not marked stored, the
	 * file is missing or unreadable, or external storage is not writable; the caller turns the
	 * result into a toast.
	 */
	public boolean setCurrentHymnAsRingtone() {	    

		HymnFileStorage hfs = new HymnFileStorage(this);
		File sourceFile = hfs.fileFor(this.country);
        if (finished || !country.isMp3OnDisk() || !sourceFile.exists() || !sourceFile.canRead() || !isSdCardWritable()) {
			MyLog.e("Error while setting ringtone: could not read hymn or write to sd card");
        	return false;
        }
        
        // Creates the ringtones folder if it does not exist
        File destinationDirectory = new File(Environment.getExternalStorageDirectory() + "/ringtones");
        if (!destinationDirectory.isDirectory()) {
	         destinationDirectory.mkdir();
        }
	    
        // One fixed file name per app, so each new ringtone replaces the one set before.
        File fileOnSdCard = new File(destinationDirectory, getResources().getString(R.string.app_name) + "_ringtone.mp3");
	    
        // The old file is removed first so the copy starts from an empty file.
        if (fileOnSdCard.exists()) {
        	fileOnSdCard.delete();
        }
	     
        boolean writeSuccessfull = copyFileSizeLimited(sourceFile, fileOnSdCard);
        if (!writeSuccessfull) {
        	return false;
        }

        // Ringtone tag editor
	     
        ContentValues values = new ContentValues();
        // Metadata mark the copy as a ringtone only, not as notification, alarm or music.
        values.put(MediaStore.MediaColumns.DATA, fileOnSdCard.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, getResources().getString(R.string.app_name) + " " + getResources().getString(R.string.national_anthem));
	    values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
	     values.put(MediaStore.Audio.Media.ARTIST, getResources().getString(R.string.app_name));
	     values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
	     values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
	     values.put(MediaStore.Audio.Media.IS_ALARM, false);
	     values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        // Removes an earlier media entry for the ringtone file
	    
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(fileOnSdCard.getAbsolutePath());
        // Deleting by path before inserting keeps one media entry for this file instead of adding
        // one per call.
        getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[] { fileOnSdCard.getAbsolutePath() });

        // ringtone URI
        Uri newUri = getContentResolver().insert(uri, values);
        // The inserted entry's URI becomes the default phone ringtone.
        RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, newUri);
        return true;
	}
	
	/**
	 * Copies the first half of the input, capped at 500 KB, into the output and returns whether it
	 * worked. Example: a 3,000,000 byte file gives 30,000 * 50 = 1,500,000, capped to 512,000
	 * bytes; a 600,000 byte file gives 300,000 bytes. Dividing by 100 before multiplying rounds
	 * down in steps of 50, so a 150 byte file yields 50. Any IOException, including one from
	 * closing the channels, is logged and gives false.
	 */
	public boolean copyFileSizeLimited(File in, File out) {
		
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		
		try {
			if (!out.exists()) {
				out.createNewFile();
			}

			try {
				inChannel = new FileInputStream(in).getChannel();
				long howMuch = (inChannel.size() / 100) * 50;
				int kB_500 = 500 * 1024;
				if (howMuch > kB_500) {
					howMuch = kB_500;
				}

				outChannel = new FileOutputStream(out).getChannel();
				// Transfers up to howMuch bytes from the input's start into output position 0.
				outChannel.transferFrom(inChannel, 0, howMuch);
			} finally {
				if (inChannel != null)
					inChannel.close();
				if (outChannel != null)
					outChannel.close();
			}

			return true;
		} catch (IOException e) {
			MyLog.e("Error while trying to copy hymn to SD card", e);
		}
		
		return false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		Drawable delete = getResources().getDrawable(R.drawable.menu_delete_anthems);
		Drawable wallpaper = getResources().getDrawable(R.drawable.menu_set_background);
		Drawable ringtone = getResources().getDrawable(R.drawable.menu_set_ringtone);
		
		String deleteString = getResources().getString(R.string.deleteHymn);
		String wallpaperString = getResources().getString(R.string.setFlagAsWallpaper);
		String ringtoneString = getResources().getString(R.string.setAsRingtone);
		
		// Each item gets its own group and order 0, so they appear in the order they are added.
		menu.add(0, MENU_DELETE_FILE, 0, deleteString).setIcon(delete);
		menu.add(1, MENU_SET_WALLPAPER, 0, wallpaperString).setIcon(wallpaper);
		menu.add(2, MENU_SET_RINGTONE, 0, ringtoneString).setIcon(ringtone);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		
		case MENU_DELETE_FILE:
			String title = getResources().getString(R.string.deleteHymn);
			String question = getResources().getString(R.string.deleteHymnQuestion);
			new QuestionDialog(QUESTION_DIALOG_DELETE, this, this, title, question);
			return true;
			
		case MENU_SET_WALLPAPER:
			// Outside the pro version this choice offers the pro version instead of the wallpaper
			// question.
			if (Globals.getApp().isProVersion()) {
				title = getResources().getString(R.string.setFlagAsWallpaper);
				question = getResources()
				.getString(R.string.setFlagAsWallpaperQuestion);
				new QuestionDialog(QUESTION_DIALOG_SET_WALLPAPER, this, this, title, question);
			} else {
				displayDialogBuyProVersion();
			}
			return true;
			
		case MENU_SET_RINGTONE:
			if (Globals.getApp().isProVersion()) {
				title = getResources().getString(R.string.setAsRingtone);
				question = getResources()
				.getString(R.string.setAsRingtoneQuestion);
				new QuestionDialog(QUESTION_DIALOG_SET_RINGTONE, this, this, title, question);
			} else {
				displayDialogBuyProVersion();
			}
			return true;
		}
		// Unknown items return false so the platform can handle them.
		return false;
	}

	private void displayDialogBuyProVersion() {
		String title = getResources().getString(R.string.proVersion_buy_title);
		String question = getResources().getString(R.string.proVersion_buy_question);
		String yes = getResources().getString(R.string.dialogYes);
		String no = getResources().getString(R.string.dialogNo);
		new QuestionDialog(QUESTION_DIALOG_BUY_PRO_VERSION, this, this, title, question, yes, no);
	}
	
    /**
     * Runs the action matching the dialog id only after a positive answer; a negative answer does
     * nothing.
     */
    public void onQuestionDialogFinished(QuestionDialog dialog) {
		if (dialog.isPositiveResult()) {
			switch (dialog.getID()) {
			case QUESTION_DIALOG_DELETE:
				deleteHymn();
				break;
			case QUESTION_DIALOG_SET_WALLPAPER:
				setCurrentFlagAsBackground();
				break;
			case QUESTION_DIALOG_SET_RINGTONE:
				boolean successful = setCurrentHymnAsRingtone();
				if (!successful) {
	 				Toast toast = Toast.makeText(this, getResources().getString(R.string.errorWritingRingtoneToSdCard), Toast.LENGTH_LONG);
	 				toast.show();
				} else {
	 				// The success text is formatted with the country name.
	 				String msg = getResources().getString(R.string.setRingtoneSuccess, country.getName());
	 				Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
	 				toast.show();
				}
				break;
			case QUESTION_DIALOG_BUY_PRO_VERSION:
				Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:de.greenrobot.wm2010.pro"));
				startActivity(browse);
				break;
			}
		}
	}

	private void deleteHymn() {
		// Playback stops and releases first so the file being played is not deleted under the
		// player.
		MyMediaPlayer.getInstance().stopAndReleaseAudio();
		HymnFileStorage hymnFileStorage = ((App)this.getApplication()).getHymnFileStorage();
		hymnFileStorage.delete(country);
		
		// The screen closes since no hymn is left to show.
		finish();
	}
	
	private void fadeInMenuItems() {

		// Only hidden (GONE) controls are faded in, so touches while they are visible or still
		// fading out do not restart the animation.
		if (layoutControls.getVisibility() == View.GONE) {
			Animation ani = AnimationUtils.loadAnimation(this, R.anim.fadein_animation);
			layoutControls.setVisibility(View.VISIBLE);
			layoutControls.startAnimation(ani);
		}

	}

	/** Fades away the controls */
	public void fadeAwayMenuItems() {
		// Animation work is posted to the UI thread, so callers may run on other threads such as
		// the timer's.
		if (!finished) {

			runOnUiThread(new Runnable() {
				public void run() {
					// onDestroy may have run since the post, and its cancelled timer takes no tasks.
					if (finished) {
						return;
					}
					Animation ani = AnimationUtils.loadAnimation(FlagDetailActivity.this, R.anim.fadeout_animation);
					layoutControls.startAnimation(ani);
					TimerTask t = new TimerTask() {
						public void run() {
							runOnUiThread(new Runnable() {
								public void run() {
									layoutControls.setVisibility(View.GONE);
								}
							});
						}
					};
					// Sets the controls to GONE once the fade-out animation has run, so
					// fadeInMenuItems can show them again.
					timer.schedule(t, ani.getDuration());

				}
			});
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch anywhere shows the controls and resets the fading countdown before normal
		// dispatch.
		fadeInMenuItems();
		fadingThread.userInputOccured();
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		rotateFlag(newConfig.orientation);
	}

	/**
	 * Shows the flag rotated by 90 degrees in {@link Configuration}.ORIENTATION_PORTRAIT,
	 * otherwise unrotated.
	 */
	private void rotateFlag(int orientation) {
		// Landscape shows the resource as it is; portrait swaps in the rotated drawable.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (backgroundFlagRotated == null) {
				BitmapHelper bitmapHelper = new BitmapHelper(this, null);
				backgroundFlagRotated = bitmapHelper.getRotatedDrawable(imageResId, 90f);					
			}
			imageViewFlag.setImageDrawable(backgroundFlagRotated);
		} else {
			imageViewFlag.setImageResource(imageResId);
		}

	}
	
	/**
	 * Lets the worker thread show a toast by sending message code 1 to the UI-thread handler with
	 * the text under the "toast msg" key.
	 */
	private void makeToast(String string) {
		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("toast msg", string);
		message.setData(bundle);
		message.what = 1;
		handler.sendMessage(message);
	}

	/**
	 * Created with the activity on the UI thread, so messages run there. Codes: 0 shows the
	 * playback buttons, 1 shows a toast, 2 sets up adverts; all are dropped once finished is set.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!finished) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					buttonPlayPause.setVisibility(View.VISIBLE);
					buttonRepeat.setVisibility(View.VISIBLE);
					buttonStop.setVisibility(View.VISIBLE);
					break;
				case 1:
					String msgString = msg.getData().getString("toast msg");
					Toast toast = Toast.makeText(FlagDetailActivity.this, msgString, Toast.LENGTH_LONG);
					toast.show();
					break;
				case 2:
					advertHelper = new AdvertHelper();
					advertHelper.initializeAdsIfNotProVersion(FlagDetailActivity.this, country.getName());
					break;
				}
			}
		}
	};

	private void initializeButtons() {
		buttonPlayPause = (Button) findViewById(R.id.ButtonButtonPlayPause);
		buttonTextOnOff = (Button) findViewById(R.id.ButtonTextOnOff);
		buttonRepeat = (Button) findViewById(R.id.ButtonRepeat);
		buttonStop = (Button) findViewById(R.id.ButtonButtonStop);
		linearLayoutBorderForText = (LinearLayout) findViewById(R.id.LinearLayoutBorderForText);
		
        buttonPlayPause.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The player returns the new state, and the button shows the action now available:
                // pause while playing, play otherwise.
                boolean playing = MyMediaPlayer.getInstance().switchPlayPausePlayback();
                if (playing) {
                	buttonPlayPause.setBackgroundDrawable(getResources().getDrawable(R.drawable.pause_selector));
                } else {
                	buttonPlayPause.setBackgroundDrawable(getResources().getDrawable(R.drawable.play_selector));
                }
            }
        });
        
        buttonTextOnOff.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				// Text visibility flips before the animation starts, so the state the next click
				// reads is already final.
				if(linearLayoutBorderForText.getVisibility() == View.VISIBLE) {
					Animation ani = AnimationUtils.loadAnimation(FlagDetailActivity.this, R.anim.alpha_out);
					linearLayoutBorderForText.setVisibility(View.INVISIBLE);
					linearLayoutBorderForText.startAnimation(ani);					
				} else {
					Animation ani = AnimationUtils.loadAnimation(FlagDetailActivity.this, R.anim.alpha_in);
					linearLayoutBorderForText.setVisibility(View.VISIBLE);
					linearLayoutBorderForText.startAnimation(ani);
				}
			}
		});
        
        buttonRepeat.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The repeat button shows its toggled look while looping is on.
                boolean looping = MyMediaPlayer.getInstance().switchLooping();
                if (looping) {
                	buttonRepeat.setBackgroundDrawable(getResources().getDrawable(R.drawable.repeat_toggle));
                } else {
                	buttonRepeat.setBackgroundDrawable(getResources().getDrawable(R.drawable.repeat_selector));
                }
            }
        });

        buttonStop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // After stopping, the play/pause button is reset to play.
                MyMediaPlayer.getInstance().stopPlayback();
                buttonPlayPause.setBackgroundDrawable(getResources().getDrawable(R.drawable.play_selector));
            }
        });
	}

	/**
	 * Loads the hymn in the background and, as the DownloadListener of its HymnDownloadHelper,
	 * turns download reports into UI-thread progress updates that start playback.
	 */
	private class StreamMp3Task extends AsyncTask<Country, Integer, File> implements	DownloadListener {

		private HymnDownloadHelper downloadHelper;
		private File localFile;

		/**
		 * Byte count from the previous update, used to see when a 100 KB boundary is crossed.
		 */
		private Integer lastBytesRead;
		/**
		 * Set by a missing URL, a failed download or cancellation; decides between keeping and
		 * deleting the file.
		 */
		private boolean canceled = false;
		private boolean firstPlay = false;
		private long lastProgressMessageUpdate;

		@Override
		protected File doInBackground(Country... params) {
			Country selectedCountry = params[0];
			HymnFileStorage hymnFileStorage = ((App)FlagDetailActivity.this.getApplication()).getHymnFileStorage();
			localFile = hymnFileStorage.fileFor(selectedCountry);
			// A stored file plays at once and shows the buttons; otherwise playback starts from
			// onProgressUpdate while downloading.
			if (!localFile.exists()) {
				String url = HymnDownloadHelper.getHymneUrlForCountry(selectedCountry);
				// A null URL is treated like a failed download.
				if (url == null) {
					canceled = true;
					MyLog.d("Aborting file download. Cant access remote XML.");
				} else {
					downloadHelper = new HymnDownloadHelper(this);
					// Blocks this worker until the download ends, with progress arriving through
					// onDownloadUpdate.
					boolean success = downloadHelper.downloadFile(url, localFile);
					if (success) {
						MyLog.i("Download complete for " + selectedCountry.getName());
					} else {
						MyLog.i("Download failed for " + selectedCountry.getName());
						canceled = true;
					}
				}
			} else {
				MyMediaPlayer.getInstance().startAudio(localFile);
				handler.sendEmptyMessage(0);
			}

			// show advert also for local files
			handler.sendEmptyMessage(2);
			
			// The dialog closes whether the hymn was downloaded, found locally or failed.
			dismissDialog();

			if (!canceled) {
				selectedCountry.setMp3OnDisk(true);
			} else {
				selectedCountry.setMp3OnDisk(false);
				// The toast goes through the handler because this still runs on the worker thread.
				makeToast(getResources().getString(R.string.errorDownloading));
				cleanUp();
			}

			return localFile;
		}

		/**
		 * Used from both the worker and onCancelled, so any exception from dismiss is only logged.
		 */
		private void dismissDialog() {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				MyLog.d("Error while closing download dialog");
			}
		}
		
		private void cleanUp() {
			// Only a cancelled or failed download removes its file, and marks the country as not
			// stored even if doInBackground had marked it. A successful download keeps it, and so
			// does a hymn that was stored before.
			if (canceled) {
				if (localFile != null && downloadHelper != null) {
					localFile.delete();
					country.setMp3OnDisk(false);
				}
				if (downloadHelper != null) {
					downloadHelper.cancelDownload();
				}
				MyMediaPlayer.getInstance().kill();
			}
		}
		
		@Override
		protected void onCancelled() {
			// Marking canceled first makes cleanUp delete the partial file and stops further
			// progress handling.
			canceled = true;
			dismissDialog();
			cleanUp();
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(File result) {
			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

			if (!canceled) {

				// Treated as the total loaded so far, e.g. 307,200 shows as "300" plus the kB
				// text.
				Integer bytesRead = progress[0];

				MyMediaPlayer myMediaPlayer = MyMediaPlayer.getInstance();
				
				if (bytesRead > 0) {
					myMediaPlayer.signalNewDataAvailable();
				}

				// Playback starts once at least 204,800 bytes (200 KB) are on disk, and the
				// playback buttons then appear.
				if (!firstPlay) {
					int kB_200 = 200 * 1024;
					if (bytesRead >= kB_200) {
						firstPlay = true;
						myMediaPlayer.startAudio(localFile);
						dialog.setMessage(getResources().getString(R.string.loadingMp3));
						handler.sendEmptyMessage(0);
					}
				}

				long time = System.currentTimeMillis();
				// Dialog text is refreshed at most every 500 ms to limit UI work.
				if (time - lastProgressMessageUpdate > 500) {
					lastProgressMessageUpdate = time;
					dialog.setMessage(bytesRead / 1024 + getResources().getString(R.string.kB_loaded));
				}

				if (firstPlay) {
					// update every 100 KB
					int factor = 100 * 1024;
					// Integer division finds 100 KB bands: 200,000 / 102,400 = 1 and 210,000 /
					// 102,400 = 2 differ, so the player is told.
					if ((lastBytesRead / factor) != (bytesRead / factor)) {
						myMediaPlayer.progressUpdate();
					}
				}
				lastBytesRead = bytesRead;

			}
		}

		/**
		 * publishProgress moves the count from the download thread to onProgressUpdate on the UI
		 * thread.
		 */
		public void onDownloadUpdate(int byteCount) {
			publishProgress(byteCount);
		}

		public void onDownloadStarted(long contentLength) {
		}

	}

	@Override
	public void onDestroy() {
		
		if (advertHelper != null) {
			advertHelper.destroy();
		}

		// Set before cancelling so handler messages and fade callbacks arriving later are ignored.
		finished = true;

		if (streamMp3Task != null) {
			streamMp3Task.cancel(true);
			streamMp3Task = null;
		}

		if (dialog != null) {
			dialog.dismiss();
		}
		
		// Stops the FadingThread and any pending hide task.
		timer.cancel();

		// The player is killed so the anthem does not keep playing after the screen closes.
		MyMediaPlayer.getInstance().kill();

		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Leaving the screen in any way closes it, so onDestroy stops playback and the download.
		finish();
	}

}
