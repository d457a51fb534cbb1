/*
 * Makes sure the app's main expansion (obb) file is on the device, downloading it with the Play
 * expansion downloader when it is missing, then hands its contents to the native engine. The
 * constructor either starts a download and shows a progress dialog, or goes straight to an
 * asynchronous check of the file. The downloader reports back through the IDownloaderClient
 * callbacks, and STATE_COMPLETED runs that same check. A passing check calls loadApkExpansionFile,
 * which either registers the obb as a zip resource path or mounts it through StorageManager and
 * polls on a Timer until the mount path can be registered. Engine calls are queued on the GL
 * thread, and dialogs are posted to Handlers created in the constructor.
 */
package com.talnera.ggengine;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Messenger;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Must be built on a thread with a Looper, because the two no-argument Handlers below bind to the
 * constructing thread and every dialog is shown through them.
 */
public class GGAPKExtension implements IDownloaderClient
{
  /**
   * Engine calls such as GGLib.setZipResourcePath and addResourcePath go through queueEvent on
   * this view, so they run on its GL thread.
   */
  private GLSurfaceView mainView;
  private GGActivity mainActivity;

  /**
   * Service class handed to the downloader both to start the download and to create the client
   * stub, so both use the same service.
   */
  private Class<?> downloaderServiceClass;
  /**
   * Stays null unless a download was started, which makes onResume and onStop do nothing when no
   * download is needed.
   */
  private IStub downloaderClientStub;
  private IDownloaderService downloaderService;
  
  /**
   * Created in the constructor and reused for every download, so the state callbacks can dismiss
   * or cancel it even before it is shown.
   */
  private ProgressDialog downloadDialog;

  private Handler alertHandler;
  private Handler downloadHandler;

  /**
   * Set to true on the GL thread once the mounted obb path has been added as a resource path.
   */
  private boolean obbMounted = false;

  private static final String TAG = "GGAPKExtension";

  /**
   * Directory under external storage where expansion files live, one subfolder per package name.
   */
  private static final String EXP_PATH = "/Android/obb/";

  /**
   * If the file is already present it is only checked. Otherwise a download is requested and, when
   * one is needed, the progress UI is set up.
   */
  public GGAPKExtension(GGActivity activity, GLSurfaceView view, Class<?> downloaderClass)
  {
    GGLog.Verbose(TAG, "Constructor");
    
    mainActivity = activity;
    mainView = view;

    downloaderServiceClass = downloaderClass;

    downloadDialog = new ProgressDialog(mainActivity);

    alertHandler = new Handler();
    downloadHandler = new Handler();

    // Check if expansion files are available before going any further
    if (!expansionFilesDelivered()) {
      GGLog.Verbose(TAG, "!expansionFilesDelivered");
      // Build an Intent to start this activity from the Notification
      try {
        // The relaunch intent copies the action and categories of the intent that started the
        // activity, so tapping the download notification opens the activity the same way.
        Intent launchIntent =  mainActivity.getIntent();
        Intent intentToLaunchThisActivityFromNotification =
            new Intent(mainActivity, mainActivity.getClass());
        // CLEAR_TOP brings back an existing instance instead of stacking a new one, and NEW_TASK
        // is needed because the notification starts it from outside any task.
        intentToLaunchThisActivityFromNotification.setFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

        if (launchIntent.getCategories() != null) {
          for (String category : launchIntent.getCategories()) {
            intentToLaunchThisActivityFromNotification.addCategory(category);
          }
        }

        // Build PendingIntent used to open this activity from Notification
        PendingIntent pendingIntent =
            PendingIntent.getActivity(mainActivity,
                0, intentToLaunchThisActivityFromNotification,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Request to start the download
        int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(mainActivity,
            pendingIntent, downloaderServiceClass);

        GGLog.Verbose(TAG, "Starting Download");
        // NO_DOWNLOAD_REQUIRED means the downloader found nothing to fetch, so the file is checked
        // right away without any download UI.
        if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
          // The DownloaderService has started downloading the files, show progress
          GGLog.Verbose(TAG, "DOWNLOAD is REQUIRED");
          initializeDownloadUI();
          
        } else {
          // We don't need to download anything, rock on!
          validateXAPKFiles();
        }
      } catch (PackageManager.NameNotFoundException e) {
        // When the package lookup fails, no dialog and no check follow, so the activity stays
        // without expansion data.
        GGLog.Error(TAG, "Cannot find own package!");
        e.printStackTrace();
      }
    } else {
      // There is valid data in the expanion files, validate to be sure nothing's amiss
      GGLog.Verbose(TAG, "validateXAPKFiles");
      // Even a file that passes the size check goes through the same asynchronous path, so loading
      // always starts from onPostExecute.
      validateXAPKFiles();
    }
  }

