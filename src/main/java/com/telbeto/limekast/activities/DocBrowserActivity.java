/*
 * Lets the user pick a PDF file from device storage and returns its path to the caller.
 * setupFileList starts DocSearchTask, which clears docs and shows a progress dialog on the UI
 * thread. The task then scans the external storage (when mounted) and the data directory
 * recursively on a background thread. Afterwards it attaches a DocAdapter over docs and dismisses
 * the dialog. Tapping a row finishes with RESULT_OK and the file path as the intent data; back or
 * the home button finish with result code 26 and no data.
 */
package com.telbeto.limekast.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.telbeto.limekast.R;
import com.telbeto.limekast.activities.base.BaseActivity;
import com.telbeto.limekast.adapters.DocAdapter;
import com.telbeto.limekast.models.DocItem;

import java.io.File;
import java.util.ArrayList;

public class DocBrowserActivity extends BaseActivity {
  ListView fileList;
  DocAdapter adapter;
  /**
   * Written only from doInBackground, between the clear in onPreExecute and the adapter creation
   * in onPostExecute.
   */
  ArrayList<DocItem> docs = new ArrayList<>();
  /**
   * Running number for the next DocItem. It starts at 1 and is reset together with docs on each
   * search.
   */
  int docIndex = 1;

  Activity activity = this;

  public void setupFileList() {
    fileList = (ListView) activity.findViewById(R.id.a_file_list);
    fileList.setEmptyView(findViewById(android.R.id.empty));
    DocSearchTask task = new DocSearchTask();
    // From Honeycomb on, AsyncTask.execute runs tasks one at a time. executeOnExecutor with the
    // thread pool keeps this scan from queuing behind other tasks.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    } else {
      task.execute();
    }

    // Set OnClickListener
    fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(final AdapterView<?> parent, final View view, int position,
                              final long id) {
        DocItem rowItem = (DocItem) fileList.getAdapter().getItem(position);
        Intent output_intent = new Intent();
        // The absolute path is parsed as a Uri with no scheme, so the caller receives it as the
        // Uri's path.
        output_intent.setData(Uri.parse(rowItem.path));
        setResult(RESULT_OK, output_intent);
        finish();
      }
    });

  }

  private class DocSearchTask extends AsyncTask<Void, Integer, Void> {
    /**
     * Built when the task is constructed in setupFileList, on the UI thread, with the activity as
     * its context.
     */
    ProgressDialog progressDialog = new ProgressDialog(activity);

    @Override
    protected Void doInBackground(final Void... params) {
      searchDocuments();
      return null;
    }

    // Searches the external storage and the data directory for PDF files and
    // adds them to the list of DocItem.
    public void searchDocuments() {
      if (isStorageMounted()) {
        File externalStorageDirectory = Environment
            .getExternalStorageDirectory();
        scanDirectory(externalStorageDirectory);
      }
      File dataDirectory = Environment
          .getDataDirectory();
      scanDirectory(dataDirectory);
    }

    // Recursively scans a directory for .pdf files and adds them to the list.
    public void scanDirectory(File directory) {
      File[] files = directory.listFiles();
      if (files != null) {
        for (int i = 0; i < files.length; i++) {

          if (files[i].isDirectory()) {
            // Call itself for scanning all of the files inside the current directory.
            scanDirectory(files[i]);

          } else if (files[i].getName().endsWith(".pdf")) {
            // Size is stored in thousands of bytes by integer division: a 2,500-byte file gives 2
            // and a 999-byte file gives 0. The .pdf match is case-sensitive, so report.PDF is not
            // listed.
            docs.add(new DocItem(docIndex, files[i]
                .getName(), (int) (files[i].length() / 1000), files[i]
                .getAbsolutePath(), files[i].lastModified()));
            docIndex++;
          }
        }
      }
    }

    @Override
    protected void onPreExecute() {
      docs.clear();
      docIndex = 1;
      progressDialog.setMessage("Searching documents...");
      progressDialog.setCancelable(false);
      progressDialog.show();
      super.onPreExecute();
    }

    @Override
    protected void onPostExecute(final Void result) {
      // A new adapter is made from the filled docs list once the scan is done. Until then the list
      // shows its empty view.
      adapter = new DocAdapter(activity, docs);
      fileList.setAdapter(adapter);
      if (progressDialog != null && progressDialog.isShowing()) {
        progressDialog.dismiss();
      }
    }

    // Checks whether the external storage/sdcard is available or not
    public boolean isStorageMounted() {
      if (Environment.MEDIA_MOUNTED.equals(
          Environment.getExternalStorageState())) {
        return true;
      }
      return false;
    }
  }


  public void cancelAndClose() {
    Intent output_intent = new Intent();
    // Result code 26 with an empty intent tells the caller that no file was chosen.
    setResult(26, output_intent);
    finish();
  }

  @Override
  public void onBackPressed() {
    cancelAndClose();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_doc_browser);
    Toolbar toolbar = (Toolbar) findViewById(R.id.a_doc_browser_toolbar);
    setSupportActionBar(toolbar);

    getSupportActionBar().setElevation(0);

    getSupportActionBar().setTitle("");
    ( (TextView) findViewById(R.id.a_doc_browser_toolbar_title)).setText(getString(R.string.title_activity_doc_browser));


    getSupportActionBar().setDisplayShowHomeEnabled(true);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    setupFileList();

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_doc_browser, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    // Home closes the screen through cancelAndClose but still falls through to the superclass call
    // below.
    switch (item.getItemId()) {

      case android.R.id.home:
        // app icon in action bar clicked; close without a result
        cancelAndClose();
        break;

      default:
        break;
    }
    if (id == R.id.action_settings) {
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
