/*
 * Backs a list of ChannelInfo rows that can be filtered by text, sorted by a chosen key and jumped
 * through by an alphabetical section index. The unfiltered source stays in items. filter writes
 * the matching rows into the shared static ChannelRegistry.channels, and getCount, getItem and
 * getView read that list. Each filter or sort pass runs sortAndIndex, which sorts through compare
 * and compareByKey, rebuilds the section headings with buildSections and notifies the view.
 * getView binds each row: the title and summaries with filter matches coloured, an icon or glyph
 * chosen by item type and kind, and the active sort value.
 */
package com.telbeto.limekast.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telbeto.limekast.R;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.data.ChannelRegistry;
import com.telbeto.limekast.media.ChatMediaManager;
import com.telbeto.limekast.media.CircleTransform;
import com.telbeto.limekast.models.ChannelInfo;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;

public class FileListAdapter extends BaseAdapter implements SectionIndexer, Comparator {

    /**
     * A single uppercase character found in this string keeps its own heading, and anything else
     * becomes "#". The "$NON$" heading for items lacking the sort key is also found here, so it
     * passes this check too.
     */
    final String sectionAlphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ$NON$";

    public Context context;

    /**
     * The unfiltered source list. filter copies from it into ChannelRegistry.channels and never
     * changes it.
     */
    private ArrayList<ChannelInfo> items = null;
    /**
     * FontAwesome typeface, loaded once in the constructor and applied to the glyph label of each
     * newly inflated row.
     */
    public Typeface iconFont;

    /**
     * When true, every row shows the item's extraText in italics in sortText, replacing any sort
     * value placed there.
     */
    public boolean showExtra = false;
    /**
     * 1 selects a circular background and circle-cropped images. Any other value gives square
     * backgrounds and uncropped images.
     */
    int layoutStyle = 0;
    /**
     * Ordered keys into each item's summaries map. The first two keys present on an item fill the
     * two summary lines, and every key is searched by filter.
     */
    private String[] summaryFields;
    /**
     * The last filter string. It is reused to colour matches in the title, summaries and sort
     * value.
     */
    private String filterText = "";

    /**
     * Maps each heading to the position in ChannelRegistry.channels of the first item carrying it.
     */
    private HashMap<String, Integer> sectionIndex;
    /**
     * Headings in String order. The array index is the section number used by the SectionIndexer
     * methods.
     */
    private String[] sectionTitles;

    private String sortKey = null;

    /**
     * Copies every item into the shared list right away, so the list is ready before any filter
     * text is set.
     */
    public FileListAdapter(Context ctx, ArrayList<ChannelInfo> data, int layout){

        this.context = ctx;
        this.items = data;
        // Runs before layoutStyle and the font are set. With the empty filter it copies all items,
        // sorts them (with no key yet, so the order stays as it was) and builds the sections.
        filter(filterText);

        layoutStyle = layout;

        iconFont = Typeface.createFromAsset(ctx.getAssets(), "fontawesome-webfont.ttf");

        // Exceptions from building sections are swallowed, so construction still completes.
        if(data != null) { try { buildSections(); } catch (Exception err){} }

    }

    /**
     * Orders two channels by the current sort key's value, ignoring case. It returns only -1, 0 or
     * 1.
     */
    public int compareByKey(ChannelInfo c1, ChannelInfo c2){

        // With no key every pair is equal. Collections.sort is stable, so the list then keeps the
        // order it had.
        if(sortKey == null) return 0;

        // A missing or empty value becomes "zzzzzzz", which places the item after typical values.
        // Example: "Berlin" against a missing value compares "berlin" with "zzzzzzz" and gives -1.
        String v1 = (c1.keyValues.containsKey(sortKey) && !c1.keyValues.get(sortKey).isEmpty()) ? c1.keyValues.get(sortKey) : "zzzzzzz";
        String v2 = (c2.keyValues.containsKey(sortKey) && !c2.keyValues.get(sortKey).isEmpty()) ? c2.keyValues.get(sortKey) : "zzzzzzz";

        int g = v1.compareToIgnoreCase(v2);

        return (g > 0) ? 1 : (( g < 0) ? -1 : 0);
    }

