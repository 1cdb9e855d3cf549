/*
 * Lists the countries through an ImageAdapter and opens a detail screen for the tapped row. Its
 * options menu starts a bulk download of every hymn not yet on disk, asks twice before deleting
 * all stored hymns, shares a recommendation text or opens the info screen. The bulk download runs
 * in DownloadAllHymnsTask: onPreExecute creates the shared progress dialog, doInBackground walks
 * the country list and fetches each missing file through HymnDownloadHelper, and the
 * DownloadListener callbacks and progressBarHandler update that dialog. Canceling the dialog or
 * pausing the activity sets the task's canceled flag and stops the running download.
 */
package de.greenrobot.wm2010.activity;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import de.greenrobot.MyLog;
import de.greenrobot.utils.IntentUtils;
import de.greenrobot.wm2010.App;
import de.greenrobot.wm2010.Globals;
import de.greenrobot.wm2010.R;
import de.greenrobot.wm2010.filehandling.CountryXmlParser;
import de.greenrobot.wm2010.filehandling.DownloadListener;
import de.greenrobot.wm2010.filehandling.HymnDownloadHelper;
import de.greenrobot.wm2010.filehandling.HymnFileStorage;
import de.greenrobot.wm2010.model.Country;
import de.greenrobot.wm2010.ui.AdvertHelper;
import de.greenrobot.wm2010.ui.ImageAdapter;
import de.greenrobot.wm2010.ui.QuestionDialog;
import de.greenrobot.wm2010.ui.QuestionDialogReceiver;

import java.io.File;
import java.util.ArrayList;