  /**
   * Set by onDestroy and read in onPostExecute so a check that finishes after the activity is gone
   * shows no dialog and loads nothing.
   */
  private boolean cancelValidation;

  /**
   * Sets only the cancel flag. The download stub and any mount Timer are left as they are.
   */
  public void onDestroy()
  {
    GGLog.Verbose(TAG, "onDestroy");
    cancelValidation = true;
  }

  /**
   * Reconnects the client stub so download state and progress resume arriving after the activity
   * comes back.
   */
  public void onResume()
  {
    GGLog.Verbose(TAG, "onResume");
    if (null != downloaderClientStub) {
      downloaderClientStub.connect(mainActivity);
      GGLog.Verbose(TAG, "downloaderClientStub connect");
    }
  }

  /**
   * Disconnects the stub so the service stops calling back into an activity that is not visible.
   */
  public void onStop()
  {
    GGLog.Verbose(TAG, "onStop");
    if (null != downloaderClientStub) {
      downloaderClientStub.disconnect(mainActivity);
    }
  }

  /**
   * The file name is built as the main file for the version the activity reports, and it must
   * match the expected size. The final false argument is passed as deleteFileOnMismatch.
   */
  boolean expansionFilesDelivered()
  {
    String expansionFile = Helpers.getExpansionAPKFileName(mainActivity, true, mainActivity.getAPKExpansionVersionCode());
    GGLog.Verbose(TAG, "expansionFilesDelivered: " + expansionFile);
    return Helpers.doesFileExist(mainActivity, expansionFile, mainActivity.getApkExpansionFileSize(), false);
  }

  /**
   * Runs the same name-and-size test on a background thread, then on the UI thread either loads
   * the main file or shows the error alert.
   */
  void validateXAPKFiles()
  {
    // Create an apk expansion task to asynchronously check files
    
    GGLog.Error("LVLDL", "validateXAPKFiles");
    AsyncTask<Object, DownloadProgressInfo, Boolean> task = new AsyncTask<Object, DownloadProgressInfo, Boolean>() {
      @Override
      protected void onPreExecute() {
        GGLog.Verbose("LVLDL", "validateXAPKFiles: onPreExecute");
        super.onPreExecute();
      }

      // Returns true only when the expected main file exists with the expected size. No other
      // validation of its contents is done here.
      @Override
      protected Boolean doInBackground(Object... params) {
        GGLog.Verbose("LVLDL", "validateXAPKFiles: doInBackground");
        
        String expFileName = Helpers.getExpansionAPKFileName(mainActivity, true, mainActivity.getAPKExpansionVersionCode());
        GGLog.Verbose("LVLDL", "validateXAPKFiles: " + expFileName);

        boolean fileExists = Helpers.doesFileExist(mainActivity, expFileName, mainActivity.getApkExpansionFileSize(), false);
        if (!fileExists) return Boolean.valueOf(false);

        return Boolean.valueOf(true);
      }

      @Override
      protected void onProgressUpdate(DownloadProgressInfo... values) {
        onDownloadProgress(values[0]);
        super.onProgressUpdate(values);
      }

      // Runs on the UI thread. The progress dialog is dismissed whatever the result, and it may
      // never have been shown.
      @Override
      protected void onPostExecute(Boolean result) {
        // Nothing is shown once the activity has been destroyed.
        if (cancelValidation) return;
        downloadDialog.dismiss();
        if (result.booleanValue()) {
          GGLog.Verbose("LVLDL", "APK Download Completed.");
          // Only the main file is loaded. The version is read again from the activity, so it must
          // still match the one used for the check.
          loadApkExpansionFile(true, mainActivity.getAPKExpansionVersionCode());
        } else {
          GGLog.Verbose("LVLDL", "APK Download Failed.");
          // An empty string makes the alert fall back to the generic error message resource.
          doBadXAPKAlert("");
        }
        super.onPostExecute(result);
      }
    };

    task.execute(new Object());
  }

  private int state;
  private boolean paused;