    /**
     * Returns s with every case-insensitive occurrence of find coloured blue. A null or empty find
     * returns the plain text.
     */
    SpannableString highlightMatches(String s, String find){

        if(find == null || find.isEmpty()) return new SpannableString(s);

        SpannableString ss = new SpannableString(s);

        int index = -1;
        for(;;){
            // Each search starts one past the previous hit, so overlapping matches are each
            // coloured. Example: find "aa" in "aaa" colours 0–2, then 1–3.
            index = s.toLowerCase().indexOf(find.toLowerCase(), index+1);
            if (index == -1) {
                break;
            } else {
                ss.setSpan(new ForegroundColorSpan(Color.rgb(50, 144, 200)) , index, index+find.length(), 0);
            }
        }



        return ss;
    }
    /**
     * Builds the headings from the shared list, not from items, so it must run after that list is
     * filled and sorted.
     */
    void buildSections() {
        // Section Indexer Data
        sectionIndex = null;
        sectionTitles = null;

        if(ChannelRegistry.channels == null ) return; // no data

        sectionIndex = new HashMap<String, Integer>();

        // Move through each item in the array and set the section header index on the new array

        for(int i=0, size = ChannelRegistry.channels.size(); i < size; i++) {
            ChannelInfo channelInfo = ChannelRegistry.channels.get(i);

            // The default heading is the title's first character. An empty title throws here, and
            // every caller catches the exception.
            String s =  channelInfo.title.substring(0, 1);

            // With a sort key set, the heading comes from the value's first character. An empty
            // value falls back to the title letter, and an absent key gives "$NON$".
            if(sortKey != null) {
                if (channelInfo.keyValues.containsKey(sortKey)) {
                    s = (!channelInfo.keyValues.get(sortKey).isEmpty()) ? channelInfo.keyValues.get(sortKey).substring(0, 1) : s;
                } else{
                    s = "$NON$";
                }
            }

            s = s.toUpperCase();
            // Example: a title "7 Seas" gives "7", which is not in the alphabet string, so the row
            // is filed under "#".
            if(sectionAlphabet.indexOf(s) == -1){ s = "#";}
            // Only the first position for each heading is kept. Later items with the same heading
            // do not move it.
            if(!sectionIndex.keySet().contains(s)){
                sectionIndex.put(s,i);
            }
        }


        // Collection of section headings accessible through getSections()
        Set<String> sectionsSet = sectionIndex.keySet();
        ArrayList<String> sectionList = new ArrayList<String>(sectionsSet);
        // String order puts "#" and "$NON$" before the letters, because '#' and '$' sort before
        // 'A'. Example result: ["#", "$NON$", "A", "C"].
        Collections.sort(sectionList);

        sectionTitles = new String[sectionList.size()];
        sectionList.toArray(sectionTitles);


    }


    /**
     * Changes the sort order and rebuilds the sections and the view. If no source list has been
     * set yet, it only stores the key.
     */
    public void setSortKey(String k){

        sortKey = k;

        if(items == null ) return;

           // A null key restores the order of items by filtering all of them again with the current
           // filter text.
           if(k == null){
               filter(filterText);
           }else {

               if (ChannelRegistry.channels != null && ChannelRegistry.channels.isEmpty() == false && k != null) {

                   try {
                       // Sorts the shared list in place through compare. Any failure during the
                       // sort is ignored.
                       Collections.sort(ChannelRegistry.channels, this);
                   }catch (Exception err){}
               }
           }
        try {
            buildSections();
        }catch (Exception err){}

        this.notifyDataSetChanged();

    }