public class FlagOverviewActivity extends ListActivity implements DownloadListener, QuestionDialogReceiver {
    /**
     * Dialog IDs that onQuestionDialogFinished switches on to tell which question was answered.
     */
    private final int QUESTION_DIALOG_DOWNLOAD_ALL = 0;
    private final int QUESTION_DIALOG_DELETE = 1;
    private final int QUESTION_DIALOG_REALLY_DELETE = 2;
    private ProgressDialog mProgress;
    /**
     * onDownloadUpdate compares this timestamp with the current time and applies progress only
     * when more than 500 ms lie between them.
     */
    private long lastProgressMessageUpdate;
    private ImageAdapter imageAdapter;
    private ListView listView;
    private AdvertHelper advertHelper;
    /**
     * Stays null until the first bulk download is requested, so onPause touches the dialog and
     * task only after one has been started.
     */
    private DownloadAllHymnsTask downloadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.listview_layout);

        imageAdapter = new ImageAdapter(this);
        setListAdapter(imageAdapter);

        listView = getListView();
        listView.setTextFilterEnabled(true);
        listView.setBackgroundDrawable(getResources().getDrawable(R.drawable.liste_bg));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent myIntent = new Intent(getApplicationContext(), FlagDetailActivity.class);
                // The list position is sent as the flag ID, so the detail screen finds the country
                // by its index in the adapter's order.
                myIntent.putExtra(FlagDetailActivity.FLAG_ID, position);
                startActivity(myIntent);
            }
        });
        // A cache color hint of 0 (transparent) keeps the custom background drawable visible while
        // the list scrolls.
        listView.setCacheColorHint(0);
        advertHelper = new AdvertHelper();
        advertHelper.initializeAdsIfNotProVersion(this, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        advertHelper.destroy();
    }

    @Override
    public void onPause() {
        // The field is never reset after a download, so every later pause dismisses the dialog and
        // cancels the task again; cancel(true) interrupts the worker thread and leads to
        // onCancelled.
        if (downloadTask != null) {
            mProgress.dismiss();
            downloadTask.cancel(true);
        }
        super.onPause();
    }

    public void downloadAllHymns() {
        downloadTask = new DownloadAllHymnsTask(this, "");
        // AsyncTask.execute must be called on the UI thread; the country list is parsed there too,
        // just before the task starts.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArrayList<Country> countryList = CountryXmlParser.getCountryList(FlagOverviewActivity.this);
                downloadTask.execute(countryList);
            }
        });
    }

    @Override
    public void onDownloadStarted(long contentLength) {
        MyLog.d("File length: " + contentLength);
        // The maximum is in KiB to match onDownloadUpdate, which also divides by 1024; a
        // 3,145,728-byte file gives a maximum of 3072.
        mProgress.setMax((int) contentLength / 1024);
    }

    @Override
    public void onDownloadUpdate(int bytesRead) {
        long time = System.currentTimeMillis();
        // mProgress is null until onPreExecute has run, so updates that arrive before then are
        // dropped.
        if (mProgress != null && (time - lastProgressMessageUpdate > 500)) {
            mProgress.setProgress(bytesRead / 1024);
        }
    }

    /**
     * Takes the country list, publishes no progress values and returns true only if every hymn
     * missing at the start ended up downloaded.
     */
    private class DownloadAllHymnsTask extends AsyncTask<ArrayList<Country>, Integer, Boolean> {
        private HymnDownloadHelper downloadHelper;
        /**
         * Volatile because the cancel listener and onCancelled write it on the UI thread while the
         * loop in doInBackground reads it on the worker thread.
         */
        private volatile boolean canceled;
        private Activity activity;

        public DownloadAllHymnsTask(Activity activity, String s) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            // Created on the UI thread and stored in the activity field so the listener callbacks,
            // the handler and onPause all reach the same dialog.
            mProgress = new ProgressDialog(activity);
            mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgress.setProgress(0);
            mProgress.setCancelable(true);
            mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    canceled = true;
                    // downloadHelper is null until doInBackground creates it; in that case the
                    // loop's canceled check stops the work before the first download.
                    if (downloadHelper != null) {
                        downloadHelper.cancelDownload();
                    }

                }
            });
            mProgress.setMessage(getResources().getString(R.string.downloadAllHymns));
            mProgress.show();
        }

        @Override
        protected Boolean doInBackground(ArrayList<Country>... arrayLists) {
            ArrayList<Country> countryList = arrayLists[0];
            downloadHelper = new HymnDownloadHelper(FlagOverviewActivity.this);
            HymnFileStorage hymnFileStorage = ((App) getApplication()).getHymnFileStorage();
            boolean allDownloaded = true;
            for (Country co : countryList) {
                if (canceled) {
                    return false;
                }
                // Hymns already on disk are skipped, and the flag is changed on the same Country
                // objects the list holds.
                if (!co.isMp3OnDisk()) {
                    File file = hymnFileStorage.fileFor(co);
                    String url = HymnDownloadHelper.getHymneUrlForCountry(co);
                    MyLog.d("Starting to download hymn of: " + co.getMp3Identifier());
                    setProgressBarTitle(getResources().getString(R.string.downloadingHymnOf) + " " + co.getName());
                    boolean result = downloadHelper.downloadFile(url, file);
                    // A download that finishes after a cancel counts as failed, so its file is
                    // deleted and the country is not marked as on disk.
                    if (result && !canceled) {
                        co.setMp3OnDisk(true);
                    } else {
                        co.setMp3OnDisk(false);
                        allDownloaded = false;
                        if (file != null) {
                            file.delete();
                        }
                    }
                    MyLog.d("Download of: " + co.getMp3Identifier() + " fullyDownloaded=" + result + " canceled=" + canceled
                            + " onDisk=" + co.isMp3OnDisk());
                    // Resets the bar so the next file starts from zero.
                    mProgress.setProgress(0);
                }
            }
            // An early return on cancel skips this line, because canceling the dialog has already
            // closed it.
            mProgress.dismiss();
            // False if any single download failed, even when the others succeeded.
            return allDownloaded;
        }

        /**
         * doInBackground is off the UI thread, so the dialog text is changed through
         * progressBarHandler.
         */
        private void setProgressBarTitle(String title) {
            Message msg = progressBarHandler.obtainMessage();
            Bundle b = new Bundle();
            b.putString("title", title);
            msg.setData(b);
            progressBarHandler.sendMessage(msg);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Redraws the list so rows show the new on-disk state; AsyncTask skips this after a
            // cancel.
            imageAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onCancelled() {
            canceled = true;
            if (downloadHelper != null) {
                downloadHelper.cancelDownload();
            }
            super.onCancelled();
        }
    }

    /**
     * Created during construction on the main thread, so messages are handled on the UI thread.
     * The key "title" must match setProgressBarTitle.
     */
    final Handler progressBarHandler = new Handler() {
        public void handleMessage(Message msg) {
            String stringMessage = msg.getData().getString("title");
            mProgress.setMessage(stringMessage);
        }
    };


    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes on every resume so the rows show any on-disk changes made while this screen
        // was hidden.
        ListAdapter listAdapter = getListAdapter();
        if (listAdapter instanceof BaseAdapter) {
            BaseAdapter b = (BaseAdapter) listAdapter;
            b.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(this, menu);
    }

    /**
     * Static so that another activity can inflate the same menu by passing itself.
     */
    public static boolean onCreateOptionsMenu(Activity activity, Menu menu) {
        activity.getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menuItemDownloadAll:
                downloadAllHymns();
                return true;
            case R.id.menuItemDeleteAll:
                String title = getResources().getString(R.string.deleteAllHymns);
                String message = getResources().getString(R.string.deleteAllHymnsQuestion);
                // The dialog gets this activity as receiver, and the answer comes back through
                // onQuestionDialogFinished under QUESTION_DIALOG_DELETE.
                new QuestionDialog(QUESTION_DIALOG_DELETE, this, this, title, message);
                return true;
            case R.id.menuRecommendApp:
                String text;
                // The shared text links to the pro or the free store entry, depending on which
                // version is running.
                if (Globals.getApp().isProVersion()) {
                    text = getResources().getString(R.string.recommendAppText) + " " + getResources().getString(R.string.recommendAppURLpro);
                } else {
                    text = getResources().getString(R.string.recommendAppText) + " " + getResources().getString(R.string.recommendAppURLfree);
                }
                IntentUtils.share(this, getResources().getString(R.string.recommendAppSubject),
                        text, getResources().getString(R.string.recommendApp));
                return true;
            case R.id.menuItemInfo:
                Intent myIntent = new Intent(getApplicationContext(), InfoActivity.class);
                startActivity(myIntent);
                return true;
        }
        // Returning false leaves unknown items to the default menu handling.
        return false;
    }

    @Override
    public void onQuestionDialogFinished(QuestionDialog dialog) {
        // A negative answer to any question does nothing.
        if (dialog.isPositiveResult()) {
            switch (dialog.getID()) {
                // Only the second confirmation deletes; the first, in the QUESTION_DIALOG_DELETE
                // case below, just opens this one.
                case QUESTION_DIALOG_REALLY_DELETE:
                    HymnFileStorage hymnFileStorage = ((App) getApplication()).getHymnFileStorage();
                    hymnFileStorage.deleteAllHymns();
                    imageAdapter.notifyDataSetChanged();
                    break;
                case QUESTION_DIALOG_DELETE:
                    String title = getResources().getString(R.string.deleteAllHymns);
                    String message = getResources().getString(R.string.sure);
                    new QuestionDialog(QUESTION_DIALOG_REALLY_DELETE, this, this, title, message);
                    break;
                case QUESTION_DIALOG_DOWNLOAD_ALL:
                    downloadAllHymns();
                    break;
            }
        }
    }
}
