/*
 * Holds a download activity and an intent together as a move-completion callback object; no
 * callback method is declared here.
 */
package app.ui;

import android.content.Intent;

import com.welbetia.ar.control.DownloadActivity;

public class DownloadRequest implements DownloadActivity.MoveCompleteCallback {

  public final DownloadActivity activity;
  public final Intent intent;


  public DownloadRequest(DownloadActivity downloadActivity, Intent intent) {
    this.activity = downloadActivity;
    this.intent = intent;
  }

}
