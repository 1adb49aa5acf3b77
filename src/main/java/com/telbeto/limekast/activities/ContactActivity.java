/*
 * Shows the stored kasts as a contact list that loads off the main thread, with a search box and a
 * sort choice. onCreate builds the views and a FileListAdapter, then starts a thread that runs
 * loadContacts. That method reads the summary field names and the kast rows from ConfigLoader and
 * builds one ChannelInfo per row. It then posts the list to the UI thread, where it goes to the
 * adapter with the current searchText. The keyboard's search action and the sort spinner only call
 * filter and setSortKey on that same adapter. ChannelRegistry.channels is set to null in onCreate
 * and cleared and nulled in onDestroy.
 */
package com.telbeto.limekast.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.telbeto.limekast.R;
import com.telbeto.limekast.activities.base.BaseActivity;
import com.telbeto.limekast.adapters.FileListAdapter;
import com.telbeto.limekast.core.ConfigLoader;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.data.ChannelRegistry;
import com.telbeto.limekast.models.ChannelInfo;
import com.telbeto.limekast.views.AlphaSideSelector;

import java.util.ArrayList;

/**
 * Lists kasts from the local database as contacts. Tapping a row opens NewKastActivity for that
 * kast (alone, or among the listed ones when opened from a directory channel, requestFrom
 * "DIRECTORY"), the search box filters the list and the sort choice orders it.
 */
public class ContactActivity extends BaseActivity {

  ListView contactList;
  FileListAdapter adapter;
  /**
   * Set while a load is in progress, so a second call to loadContacts returns at once. It is set
   * back to false on the loading thread after the UI update has been posted.
   */
  boolean loading = false;
  AlphaSideSelector sideSelector;
  ConfigLoader database;
  /**
   * The last submitted query. It is read when the rows are handed to setItems, so a search made
   * before loading finishes still filters the list.
   */
  String searchText = "";

  /**
   * Request code 1 and the "CONTACT" (or "DIRECTORY") tag let NewKastActivity and onActivityResult
   * tell this caller apart.
   */
  public void startNewKast(long kastId) {
    Intent intent = new Intent(this, NewKastActivity.class);
    intent.putExtra("requestFrom", "DIRECTORY".equals(getIntent().getStringExtra("requestFrom")) ? "DIRECTORY" : "CONTACT");
    intent.putExtra("kastID", kastId);
    startActivityForResult(intent, 1);
  }

  /**
   * Called from the editor action with the search field itself as the view. That view's window
   * token is used to hide the keyboard.
   */
  void onSearch(View searchButton) {
    EditText search_view = (EditText) findViewById(R.id.search_txt);
    searchText = search_view.getText().toString();
    // An empty query shows the whole list again; the empty-view text stays as it was.
    if (searchText.isEmpty()) {
      adapter.filter(searchText);
      return;
    }
    // A non-empty query switches the empty-view text to the no-search-result message before
    // filtering, so an empty result shows that message.
    TextView emptyText = (TextView) findViewById(R.id.emptyText);
    emptyText.setText(R.string.no_content_search_result_cabinet);
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(searchButton.getWindowToken(), 0);
    adapter.filter(searchText);
  }

