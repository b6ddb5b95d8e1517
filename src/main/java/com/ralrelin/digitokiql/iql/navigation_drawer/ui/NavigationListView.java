/*
 * Expandable drawer list whose rows live in one ordered list that doubles as the adapter's data.
 * Callers chain init, the add methods, build and the listeners, and init has to come first. init
 * sets the context that every row is inflated from and clears earlier rows and selection. build
 * attaches the inner adapter, which reads the row list and selection fields directly. setSelected
 * afterwards repaints the highlight through that adapter. Plain rows have no children, and rows
 * that are GroupModel instances expand into their child list.
 */
package com.ralrelin.digitokiql.iql.navigation_drawer.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrelin.digitokiql.R;
import com.ralrelin.digitokiql.iql.navigation_drawer.model.GroupModel;
import com.ralrelin.digitokiql.iql.navigation_drawer.model.HeaderModel;
import com.ralrelin.digitokiql.iql.navigation_drawer.model.V1ChildModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawer menu built with a chain of calls: init, the rows, build, then the click listeners.
 * Every added row is a group whose id is its position, so handlers can test the id against the
 * order the rows were added in.
 */
public class NavigationListView extends ExpandableListView {

    /**
     * ARGB color painted behind the selected row. Unselected rows get Color.TRANSPARENT.
     */
    private static final int SELECTED_COLOR = 0x333F51B5;

    /**
     * Set only in init, not in the constructor. bindRow inflates from this context, so rows cannot
     * be drawn before init has run.
     */
    private Context context;
    private final List<HeaderModel> rows = new ArrayList<>();
    private NavigationAdapter adapter;
    /**
     * -1 means nothing is selected. A group's own row counts as selected only while selectedChild
     * is -1.
     */
    private int selectedGroup = -1;
    private int selectedChild = -1;

    public NavigationListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Also resets the list, so calling init again and rebuilding replaces the menu rather than
     * appending to it.
     */
    public NavigationListView init(Context context) {
        this.context = context;
        rows.clear();
        selectedGroup = -1;
        selectedChild = -1;
        return this;
    }

    public NavigationListView addHeaderModel(HeaderModel header) {
        rows.add(header);
        return this;
    }

    public NavigationListView addGroupModel(GroupModel group) {
        rows.add(group);
        return this;
    }

    /**
     * Despite the name, this appends a plain top-level row, the same as addHeaderModel, not a
     * child under a group.
     */
    public NavigationListView addChildModelItem(String title, int drawableRes) {
        rows.add(new HeaderModel(title, drawableRes));
        return this;
    }

    /**
     * Must run after all rows are added and before setSelected, which needs the adapter created
     * here. The adapter reads the live row list, so rows added later show only after a data change
     * is signalled.
     */
    public NavigationListView build() {
        // Removes the default expand arrow, so group rows look the same as plain rows.
        setGroupIndicator(null);
        adapter = new NavigationAdapter();
        setAdapter(adapter);
        return this;
    }

    public NavigationListView addOnGroupClickListener(OnGroupClickListener listener) {
        setOnGroupClickListener(listener);
        return this;
    }

    public NavigationListView addOnChildClickListener(OnChildClickListener listener) {
        setOnChildClickListener(listener);
        return this;
    }

    public void setSelected(int group) {
        setSelected(group, -1);
    }

    /**
     * Example: setSelected(2, 1) highlights the second child of the third row, and setSelected(2)
     * highlights the third row itself. Positions are not range-checked; a position that matches no
     * row simply leaves nothing highlighted.
     */
    public void setSelected(int group, int child) {
        selectedGroup = group;
        selectedChild = child;
        // Rebinding every visible row clears the old highlight and draws the new one.
        adapter.notifyDataSetChanged();
    }

    /**
     * Reuses convertView when the list passes one. The icon, title and background are set on every
     * call, so a recycled row never keeps the previous row's content or highlight.
     */
    private View bindRow(View view, ViewGroup parent, String title, int drawableRes, boolean selected) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.nav_row, parent, false);
        }
        ((ImageView) view.findViewById(R.id.nav_row_icon)).setImageResource(drawableRes);
        ((TextView) view.findViewById(R.id.nav_row_title)).setText(title);
        view.setBackgroundColor(selected ? SELECTED_COLOR : Color.TRANSPARENT);
        return view;
    }

    private class NavigationAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            return rows.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            HeaderModel row = rows.get(groupPosition);
            // Plain HeaderModel rows report zero children, so only GroupModel rows can expand and
            // call getChild.
            return row instanceof GroupModel ? ((GroupModel) row).getChildren().size() : 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return rows.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // The cast holds because the list asks for children only of rows with a nonzero child
            // count, and those are always GroupModel.
            return ((GroupModel) rows.get(groupPosition)).getChildren().get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Child ids restart at 0 in each group, so a click handler needs both the group and
            // the child position.
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            HeaderModel row = rows.get(groupPosition);
            // When a child is selected, its parent row is drawn unhighlighted, so only one row
            // shows the highlight.
            boolean selected = groupPosition == selectedGroup && selectedChild == -1;
            return bindRow(convertView, parent, row.getTitle(), row.getDrawableRes(), selected);
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            V1ChildModel child = (V1ChildModel) getChild(groupPosition, childPosition);
            boolean selected = groupPosition == selectedGroup && childPosition == selectedChild;
            View view = bindRow(convertView, parent, child.getTitle(), child.getDrawableRes(), selected);
            // Indents child rows relative to group rows. Example: at density 2.0 this is 96 px at
            // the start and 32 px at the end.
            view.setPaddingRelative(dp(48), 0, dp(16), 0);
            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    private int dp(int value) {
        // The cast truncates: at density 1.5, 48 becomes 72 px, and 1 becomes 1 rather than 1.5.
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
