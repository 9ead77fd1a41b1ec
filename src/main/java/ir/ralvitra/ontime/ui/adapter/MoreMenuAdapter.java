/*
 * Feeds an ExpandableListView with exactly one group: its header shows a settable title and its
 * children are the given menu strings, each with an icon. The icon comes from getChildId, which
 * maps a child position to an icon number depending on Cache.isMaster(), so the same position can
 * show a different icon for the two kinds of user. Header and child rows reuse the passed
 * convertView and inflate a layout only when none is given.
 */
package ir.ralvitra.ontime.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.Cache;
import ir.ralvitra.ontime.core.Utility;

import java.util.List;

public class MoreMenuAdapter extends BaseExpandableListAdapter{
    /**
     * Child labels in display order; the adapter keeps the caller's list reference, so getChild
     * and getChildrenCount read whatever that list holds at call time.
     */
    private List<String> menuitems;
    private Context con;
    /**
     * Title of the single group, read from the translation table when the adapter is created;
     * setGroupname replaces it, and getGroup returns it for any group position.
     */
    private String groupname=Utility.getTrans(R.string.more);
    public MoreMenuAdapter(Context context,List<String> menuitems) {
        con = context;
        this.menuitems = menuitems;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are derived from child positions (see getChildId), so they are not tied to the items
        // themselves.
        return false;
    }

    public void setGroupname(String groupname) {
        this.groupname = groupname;
    }
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(con);
            convertView = inflater.inflate(R.layout.listview_header, null);
        }
        TextView expandHeaderText = (TextView) convertView
                .findViewById(R.id.expandheader);
        expandHeaderText.setText(headerTitle);
        return convertView;
    }
    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // groupPosition is ignored because there is only one group; the child position indexes the
        // menu list directly.
        return this.menuitems.get(childPosititon);
    }
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Non-master mapping: positions 0, 1 and 2 become ids 2, 3 and 4, and positions from 3 up
        // are shifted by three, so position 3 becomes 6 and id 5 is never produced.
        if(!Cache.isMaster())
            return childPosition>=3 ? childPosition+3 : childPosition+2;
        // For a master user the id equals the position, so position 0 gets icon 0 and so on.
        return childPosition;
    }
    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        final String childText = (String) getChild(groupPosition, childPosition);

        if (convertView == null) {
            LayoutInflater infalInflater = LayoutInflater.from(con);
            convertView = infalInflater.inflate(R.layout.headers_items, null);
        }

        TextView textView = (TextView) convertView
                .findViewById(R.id.headeritem);
        textView.setText(childText);
        ImageView imageView = convertView.findViewById(R.id.headericon);
        // The remapped id, not the raw position, picks the icon; an id outside 0 to 6 matches no
        // case, so the ImageView keeps whatever image a recycled row already had.
        switch ((int)getChildId(groupPosition,childPosition)){
            case 0:imageView.setImageResource(R.drawable.notifs);
            break;
            case 1:imageView.setImageResource(R.drawable.carsettings);
            break;
            case 2:imageView.setImageResource(R.drawable.ic_command);
            break;
            case 3:imageView.setImageResource(R.drawable.ic_events);
            break;
            case 4:imageView.setImageResource(R.drawable.ic_language);
            break;
            case 5:imageView.setImageResource(R.drawable.ic_assignment);
            break;
            case 6:imageView.setImageResource(R.drawable.ic_logout);
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.menuitems.size();
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.groupname;
    }

    @Override
    public int getGroupCount() {
        // One fixed group, which is why getGroup, getChild and getChildrenCount never look at
        // groupPosition.
        return 1;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }
}