    /**
     * Replaces the source list and reapplies filterstr to it.
     */
    public void setItems(ArrayList<ChannelInfo> data, String filterstr){

        items = data;

        filter(filterstr);
        filterText = filterstr;

        // filter() has sorted the list and built the sections for it.
        if(items != null  && items.isEmpty() == false) {
            this.notifyDataSetChanged();
        }

    }

    public void setSummaryFields(String[] f){summaryFields =f;};

    /**
     * Caches a row's child views in its tag, so findViewById runs only when a row is first
     * inflated.
     */
    static private class  FileViewHolder{

        IconTextView iconLabel;
        ImageView icon;
        TextView headline;
        TextView summary1;
        TextView summary2;
        TextView sortText;


    }

    @Override
    public int compare(Object c1, Object c2) {
        return compareByKey((ChannelInfo) c1, (ChannelInfo) c2);

    }

    @Override
    public int getCount() {
        // Counts the filtered shared list, not the source items. A null list counts as zero.
        return (ChannelRegistry.channels == null) ? 0 : ChannelRegistry.channels.size();
    }

    @Override
    public Object getItem(int position) {
        return ChannelRegistry.channels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return ChannelRegistry.channels.get(position).itemId;
    }

    @Override
    public int getPositionForSection(int position) {
        // Section number → heading in sectionTitles → that heading's first position.
        return sectionIndex.get(sectionTitles[position]);
    }

    @Override
    public int getSectionForPosition(int pos) {

        // the section whose first item is the closest one at or before pos
        int section = 0;
        int bestStart = -1;
        // Scans every section instead of stopping early. Headings are in alphabetical order, but
        // their start positions follow the list's order. Example: starts A=0, B=5, C=9 and pos 7
        // give section 1.
        for(int i=0;i<sectionTitles.length; i++){
            int start = sectionIndex.get(sectionTitles[i]);
            if (start <= pos && start > bestStart){ bestStart = start; section = i;}
        }

        return section;
    }

    @Override
    public Object[] getSections() {
        return sectionTitles;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        FileViewHolder main = null;

        if(convertView == null) {

            main = new FileViewHolder();

            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.form_cell_layout, parent, false);

            main.headline = (TextView) convertView.findViewById(R.id.HeadLine);
            main.summary1 = (TextView) convertView.findViewById(R.id.summaryTxt1);
            main.summary2 = (TextView) convertView.findViewById(R.id.summaryTxt2);
            main.sortText = (TextView) convertView.findViewById(R.id.sortTxt);



            main.icon = (ImageView) convertView.findViewById(R.id.img_icn);
            main.iconLabel = (IconTextView) convertView.findViewById(R.id.AL_ICN);
            // The font is set only at inflation. Recycled rows already have it.
            main.iconLabel.setTypeface(iconFont);

            convertView.setTag(main);
        }else{

            main = (FileViewHolder) convertView.getTag();

        }

        // clear old
        main.headline.setText("");
        main.summary1.setText("");
        main.summary2.setText("");
        main.sortText.setText("");
        main.icon.setImageBitmap(null);
        main.icon.clearColorFilter();
        main.iconLabel.setText("");

        main.summary1.setVisibility(View.GONE);
        main.summary2.setVisibility(View.GONE);
        main.sortText.setVisibility(View.GONE);
        main.icon.setVisibility(View.GONE);
        main.iconLabel.setVisibility(View.VISIBLE);

        main.headline.setText(highlightMatches(ChannelRegistry.channels.get(position).title, filterText));

        Drawable bckg = null;
        if(layoutStyle == 1)
            bckg = context.getResources().getDrawable(R.drawable.circle_background);
        else
            bckg = context.getResources().getDrawable(R.drawable.square_background);