  /**
   * Creating the stub here registers this object for downloader callbacks. The stub connects in
   * onResume, which leads to onServiceConnected.
   */
  private void initializeDownloadUI() {
    GGLog.Verbose(TAG, "initializeDownloadUI");
    downloaderClientStub = DownloaderClientMarshaller.CreateStub(this,downloaderServiceClass);
    showDownloadProgressBarDialog(GGActivity.getStringResource(mainActivity,"apk_download_title"), GGActivity.getStringResource(mainActivity,"apk_download_message"));
  }

  /**
   * Called once the stub is bound. It builds a proxy to the service, allows downloading over
   * cellular data, and passes our messenger so state and progress updates reach this object.
   */
  @Override
  public void onServiceConnected(Messenger m)
  {
    GGLog.Verbose(TAG, "onServiceConnected");
    downloaderService = DownloaderServiceMarshaller.CreateProxy(m);
    downloaderService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
    downloaderService.onClientUpdated(downloaderClientStub.getMessenger());
  }

  /**
   * Maps each downloader state to whether the bar is indeterminate. Failure states close the
   * dialog and show an alert with a fixed message.
   */
  @Override
  public void onDownloadStateChanged(int newState)
  {
    GGLog.Verbose(TAG, "onServiceConnected");
    setState(newState);
    boolean indeterminate;
    switch (newState) {
    case IDownloaderClient.STATE_IDLE:
      indeterminate = true;
      GGLog.Verbose(TAG, "Download State: STATE_IDLE");
      break;
    case IDownloaderClient.STATE_CONNECTING:
    case IDownloaderClient.STATE_FETCHING_URL:
      indeterminate = true;
      GGLog.Verbose(TAG, "Download State: STATE_CONNECTING, STATE_FETCHING_URL");
      break;
    case IDownloaderClient.STATE_DOWNLOADING:
      indeterminate = false;
      GGLog.Verbose(TAG, "Download State: STATE_DOWNLOADING");
      break;

    case IDownloaderClient.STATE_FAILED_CANCELED:
      indeterminate = false;
      // cancel, unlike dismiss, fires the dialog's OnCancelListener, which finishes the activity.
      downloadDialog.cancel();
      GGLog.Verbose(TAG, "Download State: STATE_FAILED_CANCELED");
      break;
      
    case IDownloaderClient.STATE_FAILED:
      indeterminate = false;
      GGLog.Verbose(TAG, "Download State: STATE_FAILED");
      downloadDialog.dismiss();
      doBadXAPKAlert("Failed to download assets. Please make sure your wifi is connected and restart.");
      break;
      
    case IDownloaderClient.STATE_FAILED_FETCHING_URL:
      indeterminate = false;
      downloadDialog.dismiss();
      doBadXAPKAlert("Failed to download assets. Please make sure your wifi is connected and restart.");
      GGLog.Verbose(TAG, "Download State: STATE_FAILED_FETCHING_URL");
      break;
      
    case IDownloaderClient.STATE_FAILED_UNLICENSED:
      indeterminate = false;
      downloadDialog.dismiss();
      doBadXAPKAlert("Failed to download assets, because this apk is unlicensed.");
      GGLog.Verbose(TAG, "Download State: STATE_FAILED");
      break;
      
    case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
    case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
      GGLog.Verbose(TAG, "Download State: STATE_PAUSED_NEED_CELLULAR_PERMISSION");
      indeterminate = false;
      break;
      
    case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
      GGLog.Verbose(TAG, "Download State: STATE_PAUSED_BY_REQUEST");
      indeterminate = false;
      break;
      
    case IDownloaderClient.STATE_PAUSED_ROAMING:
    case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
      GGLog.Verbose(TAG, "Download State: STATE_PAUSED_ROAMING");
      indeterminate = false;
      
      break;
      
    // Returns before setIndeterminate because the dialog is about to be dismissed by the check
    // that starts here.
    case IDownloaderClient.STATE_COMPLETED:
      validateXAPKFiles();
      GGLog.Verbose(TAG, "Download State: STATE_COMPLETED");
      return;
      
    default:
      indeterminate = true;
      GGLog.Verbose(TAG, "Download State: default");
    }
    
    // Indeterminate bars are used while idle, connecting or fetching the URL, when no byte counts
    // are known yet.
    downloadDialog.setIndeterminate(indeterminate);
  }

