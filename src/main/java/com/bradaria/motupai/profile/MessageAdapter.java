/*
 * Feeds a list view with notification messages, binding each row's label, text, time and unread
 * marker. setData stores the caller's list and notifies the view, and getView inflates a row once,
 * caches its child views in a ViewHolder kept in the row's tag, and reuses it for recycled rows.
 * setConvertView then fills the holder from the message at that position. Row clicks are passed by
 * position to the callback given to setActionCallBack.
 */
package com.bradaria.motupai.profile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradaria.motupai.R;
import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.mode.Message;

import java.net.URLDecoder;
import java.util.List;

public class MessageAdapter extends BaseAdapter {
    public enum FeedCellType {
        FeedCell_type_spot,
        FeedCell_type_user,
        FeedCell_type_place,
        FeedCell_type_comment;
    }

    ActionCallBack mActionCallBack;
    private List<Message> mActionsRecords;
    LayoutInflater mInflater;
    /**
     * Format string; comment notices fill it with the message's template name.
     */
    String commentStr = BaseApplication.getResString(R.string.message_comment_title);
    /**
     * Both strings are resolved once at construction, so the application and its context must be
     * ready when the adapter is created.
     */
    String systemStr = BaseApplication.getResString(R.string.message_type_system);
    public MessageAdapter() {

        mInflater = LayoutInflater.from(BaseApplication.mContext);
    }

    @Override
    public int getCount() {
        // A list never set counts as empty, so the view asks for no rows.
        return mActionsRecords == null ? 0 : mActionsRecords.size();
    }

    public void setData(List<Message> actionsRecords) {
        // The list is kept by reference, not copied; later changes by the caller show after the
        // next notifyDataSetChanged.
        this.mActionsRecords = actionsRecords;
        notifyDataSetChanged();
    }

    public List<Message> getData() {
        return mActionsRecords;
    }

    @Override
    public Object getItem(int position) {
        return mActionsRecords == null ? null : mActionsRecords.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow the row order rather than the message.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // A recycled row already carries its holder in the tag, so findViewById runs only when a
        // row is first inflated.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.message_item, null);
            viewHolder.title = (TextView) convertView.findViewById(R.id.message_item_title);
            viewHolder.type = (TextView) convertView.findViewById(R.id.message_item_type);
            viewHolder.time = (TextView) convertView.findViewById(R.id.message_item_time);
            viewHolder.sp = (TextView) convertView.findViewById(R.id.message_item_sp);
            viewHolder.newIcon = (ImageView) convertView.findViewById(R.id.message_item_new_icon);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        if (viewHolder != null) {
            setConvertView(viewHolder, position, convertView);
        }
        return convertView;
    }

    public void setConvertView(ViewHolder viewHolder, final int position, View convertView) {
        Message each = (Message) getItem(position);
        // Putting the constant first in equals lets a null content_type match neither branch
        // instead of throwing.
        if("template_comment_notice".equals(each.content_type)) {
            viewHolder.type.setText(String.format(commentStr,each.template_name));
            // Comment text arrives URL-encoded and is decoded with the platform default charset;
            // both "%20" and "+" become spaces.
            viewHolder.title.setText(URLDecoder.decode(each.content));
        } else if("system_notice".equals(each.content_type)){
            viewHolder.type.setText(systemStr);
            viewHolder.title.setText(each.title);
        }

        // Only a value of 1 counts as read; any other value shows the new marker.
        if(each.isRead == 1) {
            viewHolder.newIcon.setVisibility(View.GONE);
        } else {
            viewHolder.newIcon.setVisibility(View.VISIBLE);
        }
        viewHolder.time.setText(each.createTime);

        // A fresh listener on each bind reports the position the row currently shows;
        // setActionCallBack must have been called before any row is clicked.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActionCallBack.onItemClick(position);
            }
        });
    }

    public void setActionCallBack(ActionCallBack actionCallBack) {
        mActionCallBack = actionCallBack;
    }

    static class ViewHolder {
        TextView title;
        TextView type;
        TextView time;
        TextView sp;
        ImageView newIcon;
    }

    public interface ActionCallBack {
        public void onItemClick(int pos);

    }
}