        // SRC_ATOP keeps the shape's transparency but fills it with the channel's colour.
        bckg.setColorFilter(ChannelRegistry.channels.get(position).color, PorterDuff.Mode.SRC_ATOP);
        main.iconLabel.setTextColor(Color.WHITE);
        main.iconLabel.setBackgroundDrawable(bckg);
        // Default letter placeholder, the title's first character. It stays showing for any type
        // or kind the switch leaves unhandled.
        main.iconLabel.setText(ChannelRegistry.channels.get(position).title.substring(0,1));

        ChatMediaManager iconLoader = new ChatMediaManager(context);



        // Types 1 and 2 show an image. Types 3, 4, 7, 8 and 9 show a glyph coloured by whether
        // mediaPath is empty. Any other type keeps the letter placeholder.
        switch(ChannelRegistry.channels.get(position).type) {
            case 1:
            {

                // Kind 2 shows the item's own image. Other kinds show the channel's icon, washed
                // out further down.
                if(ChannelRegistry.channels.get(position).kind == 2){


                    main.iconLabel.setVisibility(View.INVISIBLE);
                    main.icon.setVisibility(View.VISIBLE);

                    boolean cached = false;

                    // The cache is only tried when mediaPath is non-empty.
                    if(!ChannelRegistry.channels.get(position).mediaPath.isEmpty())
                        cached= iconLoader.loadCachedImageTransformed(main.icon, Long.toString(ChannelRegistry.channels.get(position).channelId),
                            Long.toString(ChannelRegistry.channels.get(position).id) + ".png", (layoutStyle == 1));

                    // Glide downloads from url plus "pv" only when the cache missed, a url exists
                    // and media download is enabled in the app settings.
                    if( ChannelRegistry.channels.get(position).url.isEmpty() == false && cached == false && LKApp.instance.settings.isMediaDownloadEnabled() ){

                        if(layoutStyle == 1) {


                            Glide.with(context).load(ChannelRegistry.channels.get(position).url + "pv")
                                .transform(new CircleTransform(context)).into(main.icon);

                        }else{
                            Glide.with(context).load(ChannelRegistry.channels.get(position).url + "pv").into(main.icon);
                        }

                    }

                }else{

                    main.icon.setVisibility(View.VISIBLE);
                    main.iconLabel.setVisibility(View.INVISIBLE);


                    // The channel icon is cached as "icon" followed by the channelId and ".png".
                    iconLoader.loadCachedImageTransformed(main.icon, Long.toString(ChannelRegistry.channels.get(position).channelId),
                                                         "icon" + Long.toString(ChannelRegistry.channels.get(position).channelId) + ".png",
                                                        (layoutStyle == 1));


                    // LIGHTEN with light grey brightens the dark pixels, so the icon looks faded.
                    main.icon.setColorFilter(Color.LTGRAY, PorterDuff.Mode.LIGHTEN);

                }


            } break;
            case 2: {

                // For type 2 with any other kind nothing is changed, and the letter placeholder
                // stays visible.
                if(ChannelRegistry.channels.get(position).kind == 2){


                    main.icon.setVisibility(View.VISIBLE);
                    main.iconLabel.setVisibility(View.INVISIBLE);

                    if(ChannelRegistry.channels.get(position).mediaPath.isEmpty() == false)
                        main.iconLabel.setTextColor(Color.parseColor("#FF99CC00"));
                    else
                        main.iconLabel.setTextColor(Color.WHITE);

                    // This lookup is not transformed and uses the "pv.png" file, so no circle crop
                    // is applied, whatever layoutStyle is.
                    boolean cached = iconLoader.loadCachedImage(main.icon, Long.toString(ChannelRegistry.channels.get(position).channelId),
                            Long.toString(ChannelRegistry.channels.get(position).id) + "pv.png");

                    if ( ChannelRegistry.channels.get(position).url.isEmpty() == false && cached == false && LKApp.instance.settings.isMediaDownloadEnabled() ) {

                        Glide.with(context).load(ChannelRegistry.channels.get(position).url + "pv").into(main.icon);
                    }


                }

            } break;
            case 3:{

                // The glyph cases clear the image but keep both views visible, with the
                // FontAwesome label drawn over an empty image.
                main.icon.setImageBitmap(null);
                main.iconLabel.setVisibility(View.VISIBLE);
                main.icon.setVisibility(View.VISIBLE);

                main.iconLabel.setText("{fa-headphones}");

                // A non-empty mediaPath colours the glyph. Otherwise it is white here and grey in
                // the document cases.
                if(ChannelRegistry.channels.get(position).mediaPath.isEmpty() == false)
                    main.iconLabel.setTextColor(Color.parseColor("#FF99CC00"));
                else
                    main.iconLabel.setTextColor(Color.WHITE);

            } break;
            case 4 : {

                main.icon.setImageBitmap(null);
                main.iconLabel.setVisibility(View.VISIBLE);
                main.icon.setVisibility(View.VISIBLE);
                main.iconLabel.setText(R.string.media_type_pdf_icn);


                if(ChannelRegistry.channels.get(position).mediaPath.isEmpty() == false)
                    main.iconLabel.setTextColor(Color.parseColor("#FFCC5E56"));
                else
                    main.iconLabel.setTextColor(Color.GRAY);

            }
            break;
            case 9 : {

                main.icon.setImageBitmap(null);
                main.iconLabel.setVisibility(View.VISIBLE);
                main.icon.setVisibility(View.VISIBLE);
                main.iconLabel.setText(R.string.media_type_powerpoint_icn);

                if(ChannelRegistry.channels.get(position).mediaPath.isEmpty() == false)
                    main.iconLabel.setTextColor(context.getResources().getColor(R.color.powerpoint_file_type));
                else
                    main.iconLabel.setTextColor(Color.GRAY);

            }
            break;
            case 7 : {

                main.icon.setImageBitmap(null);
                main.iconLabel.setVisibility(View.VISIBLE);
                main.icon.setVisibility(View.VISIBLE);
                main.iconLabel.setText(R.string.media_type_doc_icn);

                if(ChannelRegistry.channels.get(position).mediaPath.isEmpty() == false)
                    main.iconLabel.setTextColor(context.getResources().getColor(R.color.word_file_type));
                else
                    main.iconLabel.setTextColor(Color.GRAY);

            }
            break;
            case 8 : {

                main.icon.setImageBitmap(null);
                main.iconLabel.setVisibility(View.VISIBLE);
                main.icon.setVisibility(View.VISIBLE);
                main.iconLabel.setText(R.string.media_type_excel_icn);

                if(ChannelRegistry.channels.get(position).mediaPath.isEmpty() == false)
                    main.iconLabel.setTextColor(context.getResources().getColor(R.color.excel_file_type));
                else
                    main.iconLabel.setTextColor(Color.GRAY);

            }
            break;
            default :{
            }
            break;

        }