  /**
   * Both totals are shifted right by 8, dividing by 256, so the byte counts fit the dialog's int
   * range. For example 300,000,000 bytes become 1,171,875 units, and the bar keeps the same ratio.
   */
  @Override
  public void onDownloadProgress(DownloadProgressInfo progress)
  {
    downloadDialog.setMax((int) (progress.mOverallTotal >> 8));
    downloadDialog.setProgress((int) (progress.mOverallProgress >> 8));

    GGLog.Verbose(TAG, String.format("onDownloadProgress %d, %d", progress.mOverallProgress >> 8, progress.mOverallTotal >> 8));
  }

  /**
   * Records the last reported downloader state, assigning only when it changes.
   */
  private void setState(int newState) {
    if (state != newState) {
        state = newState;
      }
  }
  /**
   * Stores a paused flag. Nothing in this class reads it.
   */
  private void setButtonPausedState(boolean paused) {
      this.paused = paused;
  }
  /**
   * A short-lived thread posts the setup to downloadHandler, so the dialog is built and shown on
   * the thread that constructed this object.
   */
  public void showDownloadProgressBarDialog(String title, String body){
    Context ctx = mainActivity;
    Thread thread = new Thread(new Runnable() {
        
      @Override
      public void run() {
        
        downloadHandler.post(new Runnable() {
          @Override
          public void run() {
            // Cancelable means the back key cancels the dialog, and the cancel listener then
            // finishes the activity.
            downloadDialog.setCancelable(true);
            downloadDialog.setCanceledOnTouchOutside(false);
            downloadDialog.setTitle(title);
            downloadDialog.setMessage(body);
            downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            downloadDialog.setProgress(0);
            // A max of 1 with progress 0 keeps the bar empty until onDownloadProgress sets the
            // real scaled totals.
            downloadDialog.setMax(1);
            // The cancel button does not stop the download service. It only finishes the activity.
            downloadDialog.setButton(GGActivity.getStringResource(ctx,"apk_download_cancel"), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                GGLog.Verbose(TAG, "ProgressDialog Received onClick.");
                mainActivity.finish();
              }
            });

            downloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                GGLog.Verbose(TAG, "ProgressDialog Received onCancel.");
                  mainActivity.finish();

              }
            });


            // Dismissal only logs, so the dismiss calls on completion or failure leave the
            // activity running.
            downloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
              @Override
              public void onDismiss(DialogInterface dialog) {
                GGLog.Verbose(TAG, "ProgressDialog Received setOnDismissListener.");
              }
            });
            
