/*
 * Drives a channel search screen that shows one of two result areas: a flat list of search hits,
 * or a tabbed pager of channel groups. On creation it starts a browse load chosen by
 * appSettings.searchMode: mode 2 uses ChannelListLoader, and any other mode uses a
 * SpecialProgressTask. Those loaders receive this activity as their callback and fill the pager
 * through showSingleTabResults or showCategoryResults. A confirmed query goes through
 * performSearch, whose ChannelSearcher reports back to showSearchResults, and
 * setChannelListVisible switches between the two areas. The category chosen in the drawer is
 * stored in categoryId, which scopes both browse loads and searches.
 */
package com.telbeto.limekast.activities;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.telbeto.limekast.R;
import com.telbeto.limekast.activities.base.BaseActivity;
import com.telbeto.limekast.adapters.CategoryAdapter;
import com.telbeto.limekast.adapters.MultiPagerAdapter;
import com.telbeto.limekast.adapters.SearchAdapter;
import com.telbeto.limekast.adapters.SinglePagerAdapter;
import com.telbeto.limekast.callbacks.ChannelListCallback;
import com.telbeto.limekast.callbacks.ChannelsCallback;
import com.telbeto.limekast.callbacks.SearchCallback;
import com.telbeto.limekast.core.ConfigLoader;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.core.RegistrationClient;
import com.telbeto.limekast.media.ChannelListLoader;
import com.telbeto.limekast.media.ChannelSearcher;
import com.telbeto.limekast.media.SpecialProgressTask;
import com.telbeto.limekast.models.CategoryItem;
import com.telbeto.limekast.models.ChannelGroup;
import com.telbeto.limekast.models.ChannelInfo2;
import com.telbeto.limekast.views.SlidingTabLayout;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.ArrayList;

/**
 * Implements the three callback interfaces so the loaders and the searcher can hand their results
 * straight to this activity.
 */
public class SearchActivity extends BaseActivity implements ChannelListCallback, SearchCallback, ChannelsCallback {