        // Fills the two summary lines from the first two configured fields present on this item,
        // in configured order.
        if(summaryFields != null && summaryFields.length > 0) {

            int m = 0;

            // The m++ before break moves past the field just used, because break skips the loop's
            // own increment. Example: fields [city, phone, email] on an item with phone and email
            // only give summary1 = phone and summary2 = email.
            for(; m < summaryFields.length; m++){

                if(ChannelRegistry.channels.get(position).summaries.containsKey(summaryFields[m])) {
                    main.summary1.setVisibility(View.VISIBLE);
                    main.summary1.setText(highlightMatches(ChannelRegistry.channels.get(position).summaries.get(summaryFields[m]),filterText));
                    main.summary1.setTypeface(null, Typeface.NORMAL);
                    m++;
                    break;
                }

            }

            // If the first loop found nothing, m already equals the length, and this loop does not
            // run.
            for(; m < summaryFields.length; m++) {

                if (!(summaryFields.length >= 2) )continue;

                if (ChannelRegistry.channels.get(position).summaries.containsKey(summaryFields[m])) {
                    main.summary2.setVisibility(View.VISIBLE);
                    main.summary2.setText(highlightMatches(ChannelRegistry.channels.get(position).summaries.get(summaryFields[m]), filterText));
                    main.summary2.setTypeface(null, Typeface.NORMAL);
                    m++;
                    break;
                }

            }
        }


