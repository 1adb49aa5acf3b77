/*
 * Holds app-wide display configuration in static fields: name format, theme, location frequency,
 * update and privacy URLs, bottom-bar tabs and intro slides. applyServerConfig fills these fields
 * from a server JSON object, stores the intro slides in default shared preferences, writes
 * settings and tabs to KastDatabase, then reads it all back through loadFromDatabase so memory
 * matches what was stored. refresh reloads from the database alone. All of this state is static,
 * so every instance shares the same values.
 */
package com.telbeto.limekast.core.database;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.telbeto.limekast.core.LKApp;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AppConfig {


    public static int nameFormat = 0;
    public static int appTheme = 0;
    public static int geoLocationFrequency = 0;
    public static String clientUpdateUrl = "";
    public static String privacyUrl = "";
    /**
     * Null until a database load or a server config builds it; getTabCount counts null as zero
     * tabs.
     */
    public static ArrayList<TabItem> tabs = null;

    /**
     * introTexts and introImages are parallel: index a of both comes from the same intro JSON
     * object.
     */
    public static String[] introTexts;
    public static String[] introImages;

    public static boolean hasIntro = false;

    public static int getTabCount() {
        return tabs == null ? 0 : tabs.size();
    }

    /**
     * Returns the text of the first tab whose channelType equals type, or an empty string when
     * there are no tabs or none match; e.g. tabs with types 2, 5, 5 and type 5 give the second
     * tab's text.
     */
    public static String getTabTextByChannelType(int type)
    {
        String text = "";
        if(tabs == null || tabs.isEmpty()) {

            return "";
        }

        for(TabItem item: tabs)
        {
            if(item.channelType == type)
            {
                text = item.text;
                break;
            }
        }

        return text;
    }

    /**
     * The tab list is replaced only when at least one bottom-bar row exists; with no rows, tabs
     * keeps whatever it held before.
     */
    private void loadFromDatabase()
    {
        KastDatabase db  = new KastDatabase(LKApp.instance);
        Cursor c = db.getSettings();
        if(c.moveToFirst())
        {
            nameFormat = c.getInt(c.getColumnIndex("NameFormat"));
            appTheme = c.getInt(c.getColumnIndex("AppTheame"));
            geoLocationFrequency = c.getInt(c.getColumnIndex("GeoLocationFrequency"));
            privacyUrl = c.getString(c.getColumnIndex("PrivacyURL"));
            clientUpdateUrl = c.getString(c.getColumnIndex("ClintUpdateURL"));
        }
        c.close();

        c = new KastDatabase(LKApp.instance).getBottomBarTabs();
        if(c.moveToFirst()) {
            if(tabs != null) {
                tabs.clear();
                tabs = null;
            }

            tabs = new ArrayList<TabItem>();
            do {
                TabItem item = new TabItem();
                item.text = c.getString(c.getColumnIndex("TabText"));
                item.sortOrder = c.getInt(c.getColumnIndex("SortOrder"));
                item.channelType = c.getInt(c.getColumnIndex("ChannelType"));
                item.icon = c.getString(c.getColumnIndex("TabICN"));
                item.selectedIcon = c.getString(c.getColumnIndex("TabSelectedICN"));

                tabs.add(item);

            }
            while(c.moveToNext());
        }
        c.close();
        // An empty but non-null list forces theme 0. For example, a server config with theme 1
        // whose tabs all have status 0 leaves tabs empty and stores no rows, so this reload keeps
        // the empty list and drops the theme.
        if(tabs != null && tabs.size() == 0)
        {
            appTheme = 0;
        }

        this.loadIntro();

    }


    public void refresh(final Resources res)
    {
        this.loadFromDatabase();
    }


    /**
     * A null array leaves hasIntro and the stored intro untouched, while an empty array turns
     * hasIntro off. loadIntro reads these same two keys, so the keys must change together.
     */
    void saveIntro(final JSONArray array)
    {
        if(array == null)
        {
            return;
        }

        if(array.length() > 0)
        {
            hasIntro = true;
        }
        else
        {
            hasIntro = false;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LKApp.instance);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("HasIntro", hasIntro);
        editor.putString("inroData", array.toString());
        editor.apply();
    }


    /**
     * Missing keys fall back to 0 or an empty string. When tabbars is absent under theme 1, the
     * theme drops to 0 and the method returns before the intro, save and reload steps. Under any
     * other theme the current tabs list is kept and written back.
     */
    public void applyServerConfig(final JSONObject jObject)
    {
        if(jObject == null)
        {
            return;
        }

        geoLocationFrequency = jObject.optInt("Geo Location Frequency", 0);
        nameFormat = jObject.optInt("nameformat", 0);
        appTheme = jObject.optInt("theme", 0);
        clientUpdateUrl = jObject.optString("update_url", "");

        if(appTheme == 1) {

            JSONArray tabbar = jObject.optJSONArray("tabbars");
            if(tabbar == null) {
                appTheme = 0;
                return;
            }

            if(tabs != null) {
                tabs.clear();
                tabs = null;
            }

            tabs = new ArrayList<TabItem>();

            for (int a = 0; a < tabbar.length(); a++) {
                JSONObject tabObject = tabbar.optJSONObject(a);
                TabItem item = new TabItem();
                item.text = tabObject.optString("name").trim();
                item.sortOrder = tabObject.optInt("sortvalue", 0);
                item.channelType = tabObject.optInt("channeltype", 0);
                // Icon names are wrapped in braces, e.g. 'fa-home' becomes '{fa-home}', which is
                // the token form Iconify reads.
                item.icon = "{" + tabObject.optString("icon").trim() + "}";
                item.selectedIcon = "{" + tabObject.optString("selectedicon").trim() + "}";

                // Only tabs with status 1 are kept; the others are parsed and then dropped.
                if(tabObject.optInt("status", 0) == 1)
                {
                    tabs.add(item);
                }
            }
        }
        this.saveIntro(jObject.optJSONArray("app_intro_details"));
        // Saving comes before loading so the reload reads the rows just written. This reapplies
        // the empty-tab theme rule and refreshes the intro arrays.
        this.saveToDatabase();
        this.loadFromDatabase();
    }


    /**
     * Clears the bottom-bar rows first, so each call leaves one row per current tab rather than
     * adding duplicates; a null tabs list leaves the bar empty.
     */
    public void saveToDatabase()
    {
        KastDatabase db = new KastDatabase(LKApp.instance);
        db.clearBottomBar();

        ContentValues cv = new ContentValues();
        cv.put("NameFormat", nameFormat);
        cv.put("AppTheame", appTheme);
        cv.put("GeoLocationFrequency", geoLocationFrequency);

        cv.put("ClintUpdateURL", clientUpdateUrl);

        db.updateSettings(cv);

        ContentValues tabValues;
        if(tabs !=  null) {
            for (TabItem item : tabs) {
                tabValues = new ContentValues();
                tabValues.put("TabText", item.text);
                tabValues.put("SortOrder", item.sortOrder);
                tabValues.put("ChannelType", item.channelType);
                tabValues.put("TabICN", item.icon);
                tabValues.put("TabSelectedICN", item.selectedIcon);

                db.insertBottomBar(tabValues);
            }
        }
    }


    public class TabItem
    {
        public String text = "";
        public String icon = "";
        public String selectedIcon = "";
        public int sortOrder = 0;
        public int channelType = 0;
        public int reserved = 0;
    }

    /**
     * A JSON parse failure turns hasIntro off and leaves both arrays as they were.
     */
    void loadIntro()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LKApp.instance);
        hasIntro = prefs.getBoolean("HasIntro", false);

        if(hasIntro)
        {


            try {
                JSONArray array = new JSONArray(prefs.getString("inroData", ""));
                introImages = new String[array.length()];
                introTexts = new String[array.length()];

                for(int a=0; a<array.length(); a++)
                {
                    JSONObject object = array.optJSONObject(a);
                    introTexts[a] = object.optString("intro_text");
                    introImages[a] = object.optString("android_slider_image");
                }
            } catch (JSONException e) {
                // didn't get the json format we want
                hasIntro = false;
                e.printStackTrace();
            }

        }

    }








}