    /**
     * Loaded in onCreate before setupDrawerButton runs, because that method and
     * setupCategoryDrawer apply it to the icon views.
     */
    public Typeface iconTypeface;
    /**
     * Taken from the application singleton when the activity is constructed. searchMode picks the
     * loader path, and outside mode 2 checkSession decides whether a search may run.
     */
    public RegistrationClient appSettings = LKApp.instance.settings;
    /**
     * Holds the task of the latest ChannelSearcher so that emptying the search field can cancel a
     * search still in flight; it stays null until the first search.
     */
    public AsyncTask searchTask = null;
    /**
     * Starts at 0, the same id the -All- drawer entry carries. It is passed to every load and
     * search and is stored as the adapter's loadType.
     */
    public int categoryId = 0;
    public ListView channelList;
    public SearchAdapter channelAdapter;
    /**
     * Tracks which area setChannelListVisible last showed; the pager callbacks read it and switch
     * back only when the list is up.
     */
    public boolean showingChannelList = false;
    /**
     * The last query sent by performSearch, quoted in the toast shown when nothing is found.
     */
    public String searchQuery = "";
    SinglePagerAdapter singlePagerAdapter;
    MultiPagerAdapter multiPagerAdapter;
    ViewPager pagerView;
    public SearchTextWatcher textWatcher;
    public SlidingTabLayout slidingTabs;
    /**
     * Lets anonymous listeners pass the activity, where this would mean the listener itself.
     */
    public SearchActivity self = this;
    /**
     * The pending browse task. Every start path here cancels and nulls the old one first, and
     * onDestroy and onSaveInstanceState cancel it too.
     */
    private SpecialProgressTask specialProgressTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        //load font awesome
        iconTypeface = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
        //Activate toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.a_search_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Order matters here: the drawer setup applies iconTypeface, which is already loaded, and
        // setupSearchViews must create channelAdapter before any search or callback uses it.
        setupDrawerButton();
        ProgressBar bar = (ProgressBar) findViewById(R.id.asc_progressspecial);
        // Tints the indeterminate spinner that is later handed to the browse loaders.
        bar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.darkblue), PorterDuff.Mode.SRC_IN);
        setupClearButton();
        setupSearchViews();
        // Mode 2 loads the grouped channel list. Any other mode starts a SpecialProgressTask; both
        // start with category 0.
        if(appSettings.searchMode==2){
        startSpecialSearch();
    }else{
        startSpecialProgress();
    }
        appSettings.registerCallback(this);

        // Keeps the keyboard hidden when the screen opens, even though the search field is
        // present.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }
    @Override
    protected void onDestroy() {
        // Cancels the pending browse task and drops the reference before the activity is torn
        // down.
        if(specialProgressTask!=null){
            specialProgressTask.cancel();
            specialProgressTask = null;
        }
        super.onDestroy();
    }


    /**
     * Shows the drawer button only when the config has categories and the show_category resource
     * is "1". Otherwise the button is hidden and the drawer is locked closed, so a swipe cannot
     * open it either.
     */
    public void setupDrawerButton() {
        Button drawerB = (Button) findViewById(R.id.asc_drawerbutton);
        drawerB.setTypeface(iconTypeface);
        ConfigLoader loader = new ConfigLoader(this);
        if (loader.hasCategories() && getString(R.string.show_category).equals("1")) {
            findViewById(R.id.asc_drawerbutton).setVisibility(View.VISIBLE);
            setupCategoryDrawer();
        } else {
            findViewById(R.id.asc_drawerbutton).setVisibility(View.GONE);
            ((DrawerLayout) findViewById(R.id.cat_drawer)).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

    }

    public void setupClearButton() {
        findViewById(R.id.asc_clearbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TextView) findViewById(R.id.asc_searchText)).setText("");
            }
        });
    }

    /**
     * Fills the drawer from the config's category cursor, one CategoryItem per row, then wires row
     * taps and the drawer button.
     */
    public void setupCategoryDrawer() {
        final IconTextView iconTextView = ((IconTextView) findViewById(R.id.asc_caticon));
        iconTextView.setTypeface(iconTypeface);
        final ImageView iconImageView = ((ImageView) findViewById(R.id.asc_caticonimage));
        final ListView drawerList = ((ListView) findViewById(R.id.asc_drawerlist));
        LayoutInflater inflater = getLayoutInflater();
        // The header is added before setAdapter, so the ListView wraps the adapter and the header
        // takes position 0 in the click handler.
        View header = inflater.inflate(R.layout.drawer_header, null, false);
        drawerList.addHeaderView(header);

        ConfigLoader configLoader = new ConfigLoader(this);
        Cursor categoryCursor = configLoader.loadCategories();
        ArrayList<CategoryItem> items = new ArrayList<>();
        // When rows exist, an -All- item with id 0 is put at the front after the loop. With no
        // rows the list stays empty and the drawer shows only the header.
        if (categoryCursor.getCount() > 0) {
            categoryCursor.moveToFirst();
            while (!categoryCursor.isAfterLast()) {
                int id = categoryCursor.getInt(categoryCursor.getColumnIndex("ServerCatID"));
                String name = categoryCursor.getString(categoryCursor.getColumnIndex("ChannelCategory"));
                String iconText = categoryCursor.getString(categoryCursor.getColumnIndex("IconText"));
                String iconColor = categoryCursor.getString(categoryCursor.getColumnIndex("IconColor"));
                int isIconUrl = categoryCursor.getInt(categoryCursor.getColumnIndex("IsIconURL"));
                items.add(new CategoryItem(id, name, iconText, iconColor, isIconUrl));
                categoryCursor.moveToNext();
            }
            //Add the -All- option
            items.add(0, new CategoryItem(0, "-All-", "", "#ff9badd1", 0));
        }

        // Closed once every row has been copied into a CategoryItem.
        categoryCursor.close();
        drawerList.setAdapter(new CategoryAdapter(this, items));
        drawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // Header rows report id -1. Because of the header, position is resolved through
                // the wrapping adapter rather than the raw item list.
                if (id == -1) {
                    // drawer header row
                } else {
                    CategoryItem item = (CategoryItem) adapterView.getAdapter().getItem(position);
                    // Set before the search or reload below, which read categoryId.
                    categoryId = item.id;

                    // When isIconUrl is 1, iconText holds an image address loaded with Glide;
                    // otherwise it is an icon name shown through the IconTextView. Both views are
                    // hidden first so that at most one ends up visible, and a row id of 0 leaves
                    // both hidden.
                    if (item.isIconUrl == 1) {
                        iconTextView.setVisibility(View.GONE);
                        iconImageView.setVisibility(View.GONE);
                        if (id != 0) {
                            Glide.with(self).load(item.iconText).into(iconImageView);
                            iconImageView.setVisibility(View.VISIBLE);
                        } else {
                            iconImageView.setVisibility(View.GONE);
                        }
                    } else {
                        iconImageView.setVisibility(View.GONE);
                        iconTextView.setVisibility(View.GONE);
                        if (id != 0) {
                            // Braces are Iconify's icon markup; a category without a colour keeps
                            // the default one.
                            iconTextView.setText("{" + item.iconText + "}");
                            if (!item.iconColor.isEmpty())
                                iconTextView.setTextColor(Color.parseColor(item.iconColor));
                            iconTextView.setVisibility(View.VISIBLE);
                        } else {
                            iconTextView.setVisibility(View.GONE);
                        }
                    }

                        // With text in the field, the new category reruns that search. With an
                        // empty field, the browse view reloads for the category through the same
                        // mode choice as onCreate.
                        if(!((TextView) findViewById(R.id.asc_searchText)).getText().toString().trim().isEmpty()){

                            performSearch(((TextView) findViewById(R.id.asc_searchText)).getText().toString().trim());
                        }else{
                            if(appSettings.searchMode==2){
                                ChannelListLoader listLoader = new ChannelListLoader();
                                listLoader.startLoad(categoryId,findViewById(R.id.asc_progressspecial),self,self,0);
                            }else{
                                if(specialProgressTask!=null){
                                    specialProgressTask.cancel();
                                    specialProgressTask = null;
                                }
                                specialProgressTask = new SpecialProgressTask();
                                specialProgressTask.start(0,0,findViewById(R.id.asc_progressspecial),self,categoryId);
                            }
                        }

                    ((DrawerLayout) findViewById(R.id.cat_drawer)).closeDrawers();
                }
            }
        });
        // Toggles the drawer open or closed on each tap.
        findViewById(R.id.asc_drawerbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DrawerLayout drawer = ((DrawerLayout) findViewById(R.id.cat_drawer));
                if (drawer.isDrawerOpen(drawerList)) {
                    drawer.closeDrawers();
                } else {
                    drawer.openDrawer(drawerList);
                }
            }
        });
    }
    /**
     * Cancels any pending browse task, then runs only in mode 2 or when checkSession returns true;
     * otherwise nothing changes. For example, "  news " becomes "news", is stored in searchQuery
     * and the adapter, the old hits are cleared, the list and spinner appear, and the search runs
     * within categoryId.
     */
    public void performSearch(String q) {
        if(specialProgressTask!=null){
            specialProgressTask.cancel();
            specialProgressTask = null;
        }

        q = q.trim();
        if (appSettings.searchMode==2 || appSettings.checkSession()) {
            searchQuery = q;
            setChannelListVisible(true);
            findViewById(R.id.asc_progress).setVisibility(View.VISIBLE);
            channelAdapter.items.clear();
            channelAdapter.query = q;
            channelAdapter.loadType = categoryId;
            ChannelSearcher channelSearcher = new ChannelSearcher();
            channelSearcher.start(0,findViewById(R.id.asc_progress),q,categoryId,this,null);
            // Kept so that the text watcher can cancel this search if the field is emptied.
            searchTask = channelSearcher.task;
        }
    }

    /**
     * Only onTextChanged does work; typing alone never starts a search.
     */
    class SearchTextWatcher implements TextWatcher {
        SearchActivity activity;

        public SearchTextWatcher(SearchActivity activity) {
            this.activity = activity;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // When the field becomes empty, whether by deletion, the clear button or a back press,
            // the hits are dropped, any running search is cancelled and the pager is shown again.
            // Any other text just shows the clear button.
            if (s.length() < 1) {
                findViewById(R.id.asc_progress).setVisibility(View.GONE);
                activity.channelAdapter.items.clear();
                activity.channelAdapter.query = s.toString();
                if (searchTask != null)
                    searchTask.cancel(true);
                activity.channelAdapter.notifyDataSetChanged();
                setChannelListVisible(false);
                findViewById(R.id.asc_clearbutton).setVisibility(View.GONE);
            } else {
                findViewById(R.id.asc_clearbutton).setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Wires two ways to search, the keyboard search action and the search button; both ignore
     * blank text. It also creates the result list and its adapter.
     */
    public void setupSearchViews() {
        textWatcher = new SearchTextWatcher(this);
        ((TextView) findViewById(R.id.asc_searchText)).addTextChangedListener(textWatcher);
        channelList = (ListView) findViewById(R.id.asc_chnlList);
        ((EditText) findViewById(R.id.asc_searchText)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        if(!((TextView) findViewById(R.id.asc_searchText)).getText().toString().trim().isEmpty()){

                            performSearch(((TextView) findViewById(R.id.asc_searchText)).getText().toString());
                        }
                        break;
                }
                // Returning false leaves the action to the default handling as well.
                return false;
            }

        });
        findViewById(R.id.asc_serchbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            if(!((TextView) findViewById(R.id.asc_searchText)).getText().toString().trim().isEmpty()){

                performSearch(((TextView) findViewById(R.id.asc_searchText)).getText().toString());
            }
        }
    });
        // Created here and used by performSearch, the watcher, showSearchResults and
        // onActivityResult, so this must run before any of them.
        channelAdapter = new SearchAdapter(this, new ArrayList<ChannelInfo2>(), true);
        channelList.setAdapter(channelAdapter);
        channelList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the tapped row's id and position plus the whole hit list. Request code 1
                // and the "Search Result" tag are what onActivityResult checks before applying
                // subscription changes.
                Intent myIntent = new Intent(view.getContext(), SubscribeActivity.class);
                myIntent.putExtra("serverChannelID", id);
                myIntent.putExtra("position", position);
                myIntent.putExtra("SearchArrayList", channelAdapter.items);

                myIntent.putExtra("requestFrom", "Search Result");
                startActivityForResult(myIntent, 1);
            }
        });

    }

    /**
     * Browse start for modes other than 2, always for category 0; any previous task is cancelled
     * first.
     */
    public void startSpecialProgress(){
        if(specialProgressTask!=null){
            specialProgressTask.cancel();
            specialProgressTask = null;
        }
        specialProgressTask = new SpecialProgressTask();
        specialProgressTask.start(0,0,findViewById(R.id.asc_progressspecial),this,0);
    }

    /**
     * Browse start for mode 2. The loader is not kept, so nothing here cancels it.
     */
    public void startSpecialSearch() {
        ChannelListLoader channelListLoader = new ChannelListLoader();
        channelListLoader.startLoad(0,findViewById(R.id.asc_progressspecial),this,this,0);
    }

    /**
     * Builds a fresh SinglePagerAdapter, binds it to the tabs and opens the second page (index 1).
     * The custom tab layout is used only when the app name matches one specific value, and the
     * search list gives way to the pager if it was showing.
     */
    @Override
    public void showSingleTabResults(ArrayList<ChannelGroup> groups) {

        singlePagerAdapter = new SinglePagerAdapter(getSupportFragmentManager(), this, groups);
        pagerView = (ViewPager) findViewById(R.id.asc_otherspchannelpager);
        pagerView.setAdapter(singlePagerAdapter);
        slidingTabs = (SlidingTabLayout) findViewById(R.id.asc_sliding_tabs);
        slidingTabs.setDistributeEvenly(true);
        if (LKApp.instance.settings.appName.equals("LIMEKAST")) {
            slidingTabs.setCustomTabView(R.layout.searchtab,R.id.st_title);
        }
        slidingTabs.setViewPager(pagerView);
        singlePagerAdapter.refresh();
        pagerView.setCurrentItem(1, true);
        if(showingChannelList)
            setChannelListVisible(false);
    }

    /**
     * Like showSingleTabResults, but the five group lists and categoryId go to MultiPagerAdapter
     * in the order received, and the custom tab layout is always used. The browse task reference
     * is dropped once results arrive.
     */
    @Override
    public void showCategoryResults(ArrayList<ChannelGroup> items, ArrayList<ChannelGroup> items2, ArrayList<ChannelGroup> items5, ArrayList<ChannelGroup> items3, ArrayList<ChannelGroup> items4) {
        multiPagerAdapter = new MultiPagerAdapter(getSupportFragmentManager(), this, items, items2, items5, items3, items4, categoryId);
        pagerView = (ViewPager) findViewById(R.id.asc_otherspchannelpager);
        pagerView.setAdapter(multiPagerAdapter);
        slidingTabs = (SlidingTabLayout) findViewById(R.id.asc_sliding_tabs);
        slidingTabs.setDistributeEvenly(true);
        slidingTabs.setCustomTabView(R.layout.searchtab,R.id.st_title);
        slidingTabs.setViewPager(pagerView);
        multiPagerAdapter.refresh();
        pagerView.setCurrentItem(1, true);
        if(showingChannelList)
            setChannelListVisible(false);

        specialProgressTask = null;
    }

    /**
     * Hides the keyboard first, then replaces the hit list. A null or empty result clears the list
     * and shows a not-found toast with searchQuery in quotes.
     */
    @Override
    public void showSearchResults(ArrayList<ChannelInfo2> items) {
        try {
            View view = this.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            if (items != null && items.size() > 0) {
                channelAdapter.items.clear();
                channelAdapter.items.addAll(items);
            } else {
                channelAdapter.items.clear();
                appSettings.showToast(getString(R.string.toast_chnlnotfound)+"- '" + searchQuery + "'" , Toast.LENGTH_SHORT);
            }
            channelAdapter.notifyDataSetChanged();
        } catch (Exception ex) {

        }

    }


    /**
     * The hit list and the pager with its tabs are never visible together, and showingChannelList
     * is kept in step with the choice.
     */
    public void setChannelListVisible(boolean visible) {
        if (visible) {
            showingChannelList = true;
            findViewById(R.id.asc_otherspchannelpager).setVisibility(View.GONE);
            findViewById(R.id.asc_sliding_tabs).setVisibility(View.GONE);
            findViewById(R.id.asc_chnlList).setVisibility(View.VISIBLE);
        } else {
            showingChannelList = false;
            findViewById(R.id.asc_otherspchannelpager).setVisibility(View.VISIBLE);
            findViewById(R.id.asc_sliding_tabs).setVisibility(View.VISIBLE);
            findViewById(R.id.asc_chnlList).setVisibility(View.GONE);
        }
    }

    /**
     * Cancels the pending browse task before the state is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState, PersistableBundle outPersistentState) {
        if(specialProgressTask!=null){
            specialProgressTask.cancel();
            specialProgressTask = null;
        }
        super.onSaveInstanceState(savedInstanceState, outPersistentState);
    }

    /**
     * Reads request 1 when it is tagged "Search Result". The extras map each server channel id, as
     * a decimal string, to a status: 1 marks the row subscribed and 2 unsubscribed. A missing key
     * reads as 0 and leaves the row alone; for example, "42" → 1 sets subscribed to 1 on the row
     * whose serverChannelId is 42.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (data.getStringExtra("requestFrom").equals("Search Result")) {
                Bundle extras = data.getExtras();
                if (extras.size() > 0){
                    for (int i = 0; i <= channelAdapter.items.size()-1; i++) {
                        int newStatus = extras.getInt(Long.toString(channelAdapter.items.get(i).serverChannelId));
                        if (newStatus == 1) {
                            channelAdapter.items.get(i).subscribed = 1;
                        }else if (newStatus == 2){
                            channelAdapter.items.get(i).subscribed = 0;
                        }
                    }
                    channelAdapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Back works in stages: first it closes an open drawer, then it clears non-empty search text,
     * which the watcher turns into a return to the pager. Only after that does the screen exit,
     * clearing the pager adapters' static caches, stopping the app-wide receivers in mode 3 and,
     * when opened from the intro, clearing introPending and opening the home screen on its
     * subscribed-channels fragment.
     */
    @Override
    public void onBackPressed() {
        ListView drawerList = ((ListView) findViewById(R.id.asc_drawerlist));
        DrawerLayout drawer = ((DrawerLayout) findViewById(R.id.cat_drawer));
        if (drawer.isDrawerOpen(drawerList)) {
            drawer.closeDrawers();
        }else if(!((TextView)findViewById(R.id.asc_searchText)).getText().toString().isEmpty()){
            ((TextView)findViewById(R.id.asc_searchText)).setText("");
        }else{
            MultiPagerAdapter.tabItems1 = null;
            MultiPagerAdapter.tabItems2 = null;
            MultiPagerAdapter.tabItems5 = null;
            MultiPagerAdapter.tabItems3 = null;
            MultiPagerAdapter.tabItems4 = null;
            SinglePagerAdapter.cachedItems = null;
            if(appSettings.searchMode== 3){
                if( LKApp.instance.searchReceiver!=null)
                    LKApp.instance.searchReceiver.stop();
                if(LKApp.instance.pushReceiver!=null)
                    LKApp.instance.pushReceiver.stop();
            }
            channelAdapter = null;
            if(getIntent().getBooleanExtra("isFromIntro",false)){
                appSettings.introPending = false;
                Intent intent = new Intent(self, HomeActivity.class);
                intent.putExtra("FragmentToPlace","SubscribedChannel");
                startActivity(intent);
                self.finish();
            }
            System.gc();
            finish();
            super.onBackPressed();
        }
   }



    /**
     * Rechecks the session each time the screen returns to the foreground; the result is not used
     * here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        appSettings.checkSession();
    }

    /**
     * Home/up is routed through onBackPressed, so it follows the same staged back behaviour.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }


        // action_settings is reported as handled; other items go to the superclass.
        return (id == R.id.action_settings) || super.onOptionsItemSelected(item);
    }
}