        // Marks the sort field. Bold goes on summary1 or summary2 when the key names configured
        // field 0 or 1. Otherwise the item's own value for the key is shown in sortText.
        if(sortKey != null && !sortKey.isEmpty()){

            if(summaryFields != null && summaryFields.length > 0 && sortKey.equals(summaryFields[0])){
                main.summary1.setTypeface(null, Typeface.BOLD);
            }else if(summaryFields != null && summaryFields.length >= 2 && sortKey.equals(summaryFields[1])){

                main.summary2.setTypeface(null, Typeface.BOLD);

            }else if(ChannelRegistry.channels.get(position).keyValues.containsKey(sortKey)){

                main.sortText.setVisibility(View.VISIBLE);
                main.sortText.setText(highlightMatches(ChannelRegistry.channels.get(position).keyValues.get(sortKey),filterText));

            }


        }

        // Runs last, so extraText replaces any sort value written to sortText above.
        if (showExtra == true) {

            main.sortText.setVisibility(View.VISIBLE);
            main.sortText.setTypeface(null, Typeface.ITALIC);
            main.sortText.setText(ChannelRegistry.channels.get(position).extraText);



        }


        return convertView;
    }


    /**
     * Joins the ids of the filtered, sorted rows with commas, in list order. A null or empty list
     * gives "".
     */
    public String getIdsCsv(){

        String retstring = "";

        if(ChannelRegistry.channels == null || ChannelRegistry.channels.isEmpty()) return retstring;

        for(ChannelInfo c : ChannelRegistry.channels)
            retstring += ("," + c.id);

        // Removes the leading separator. Example: ",4,9" becomes "4,9".
        return retstring.replaceFirst(",","");
    }

    /**
     * A null items list leaves ChannelRegistry.channels untouched. A non-empty filter
     * matches titles, then summary fields (when set), case-insensitively. The result is sorted by
     * the current sort key and its sections are rebuilt.
     */
    public void filter(String filterstr) {

        // Stored before the null check, so highlighting follows the new text even when there is no
        // source list.
        filterText = filterstr;

        if(items == null) return;
        if(filterstr == null || filterstr.isEmpty()) {
            // A new list object replaces the old one instead of clearing it, so the earlier list
            // object is left unchanged.
            ChannelRegistry.channels = null;
            ChannelRegistry.channels = new ArrayList<>();
            ChannelRegistry.channels.addAll(items);
            sortAndIndex();
            return;
        }

        ChannelRegistry.channels = null;
        ChannelRegistry.channels = new ArrayList<>();

        for(ChannelInfo c : items){

            // Case-insensitive substring match. Example: filter "ann" matches the title "Joanna".
            boolean add = c.title.toLowerCase().contains(filterstr.toLowerCase());

            // Summaries are searched only when the title did not match, and the search stops at
            // the first matching field.
            if(add == false && summaryFields != null){

                //check the summary fields
                for(String field : summaryFields){

                    if(c.summaries.containsKey(field)){

                        if(c.summaries.get(field).toLowerCase().contains(filterstr.toLowerCase())){
                            add = true;
                            break;
                        }

                    }
                }

            }

            if(add) ChannelRegistry.channels.add(c);

        }

        sortAndIndex();

    }

    /**
     * Sorts ChannelRegistry.channels by the sort key, then rebuilds the sections for that order.
     */
    void sortAndIndex() {
        // Expects ChannelRegistry.channels to be non-null. filter always assigns a new list before
        // calling this.
        Collections.sort(ChannelRegistry.channels, this);
        try { buildSections(); } catch (Exception err){}
        this.notifyDataSetChanged();
    }

}
