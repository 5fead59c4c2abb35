/*
 * Binds a list of Comment objects to rows built from the comment_item layout, reusing recycled
 * rows through a ViewHolder kept in the view tag. setData swaps the list by reference and tells
 * the list view to redraw; getView creates or reuses a row and setConvertView fills it with author
 * name, content, time and avatar.
 */
package com.bradaria.motupai.template;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradaria.motupai.R;
import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.base.HttpManager;
import com.bradaria.motupai.mode.Comment;

import java.util.List;

public class CommentAdapter extends BaseAdapter {
    /**
     * Held by reference, not copied; changes the caller makes to the list show up after
     * notifyDataSetChanged.
     */
    private List<Comment> mActionsRecords;

    public enum FeedCellType {
        FeedCell_type_spot,
        FeedCell_type_user,
        FeedCell_type_place,
        FeedCell_type_comment,
    }

    LayoutInflater mInflater = LayoutInflater.from(BaseApplication.mContext);
    ActionCallBack mActionCallBack;

    @Override
    public int getCount() {
        // A null list counts as empty, so setData(null) shows no rows.
        return (mActionsRecords == null) ? 0 : mActionsRecords.size();
    }

    public void setData(List<Comment> list) {
        mActionsRecords = list;
        notifyDataSetChanged();
    }

    public List<Comment> getData() {
        return mActionsRecords;
    }

    @Override
    public Object getItem(int position) {
        return (mActionsRecords == null) ? null : mActionsRecords.get(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Inflated without a parent, so layout params on the row root in XML are not applied.
            convertView = mInflater.inflate(R.layout.comment_item, null);
            viewHolder.avatar = (ImageView) convertView.findViewById(R.id.comment_item_avatar);
            viewHolder.creater = (TextView) convertView.findViewById(R.id.comment_item_creater);
            viewHolder.content = (TextView) convertView.findViewById(R.id.comment_item_content);
            viewHolder.time = (TextView) convertView.findViewById(R.id.comment_item_time);
            viewHolder.sp = (TextView) convertView.findViewById(R.id.comment_item_sp);
            convertView.setTag(viewHolder);
        } else {
            // A recycled row already holds its ViewHolder in the tag from the branch above.
            viewHolder = (ViewHolder) convertView.getTag();
        }
        if (viewHolder != null) {
            setConvertView(viewHolder, position, convertView);
        }
        return convertView;
    }

    public void setConvertView(ViewHolder viewHolder, final int position, View convertView) {
        Comment each = (Comment) getItem(position);
        // The nickname is preferred; a null or empty nickname falls back to creater_name.
        if (TextUtils.isEmpty(each.creater_nickname)) {
            viewHolder.creater.setText(each.creater_name);
        } else {
            viewHolder.creater.setText(each.creater_nickname);
        }
        viewHolder.content.setText(each.content);
        viewHolder.time.setText(each.create_datetime);
        // The avatar loads from creater_avator_url with headimg_null passed as the default image.
        HttpManager.getInstance().loadEditAvatar(viewHolder.avatar, each.creater_avator_url,
                R.drawable.headimg_null);
    }

    public void setActionCallBack(ActionCallBack actionCallBack) {
        this.mActionCallBack = actionCallBack;
    }

    public interface ActionCallBack {

        public void onFavoritesAction(int position, View view);

        public void onItemClick(int position);
    }

    /**
     * Caches the row's child views so findViewById runs once per row rather than on every bind.
     */
    static class ViewHolder {
        ImageView avatar;
        TextView creater;
        TextView content;
        TextView time;
        TextView sp;
    }
}
