/*
 * Shows a fullscreen translucent dialog with a spinning image while expansion files are checked,
 * and switches to a progress bar when the downloader service reports that a download is needed.
 * The client stub is created in onCreate, connected in onStart and disconnected in onStop. Once
 * connected, onServiceConnected registers this dialog with the service, which then reports through
 * onDownloadStateChanged and onDownloadProgress. A completed download runs a background file
 * check, and both that check and a failed download end in validationFinish, which runs a caller
 * callback and dismisses the dialog. realStartDownload touches views set only in onCreate, so it
 * must run after the dialog is shown.
 */
package com.velverel.lib;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velverel.gpobb.GpDownloaderService;
import com.velverel.plugin.PluginApkObb;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

public class GpObbDialog extends Dialog implements IDownloaderClient {
    private static final String LOG_TAG = "LVLDownloader";
    private ProgressBar mProgressBar;

    private TextView mLoadingText;
    private TextView mProgressFraction;
    private ImageView imgRotation;
    private ImageView imgBack;

    private IDownloaderService mRemoteService;

    private boolean mCancelValidation;

    /**
     * Last paused flag worked out by onDownloadStateChanged; written only through
     * setButtonPausedState.
     */
    private boolean mStatePaused;
    /**
     * Most recent state code received from the downloader service.
     */
    private int mState;

    private static final float SMOOTHING_FACTOR = 0.005f;
    private Activity mContext;
    /**
     * Makes realStartDownload try to start the service at most once per dialog instance.
     */
    private boolean started;

    /**
     * Process-wide singleton whose fileIsOk result decides whether the game may continue.
     */
    private PluginApkObb obbManager;
    private PluginApkObb.XAPKFile[] xAPKS;

    /**
     * continueGame runs when the files check out, and showDialog runs when the check or the
     * download fails; both are run by validationFinish.
     */
    private Runnable continueGame;
    private Runnable showDialog;
    private Runnable quitGame;

    /**
     * Null until onCreate builds it, which is why onStart and onStop test it first.
     */
    private IStub mDownloaderClientStub;

    private void setState(int newState) {
        if (mState != newState) {
            mState = newState;
        }
    }

    private void setButtonPausedState(boolean paused) {
        mStatePaused = paused;
        int stringResourceID = paused ? R.string.text_button_resume :
                R.string.text_button_pause;
    }


    /**
     * 这个Dialog用来显示检测/下载的进度
     */
    public GpObbDialog(Activity context, Runnable continueGame, Runnable showDialog, Runnable quitGame) {
        // The translucent fullscreen theme lets the dialog cover the whole screen while the
        // activity shows through behind it.
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        mContext = context;
        this.obbManager = PluginApkObb.getInstance();

        this.continueGame = continueGame;
        this.showDialog = showDialog;
        this.quitGame = quitGame;

        started = false;
    }

    private void onClose() {
        dismiss();
    }


    private void onBack() {
        onClose();
    }


