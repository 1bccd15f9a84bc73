/*
 * Adapts a two-level list of BookItem rows to the drawer's expandable list. Groups come from
 * groupArray, and the children of group i come from childArray.get(i), so both lists need one
 * entry per group. Views are built anew on each call without reusing convertView. A child of type
 * 2 becomes a grid of chapter numbers, six to a row, whose clicks open the chapter through
 * VerseManager and close the drawer R.id.drawer; any other child is a plain text row.
 */
package com.jalbeza.bible;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.jalbeza.dto.BookItem;

import java.util.List;

/**
 * The drawer's catalog: the testaments, their books (type 0), and below an expanded book its
 * chapter numbers (type 2), each of which opens that chapter.
 */
public class CatalogAdapter extends BaseExpandableListAdapter {
    /**
     * Each row has weight sum 6 and each number weight 1, so a number always takes a sixth of the
     * width, even in a short last row.
     */
    static final int CHAPTERS_PER_ROW = 6;
    private final Context context;
    private final List<BookItem> groupArray;
    private final List<List<BookItem>> childArray;

    public CatalogAdapter(Context context, List<BookItem> groupArray, List<List<BookItem>> childArray) {
        this.context = context;
        this.groupArray = groupArray;
        this.childArray = childArray;
    }

    @Override
    public int getGroupCount() {
        return groupArray.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return childArray.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupArray.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childArray.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, which is why hasStableIds returns false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Every itemType returned by getChildType must lie in 0..2, below this count.
     */
    @Override
    public int getChildTypeCount() {
        return 3;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        return childArray.get(groupPosition).get(childPosition).getItemType();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        BookItem group = groupArray.get(groupPosition);
        // The label is the name followed by the chapters count in brackets; a group named "A" with
        // chapters 3 shows "A (3)".
        TextView view = label(group.getName() + " (" + group.getChapters() + ")");
        view.setBackgroundColor(Color.parseColor("#E8EAF6"));
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final BookItem item = childArray.get(groupPosition).get(childPosition);
        if (item.getItemType() != 2) {
            return label(item.getName());
        }
        // A new row starts when there is none yet or the current one holds six numbers; 14
        // chapters give rows of 6, 6 and 2, and 0 chapters leave the grid empty.
        LinearLayout grid = new LinearLayout(context);
        grid.setOrientation(LinearLayout.VERTICAL);
        LinearLayout row = null;
        for (int chapter = 1; chapter <= item.getChapters(); chapter++) {
            if (row == null || row.getChildCount() == CHAPTERS_PER_ROW) {
                row = new LinearLayout(context);
                row.setWeightSum(CHAPTERS_PER_ROW);
                grid.addView(row);
            }
            // Copied to a final local so each click handler keeps its own chapter number rather
            // than the loop's last value.
            final int chapterId = chapter;
            TextView number = label(String.valueOf(chapter));
            number.setGravity(Gravity.CENTER);
            number.setOnClickListener(v -> {
                // item.getId() is passed as the book id, so a type 2 row must carry the id of its
                // book.
                VerseManager.selectChapter(context, item.getId(), chapterId);
                ((DrawerLayout) ((Activity) context).findViewById(R.id.drawer)).closeDrawers();
            });
            // Width 0 with weight 1 lets the row's weight sum share the width out equally.
            row.addView(number, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        return grid;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Shared builder for every text cell; setPadding takes pixels, so the padding does not scale
     * with screen density.
     */
    TextView label(String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setPadding(24, 16, 24, 16);
        return view;
    }
}