  /**
   * Runs on the worker thread started in onCreate. The database reads happen there, and only the
   * adapter and view changes are posted to the UI thread.
   */
  void loadContacts() {
    if (loading) {
      return;
    }
    loading = true;
    final ArrayList<ChannelInfo> items = new ArrayList<>();

    // Collects every SummaryFieldName into an array sized by the cursor's row count. With no rows
    // the array stays null, and every ChannelInfo and the adapter receive that null.
    Cursor cursor = database.getSummaryFields();
    String[] summaryFields = null;
    if (cursor.moveToFirst()) {
      summaryFields = new String[cursor.getCount()];
      int i = 0;
      do {
        summaryFields[i++] = cursor.getString(cursor.getColumnIndex("SummaryFieldName"));
      } while (cursor.moveToNext());
    }
    cursor.close();

    // Each row of this cursor becomes one ChannelInfo, with columns looked up by name. All rows
    // share the one summaryFields array, and the eleventh constructor argument is always null
    // here.
    cursor = database.getKasts(0);

    if (cursor.moveToFirst()) {
      do {

        ChannelInfo rowItem = new ChannelInfo(
            cursor.getString(cursor.getColumnIndex("Title")),
            cursor.getLong(cursor.getColumnIndex("KastServerID")),
            cursor.getLong(cursor.getColumnIndex("_id")),
            cursor.getInt(cursor.getColumnIndex("URLPath")),
            cursor.getInt(cursor.getColumnIndex("URLType")),
            cursor.getString(cursor.getColumnIndex("URL")),
            cursor.getString(cursor.getColumnIndex("MediaPath")),
            cursor.getInt(cursor.getColumnIndex("IsMediaDownloading")),
            cursor.getString(cursor.getColumnIndex("Description")),
            summaryFields,
            null,
            cursor.getInt(cursor.getColumnIndex("IsRead")),

            cursor.getInt(cursor.getColumnIndex("IsMarkedRead")),
            cursor.getInt(cursor.getColumnIndex("IsBookMarked")),

            cursor.getInt(cursor.getColumnIndex("HasNewUpdate")),


            cursor.getLong(cursor.getColumnIndex("ChannelID")),
            cursor.getString(cursor.getColumnIndex("ChannelName")),

            cursor.getInt(cursor.getColumnIndex("KastCategeory")),
            cursor.getInt(cursor.getColumnIndex("IsDeleted")),

            cursor.getString(cursor.getColumnIndex("ChannelHandle")),
            cursor.getInt(cursor.getColumnIndex("IsKastShareable")),


            cursor.getLong(cursor.getColumnIndex("KastsChannelServerID")),
            cursor.getInt(cursor.getColumnIndex("KastChatType")),
            cursor.getInt(cursor.getColumnIndex("KastChatStatus")),
            cursor.getInt(cursor.getColumnIndex("KastChatUserStatus")),
            cursor.getInt(cursor.getColumnIndex("ChatUnreadCount")),
            cursor.getLong(cursor.getColumnIndex("LastChatThreadID")),
            cursor.getString(cursor.getColumnIndex("chatmobilenumber")),
            cursor.getInt(cursor.getColumnIndex("ChannelType")),
            cursor.getString(cursor.getColumnIndex("ReceivedOn")),

            cursor.getInt(cursor.getColumnIndex("ChannelDirectoryType")),

            cursor.getInt(cursor.getColumnIndex("AuthorType"))
            );
        items.add(rowItem);

      } while (cursor.moveToNext());
    }
    cursor.close();
    adapter.setSummaryFields(summaryFields);
    if (loading == false) {
      if (ChannelRegistry.channels != null) {
        ChannelRegistry.channels.clear();
      }
      ChannelRegistry.channels = null;
    } else {
      // The list is built off the main thread, so the adapter, side selector and empty-view
      // changes run in a Runnable on the UI thread. items is final so the Runnable can capture it.
      runOnUiThread(
          new Runnable() {
            public void run() {
              // Updates the UI
              adapter.setItems(items, searchText);
              // The side selector is attached only after the rows are set. The progress view is
              // then swapped for the empty text, so that text appears only once the load has
              // finished.
              sideSelector.setListView(contactList);
              findViewById(R.id.emptyProgress).setVisibility(View.GONE);
              findViewById(R.id.emptyText).setVisibility(View.VISIBLE);
              sideSelector.setVisibility(View.VISIBLE);

            }

          });
      loading = false;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_contact);

    contactList = (ListView) findViewById(R.id.contentList);

    ChannelRegistry.channels = null;

    View emptyview = findViewById(R.id.empty);
    contactList.setEmptyView(emptyview);

    sideSelector = (AlphaSideSelector) findViewById(R.id.side_selector);

    database = new ConfigLoader(LKApp.instance);

    // Created with no rows; loadContacts supplies them later through setItems. showExtra is set
    // before the list is attached.
    adapter = new FileListAdapter(this, null, 1);
    adapter.showExtra = true;
    contactList.setAdapter(adapter);
    adapter.notifyDataSetChanged();

    contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(final AdapterView<?> parent, final View view, int position,
                              final long id) {
        // The kast is taken from the adapter's item at the tapped position, not from the row id.
        final ChannelInfo rowItem = (ChannelInfo) parent
            .getItemAtPosition(position);
        startNewKast(rowItem.kastId);
      }
    });

    // Loading runs on a plain thread so the cursors are not read on the main thread. Search and
    // sort are wired at once and act on the adapter even before the rows arrive.
    new Thread(new Runnable() {
      @Override
      public void run() {
        loadContacts();
      }
    }).start();

    setupSearch();
    setupSort();

  }

  /**
   * The sort choice: the sortable fields of the directory forms (sortablefields, named by
   * sortablealias), at first the forms' default one (defaultsortable).
   */
  void setupSort() {
    // fields and names are parallel lists in the same order, so a spinner position maps straight
    // to a sort key.
    final ArrayList<String> fields = new ArrayList<>();
    ArrayList<String> names = new ArrayList<>();
    String defaultField = "";
    Cursor cursor = database.getSortableFields();
    // Each row holds comma-separated keys in column 0, their aliases in column 1 and a default key
    // in column 2. Keys are trimmed and kept once across all rows. An alias is matched by index,
    // and a key is its own label when the aliases run short. Example: keys "name, city" with
    // aliases "Name" give fields [name, city] and labels [Name, city].
    while (cursor.moveToNext()) {
      String[] keys = cursor.getString(0).split(",");
      String[] aliases = cursor.getString(1).split(",");
      for (int i = 0; i < keys.length; i++) {
        if (!fields.contains(keys[i].trim())) {
          fields.add(keys[i].trim());
          names.add(i < aliases.length ? aliases[i].trim() : keys[i].trim());
        }
      }
      // The default comes from the first row that supplies a non-empty one; later rows do not
      // override it.
      defaultField = defaultField.isEmpty() ? cursor.getString(2) : defaultField;
    }
    cursor.close();
    Spinner sortBy = (Spinner) findViewById(R.id.sort_by);
    // With no sortable fields the spinner is hidden.
    sortBy.setVisibility(fields.isEmpty() ? View.GONE : View.VISIBLE);
    sortBy.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
    // indexOf gives -1 when the default is empty or not among the keys, so the first entry is
    // selected instead.
    sortBy.setSelection(Math.max(0, fields.indexOf(defaultField)));
    sortBy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // position indexes fields, the key list, not the display labels.
        adapter.setSortKey(fields.get(position));
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
  }

  void setupSearch() {
    EditText search_view = (EditText) findViewById(R.id.search_txt);
    search_view.setText("");
    search_view.setOnEditorActionListener(new EditText
            .OnEditorActionListener() {
          @Override
          public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
              onSearch(v);
              handled = true;
            }
            return handled;
          }
        }
    );

  }

  @Override
  protected void onDestroy() {
    if (ChannelRegistry.channels != null) {
      ChannelRegistry.channels.clear();
    }
    ChannelRegistry.channels = null;
    super.onDestroy();
  }
}