    /**
     * Builds a notification PendingIntent that reopens the host activity, then asks the marshaller
     * to start GpDownloaderService only if expansion files are missing.
     */
    public void realStartDownload() {
        if (!started) {
            try {
                // Build an Intent to start this activity from the Notification
                Intent launchIntent = mContext.getIntent();
                // CLEAR_TOP with NEW_TASK brings an existing instance of the activity forward
                // instead of stacking a second one when the notification is tapped.
                Intent intentToLaunchThisActivityFromNotification =
                        new Intent(mContext, mContext.getClass());
                intentToLaunchThisActivityFromNotification.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Copying the launch action and categories makes the relaunch intent match the one
                // that started the activity.
                intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

                // getCategories returns null when the intent has no categories, so the loop is
                // guarded.
                if (launchIntent.getCategories() != null) {
                    for (String category : launchIntent.getCategories()) {
                        intentToLaunchThisActivityFromNotification.addCategory(category);
                    }
                }

                // Build PendingIntent used to open this activity from Notification
                PendingIntent pendingIntent =
                        PendingIntent.getActivity(mContext, 0,
                                intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);

                // Request to start the download
                int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(mContext, pendingIntent,
                        GpDownloaderService.class);

                // Set before the result is checked, so a second call does nothing even when no
                // download was needed.
                started = true;
                // With NO_DOWNLOAD_REQUIRED the dialog keeps its spinning check look, and this
                // method does not close it.
                if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                    initializeDownloadUI();
                }
            } catch (PackageManager.NameNotFoundException e) {
                // started stays false on this path, so a later call tries again.
                Log.e(LOG_TAG, "Cannot find own package! MAYDAY!");
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        xAPKS = PluginApkObb.getXapks();

        // initializeUI must come first: it sets the content view and looks up the views that
        // initializeCheckUI hides.
        initializeUI();
        initializeCheckUI();
    }

    public IDownloaderService getRemoteService() {
        return mRemoteService;
    }

    public void setRemoteService(IDownloaderService remoteService) {
        this.mRemoteService = remoteService;
    }

    /**
     * Runs obbManager.fileIsOk on a worker thread, and onPostExecute on the main thread maps true
     * to flag 1 and false to flag 2 for validationFinish.
     */
    void validateXAPKZipFiles() {
        AsyncTask<Object, DownloadProgressInfo, Boolean> validationTask = new AsyncTask<Object, DownloadProgressInfo, Boolean>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            /**
             * Checks the expansion files in the background.
             */
            @Override
            protected Boolean doInBackground(Object... params) {
                // 检测文件完整性
                return obbManager.fileIsOk();
            }

            @Override
            protected void onProgressUpdate(DownloadProgressInfo... values) {
                onDownloadProgress(values[0]);
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    validationFinish(1);
                } else {
                    validationFinish(2);
                }
                super.onPostExecute(result);
            }
        };
        // AsyncTask.execute must be called on the main thread, and the parameter passed here is
        // ignored by doInBackground.
        validationTask.execute(new Object());
    }

    /**
     * Flag 1 runs continueGame and any other value runs showDialog. In both cases the dialog is
     * then dismissed, so this is the single exit path after a check or a failed download.
     */
    private void validationFinish(int flag) {
        if (flag == 1) {
            continueGame.run();
        } else {
            showDialog.run();
        }
        onClose();
    }

    /**
     * Prepare the UI to the "Calculating" look
     */
    private void initializeCheckUI() {
        // Leaves only the rotating image visible while the check runs.
        mProgressBar.setVisibility(View.INVISIBLE);
        mProgressFraction.setVisibility(View.INVISIBLE);
        mLoadingText.setVisibility(View.INVISIBLE);

        startRotate();
    }

    /**
     * Shows the bar and fraction text. stopRotate hides the rotating image and the back image.
     */
    private void initializeDownloadUI() {
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressFraction.setVisibility(View.VISIBLE);
        mLoadingText.setVisibility(View.INVISIBLE);
        stopRotate();
    }

    private void initializeUI() {
        // Registers this dialog as the IDownloaderClient that receives callbacks once the stub is
        // connected in onStart.
        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, GpDownloaderService.class);

        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mLoadingText = (TextView) findViewById(R.id.loading);
        mProgressFraction = (TextView) findViewById(R.id.progressAsFraction);
        imgRotation = (ImageView) findViewById(R.id.update_image);
        imgBack = (ImageView) findViewById(R.id.img_back);

    }

    private void startRotate() {
        if (imgRotation != null) {
            Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.img_animation);
            LinearInterpolator lin = new LinearInterpolator();
            // A linear interpolator keeps the rotation speed constant, without easing at the start
            // and end of each turn.
            animation.setInterpolator(lin);
            imgRotation.startAnimation(animation);

        }
    }

    /**
     * The null guard makes this run once. imgBack is hidden only on that first call, and it must
     * exist in the layout or the call throws.
     */
    private void stopRotate() {
        if (imgRotation != null) {
            imgRotation.setVisibility(View.INVISIBLE);
            imgBack.setVisibility(View.INVISIBLE);
            imgRotation.clearAnimation();
            imgRotation = null;
        }
    }

    /**
     * Connect the stub to our service on start.
     */
    @Override
    protected void onStart() {
        // Before onCreate has run the stub does not exist, so there is nothing to connect.
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.connect(mContext);
        }
        super.onStart();
    }

    /**
     * Disconnect the stub from our service on stop
     */
    @Override
    protected void onStop() {
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.disconnect(mContext);
        }
        super.onStop();
    }

    /**
     * Critical implementation detail. In onServiceConnected we create the remote service and marshaler. This is how we pass the client information back to the service so the client can
     * be properly notified of changes. We must do this every time we reconnect to the service.
     */
    @Override
    public void onServiceConnected(Messenger m) {
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    /**
     * Handles download state changes; a completed download triggers the file check.
     */
    @Override
    public void onDownloadStateChanged(int newState) {
        // Records the code first; the switch below works out the paused flag.
        setState(newState);
        boolean showDashboard = true;
        boolean showCellMessage = false;
        boolean paused;
        Log.e("down", "wo");
        switch (newState) {
            case IDownloaderClient.STATE_IDLE:
                // STATE_IDLE means the service is listening, so it's
                // safe to start making calls via mRemoteService.
                paused = false;
                break;
            case IDownloaderClient.STATE_CONNECTING:
            case IDownloaderClient.STATE_FETCHING_URL:
                showDashboard = true;
                paused = false;
                break;
            case IDownloaderClient.STATE_DOWNLOADING:
                paused = false;
                showDashboard = true;
                break;

            case IDownloaderClient.STATE_FAILED_CANCELED:
            case IDownloaderClient.STATE_FAILED:
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                paused = true;
                showDashboard = false;
                // A download that can't go on ends like a failed check.
                validationFinish(2);
                break;
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
                showDashboard = false;
                paused = true;
                showCellMessage = true;
                break;

            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                paused = true;
                break;

            case IDownloaderClient.STATE_PAUSED_ROAMING:
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                paused = true;
                break;
            // Returning here skips setButtonPausedState, so the paused flag keeps its previous
            // value while the files are checked.
            case IDownloaderClient.STATE_COMPLETED:
                Log.w("com", "completed");

                // 下载后，检测sd卡内是否存在正确的文件
                validateXAPKZipFiles();

                return;
            // Unknown state codes are treated as paused.
            default:
                paused = true;
                showDashboard = true;
        }

        // Every branch that reaches this line has assigned paused.
        setButtonPausedState(paused);
    }

    /**
     * Sets the state of the various controls based on the progressinfo object sent from the downloader service.
     */
    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        // Shifting right by 8 divides the byte counts by 256 so they fit an int. For example, a
        // 3,221,225,472-byte total becomes 12,582,912, and because both values are shifted the bar
        // keeps the same ratio.
        mProgressBar.setMax((int) (progress.mOverallTotal >> 8));
        mProgressBar.setProgress((int) (progress.mOverallProgress >> 8));
        // The text is built from the unshifted byte counts.
        mProgressFraction.setText(Helpers.getDownloadProgressString(progress.mOverallProgress, progress.mOverallTotal));
    }
}