            downloadDialog.show();
          }
        });
        
      }
    });
    thread.start();
  }

  /**
   * Shows the download error dialog on alertHandler's thread. Retry only dismisses the dialog,
   * while Quit and a cancel both finish the activity.
   */
  private void doBadXAPKAlert(String alternateMessage){
    Context ctx = mainActivity;

    Thread thread = new Thread(new Runnable() {

      @Override
      public void run() {
        alertHandler.post(new Runnable() {
          @Override
          public void run() {
            AlertDialog error_dialog = new AlertDialog.Builder(ctx).create();

            error_dialog.setTitle(GGActivity.getStringResource(ctx,"apk_download_error_title"));
            // A non-empty alternateMessage replaces the generic error text, so failure states can
            // give a specific reason.
            error_dialog.setMessage(alternateMessage.isEmpty() ? GGActivity.getStringResource(ctx,"apk_download_error_message"): alternateMessage);

            error_dialog.setButton(AlertDialog.BUTTON_POSITIVE, GGActivity.getStringResource(ctx,"apk_download_error_retry"), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int result) {
                dialog.dismiss();
              }
            });

            error_dialog.setButton(AlertDialog.BUTTON_NEGATIVE, GGActivity.getStringResource(ctx,"apk_download_error_quit"), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int result) {
                mainActivity.finish();
              }
            });

            error_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                mainActivity.finish();
              }
            });

            error_dialog.show();
          }
        });
      }
    });
    thread.start();
  }

  /**
   * Shows the mount error on alertHandler's thread. Its single button and a cancel both finish the
   * activity, so a failed mount ends the app.
   */
  private void doMountError(String errorMessage){
    Context ctx = mainActivity;

    Thread thread = new Thread(new Runnable() {

      @Override
      public void run() {
        alertHandler.post(new Runnable() {
          @Override
          public void run() {
            AlertDialog error_dialog = new AlertDialog.Builder(ctx).create();

            error_dialog.setTitle(GGActivity.getStringResource(ctx,"apk_mount_error_title"));
            // The state text from the obb listener, such as "Could not mount obb file", is
            // appended directly to the resource message.
            error_dialog.setMessage( GGActivity.getStringResource(ctx,"apk_mount_error_message") + errorMessage);

            error_dialog.setButton(GGActivity.getStringResource(ctx,"apk_mount_error_ok"), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int result) {
                mainActivity.finish();
              }
            });

            error_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                mainActivity.finish();
              }
            });

            error_dialog.show();
          }
        });
      }
    });
    thread.start();
  }

  /**
   * Builds the external storage root plus /Android/obb/<package>/. For a package com.example.game
   * this ends in /Android/obb/com.example.game/ with a trailing separator.
   */
  private String getApkExpansionPathName() {
    return Environment.getExternalStorageDirectory().toString() + EXP_PATH + mainActivity.getPackageName() + File.separator;
  }

  /**
   * Follows the main.<version>.<package>.obb naming. Version 12 of com.example.game gives
   * main.12.com.example.game.obb, and main false gives the patch. prefix instead.
   */
  private String getApkExpansionFileName(boolean main, int version) {
    return (main ? "main." : "patch.") + version + "." + mainActivity.getPackageName() + ".obb";
  }

  /**
   * The zip path only needs the obb folder to exist before the full file path goes to the engine.
   * The mount path checks storage, folder and file on the GL thread, then mounts asynchronously.
   */
  public void loadApkExpansionFile(final boolean main, final int version)
  {
    Context ctx = mainActivity;

    // In zip mode the file is not mounted, and no existence check of the file itself is made
    // before its path is passed on.
    if (mainActivity.obbUseZip()) {
      String expPathName = getApkExpansionPathName();
      final File expPath = new File(expPathName);

      GGLog.Verbose(TAG, "loadApkExpansionFiles() Zip expPath = " + expPath.toString());

      if (expPath.exists()) {
        final String expFileName = expPathName + getApkExpansionFileName(main, version);

        mainView.queueEvent(new Runnable() {
          @Override
          public void run()
          {
            GGLib.setZipResourcePath(expFileName);
          }
        });
      }
    } else {
      // All of the mount path runs on the GL thread, including StorageManager calls and the
      // external storage checks.
      mainView.queueEvent(new Runnable() {
        @Override
        public void run()
        {
          GGLog.Verbose(TAG,"loadApkExpansionFiles()");

          String state = Environment.getExternalStorageState();

          // Reading the obb directory needs external storage in the MEDIA_MOUNTED state. In any
          // other state nothing is loaded and no error is shown.
          if (state.equals(Environment.MEDIA_MOUNTED)) {
            // Yay, we can use the external storage
            String expPathName = getApkExpansionPathName();
            File expPath = new File(expPathName);

            GGLog.Verbose(TAG, "loadApkExpansionFiles() expPath = " + expPath.toString());

            if (expPath.exists()) {
              // Good, the expansion apk file exists - now can we load it?
              String obbFileName = expPathName + getApkExpansionFileName(main, version);

              GGLog.Verbose(TAG, "loadApkExpansionFiles() obbFileName = " + obbFileName);

              File obbFile = new File(obbFileName);

              if (obbFile.isFile() )
              {
                StorageManager sman = (StorageManager)ctx.getSystemService(Context.STORAGE_SERVICE);
                // If the file is already mounted, this method neither mounts it nor registers a
                // resource path.
                if( !sman.isObbMounted( obbFileName ) ) {
                  // Mounts with a null key. The listener reports the outcome later on another
                  // thread, and error states set mountFailed and show the mount error.
                  boolean mounted = sman.mountObb(obbFileName,null, new OnObbStateChangeListener() {
                    @Override
                    public void onObbStateChange(String path, int state) {
                      String stateStr = "";
                      boolean fatalError = false;

                      switch(state)
                      {
                      case OnObbStateChangeListener.MOUNTED:        stateStr = "Mounted"; break;
                      case OnObbStateChangeListener.UNMOUNTED:      stateStr = "Unmounted"; break;
                      case OnObbStateChangeListener.ERROR_INTERNAL: stateStr = "Internal error"; fatalError = true; break;
                      case OnObbStateChangeListener.ERROR_ALREADY_MOUNTED: stateStr = "Already mounted obb file"; break;
                      case OnObbStateChangeListener.ERROR_COULD_NOT_MOUNT: stateStr = "Could not mount obb file"; fatalError = true; break;
                      case OnObbStateChangeListener.ERROR_COULD_NOT_UNMOUNT: stateStr = "Could not unmount obb file"; fatalError = true; break;
                      case OnObbStateChangeListener.ERROR_NOT_MOUNTED: stateStr = "Obb file not mounted"; fatalError = true; break;
                      case OnObbStateChangeListener.ERROR_PERMISSION_DENIED: stateStr = "Obb file permission denied"; fatalError = true; break;
                      }

                      GGLog.Verbose(TAG, "onObbStateChange(" + path + ", " + stateStr + ")");

                      // Only error states set fatalError. MOUNTED, UNMOUNTED and
                      // ERROR_ALREADY_MOUNTED are just logged. doMountError finishes the activity
                      // however its dialog is closed, and the mount polling ends.
                      if(fatalError) {
                        mountFailed = true;
                        doMountError(stateStr);
                      }
                    }
                  });


                  // A true result only means the mount request was queued. Completion is detected
                  // by polling in MountChecker.
                  if (mounted) {
                    GGLog.Verbose(TAG, "Attempting to mount obb file " + obbFileName);
                    // A non-null mountChecker means a poll chain is already running, so a repeated
                    // load does not start a second Timer.
                    if( mountChecker == null )
                    {
                      mountChecker = new MountChecker(main, version);
                      mountTimer = new Timer();
                      // The first poll runs after 1 ms on the Timer's own thread, and later polls
                      // reschedule themselves.
                      mountTimer.schedule(mountChecker, 1);
                    }

                  } else {
                    GGLog.Verbose(TAG, "failed to mount obb file " + obbFileName);
                  }
                }
              }
            }
          }
        }
      });
    }
  }



  /**
   * Holds the most recently scheduled poll. Being non-null also blocks loadApkExpansionFile from
   * starting another poll chain.
   */
  private MountChecker mountChecker = null;
  // Every poll runs on this one Timer, which is cancelled once the obb is mounted or fails.
  private Timer mountTimer = null;
  /**
   * Volatile because the obb listener sets it and the Timer thread reads it, so a failure is seen
   * on the next poll.
   */
  private volatile boolean mountFailed = false;
  
  // Polls until the obb file is mounted, then registers its mount path as a resource path
  private class MountChecker extends TimerTask
  {
    /**
     * Full path of the obb being polled. It must equal the path passed to mountObb for
     * isObbMounted and getMountedObbPath to match.
     */
    String expFileName;
    private boolean isMain;
    private int version;

    public MountChecker(boolean main, int rev)
    {
      this.isMain = main;
      version = rev;
      expFileName = getApkExpansionPathName() + getApkExpansionFileName(main,rev);
    }

    /**
     * Runs on the Timer thread. Mounted means register the mount path on the GL thread and stop.
     * Failed means stop. Anything else schedules the next poll.
     */
    @Override
    public void run()
    {
      StorageManager sman = (StorageManager)mainActivity.getSystemService(Context.STORAGE_SERVICE);
      GGLog.Verbose(TAG, "MountChecker: Check if " + (isMain ? "main" : "patch") + " file mounted without calling callback: " + sman.isObbMounted(expFileName));

      if( sman != null && sman.isObbMounted(expFileName))
      {
        // The mount path is registered on the GL thread, and obbMounted is set there only after
        // addResourcePath returns.
        mainView.queueEvent(new Runnable() {
          @Override
          public void run()
          {
            GGLog.Verbose(TAG, "MountChecker: Obb file mounted at " + sman.getMountedObbPath(expFileName));
            GGLib.addResourcePath( sman.getMountedObbPath(expFileName) );
            obbMounted = true;
          }
        });
        // Cancelling the Timer ends its thread once this task returns. It is cancelled right after
        // queueing, without waiting for the GL event to run.
        mountTimer.cancel();
      }
      else if (mountFailed)
      {
        // A fatal listener error stops polling here, while doMountError has already shown the
        // dialog that finishes the activity.
        mountTimer.cancel();
      }
      else
      {
        mountChecker = new MountChecker(isMain, version);
        // A TimerTask can be scheduled only once, so each retry builds a fresh MountChecker on the
        // same Timer. This polls once per second until the obb reports mounted or fails.
        mountTimer.schedule(mountChecker, 1000);
      }
    }
  }
}
