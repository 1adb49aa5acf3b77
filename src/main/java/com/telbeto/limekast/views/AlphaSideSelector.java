/*
 * Draws "#" and then A to Z, evenly spaced down a narrow view, and turns a touch or drag over it
 * into a list scroll. onTouchEvent maps the touch's height to an index into LETTERS.
 * scrollToLetter then looks through the adapter's SectionIndexer sections for the matching section
 * and selects that section's first position. Touches fall back to default View handling until
 * setListView has supplied a list whose adapter is a SectionIndexer.
 */
package com.telbeto.limekast.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * A vertical "#" to "Z" bar beside a list. Touching or dragging over a letter scrolls the list to
 * the first section at or after that letter, through the adapter's SectionIndexer.
 */
public class AlphaSideSelector extends View {

    static final String LETTERS = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private ListView listView;
    private final Paint letterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AlphaSideSelector(Context context) {
        this(context, null);
    }

    public AlphaSideSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        letterPaint.setColor(Color.parseColor("#FF1565C0"));
        letterPaint.setTextAlign(Paint.Align.CENTER);
        letterPaint.setFakeBoldText(true);
        // The size is 11 in scaled pixels, so the letters follow the user's font-size setting.
        letterPaint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * The list to scroll; its adapter must implement SectionIndexer.
     */
    public void setListView(ListView listView) {
        this.listView = listView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int fallbackWidth = (int) (24 * getResources().getDisplayMetrics().density);
        // The width is 24 dp unless the parent imposes one, and the height takes whatever the
        // parent offers.
        setMeasuredDimension(resolveSize(fallbackWidth, widthMeasureSpec), getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float slot = (float) getHeight() / LETTERS.length();
        for (int i = 0; i < LETTERS.length(); i++) {
            // The ascent is negative and the descent positive, so subtracting half their sum
            // centres each glyph in its slot. For example, with a height of 540 each slot is 20
            // pixels, and "A" (i = 1) is centred at 30.
            float baseline = slot * i + slot / 2 - (letterPaint.descent() + letterPaint.ascent()) / 2;
            canvas.drawText(LETTERS.substring(i, i + 1), getWidth() / 2f, baseline, letterPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listView == null || !(listView.getAdapter() instanceof SectionIndexer)) {
            return super.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            // With a height of 540, a touch at y = 45 gives 45 / 540 * 27 = 2.25, which is index
            // 2, "B". A drag past either edge gives an index outside 0 to 26, and the clamp below
            // pulls it back in.
            int index = (int) (event.getY() / getHeight() * LETTERS.length());
            index = Math.max(0, Math.min(index, LETTERS.length() - 1));
            scrollToLetter(LETTERS.substring(index, index + 1));
        }
        // Returning true for the down event keeps the move events of the same drag coming here.
        return true;
    }

    // selects the first section whose title sorts at or after the letter (the last one otherwise)
    void scrollToLetter(String letter) {
        SectionIndexer indexer = (SectionIndexer) listView.getAdapter();
        Object[] sections = indexer.getSections();
        if (sections == null || sections.length == 0) {
            return;
        }
        // If no title sorts at or after the letter (for example "Z" with sections "A" and "M"),
        // the last section is used.
        int section = sections.length - 1;
        for (int i = 0; i < sections.length; i++) {
            if (String.valueOf(sections[i]).compareToIgnoreCase(letter) >= 0) {
                section = i;
                break;
            }
        }
        listView.setSelection(indexer.getPositionForSection(section));
    }
}
