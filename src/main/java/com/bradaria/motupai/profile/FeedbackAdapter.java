/*
 * List adapter for feedback entries. setData swaps in a list of Advice items and triggers a
 * redraw, getView reuses row views through a ViewHolder kept in the view tag, and setConvertView
 * fills a row from its item. A row shows the content, or a fixed image caption when only an image
 * was sent, along with the creation time and a marker while no response is recorded. Row taps are
 * passed by position to the ActionCallBack set from outside.
 */
package com.bradaria.motupai.profile;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradaria.motupai.R;
import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.mode.Advice;

import java.util.List;

public class FeedbackAdapter extends BaseAdapter {
    private List<Advice> mActionsRecords;
    LayoutInflater mInflater;
    ActionCallBack mActionCallBack;
    /**
     * Resolved once, from a string resource, when the adapter is created.
     */
    String imgStr = BaseApplication.getResString(R.string.feedback_img);

    public FeedbackAdapter() {
        mInflater = LayoutInflater.from(BaseApplication.mContext);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so nothing is drawn before setData.
        return mActionsRecords == null ? 0 : mActionsRecords.size();
    }

    /**
     * 设置数据集
     */
    public void setData(List<Advice> data) {
        // Keeps the caller's list itself, so later changes to that list appear after the next
        // notify.
        mActionsRecords = data;
        this.notifyDataSetChanged();
    }

    /**
     * 获取数据集
     */
    public List<Advice> getData() {
        return mActionsRecords;
    }

    @Override
    public Object getItem(int position) {
        return mActionsRecords == null ? null : mActionsRecords.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflated without a parent. The holder stored in the tag lets recycled rows skip the
            // findViewById lookups.
            convertView = mInflater.inflate(R.layout.feedback_item, null);
            // 内容
            holder.content = (TextView) convertView.findViewById(R.id.feedback_item_content);
            // 时间
            holder.time = (TextView) convertView.findViewById(R.id.feedback_item_time);
            // 状态
            holder.status = (ImageView) convertView.findViewById(R.id.feedback_item_status);
            holder.sp = (TextView) convertView.findViewById(R.id.feedback_item_sp);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (holder != null) {
            setConvertView(holder, position, convertView);
        }

        return convertView;
    }

    public void setConvertView(ViewHolder holder, final int position, View convertView) {
        // 当前反馈
        Advice temp = (Advice) getItem(position);

        // 只有图片时显示图片提示文字
        if (TextUtils.isEmpty(temp.content) && !TextUtils.isEmpty(temp.content_image_url)) {
            // Examples: empty content with an image URL shows imgStr, while empty content with no
            // image shows empty text.
            holder.content.setText(imgStr);
        } else {
            holder.content.setText(temp.content);
        }
        // 尚无回复时显示状态标记
        if (TextUtils.isEmpty(temp.recent_response_by_id)) {
            // The marker shows whenever recent_response_by_id is empty and is hidden again when a
            // recycled row gets an item that has one.
            holder.status.setVisibility(View.VISIBLE);
        } else {
            holder.status.setVisibility(View.GONE);
        }
        holder.time.setText(temp.create_datetime);

        // A new listener is set on each bind so a recycled row reports its current position.
        // setActionCallBack must have been called before a row is tapped.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActionCallBack.onItemClick(position);
            }
        });
    }

    static class ViewHolder {
        // 内容
        TextView content;
        // 时间
        TextView time;
        TextView sp;
        // 状态
        ImageView status;
    }

    public void setActionCallBack(ActionCallBack actionCallBack) {
        this.mActionCallBack = actionCallBack;
    }

    public interface ActionCallBack {
        void onItemClick(int position);
    }
}
