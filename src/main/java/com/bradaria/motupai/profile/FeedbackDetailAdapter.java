/*
 * Chat-style adapter for the replies in one feedback thread. Each AdviceDetail's type picks a
 * layout, 0 for the left-side row and 1 for the right-side row, and the list recycles views per
 * type, so a reused view always carries the matching holder in its tag. setConvertView fills a row
 * with its time, a text bubble when there is text and an image bubble when there is an image URL,
 * each with the responder's avatar. Tapping the image sends its URL to the ActionCallBack, if one
 * is set.
 */
package com.bradaria.motupai.profile;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradaria.motupai.R;
import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.base.HttpManager;
import com.bradaria.motupai.mode.AdviceDetail;

import java.util.List;

public class FeedbackDetailAdapter extends BaseAdapter {
    private List<AdviceDetail> mActionsRecords;
    LayoutInflater mInflater;
    ActionCallBack mActionCallBack;

    public FeedbackDetailAdapter() {
        mInflater = LayoutInflater.from(BaseApplication.mContext);
    }

    @Override
    public int getCount() {
        return mActionsRecords == null ? 0 : mActionsRecords.size();
    }

    /**
     * 设置数据集
     */
    public void setData(List<AdviceDetail> data) {
        mActionsRecords = data;
        this.notifyDataSetChanged();
    }

    /**
     * 获取数据集
     */
    public List<AdviceDetail> getData() {
        return mActionsRecords;
    }

    @Override
    public int getItemViewType(int position) {
        // The item's type is used directly as the view type, so it must be 0 or 1 to match
        // getViewTypeCount and the cases in getView.
        return getItem(position).type;
    }

    @Override
    public int getViewTypeCount() {
        // There are two layouts, left and right. A third type would need this count raised and a
        // new case in getView.
        return 2;
    }

    @Override
    public AdviceDetail getItem(int position) {
        return mActionsRecords == null ? null : mActionsRecords.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled convertView comes from a row of the same type, so casting its tag to
        // ViewHolder yields views from the right layout.
        switch (getItemViewType(position)) {
            // 左侧布局
            case 0:
                ViewHolder holderLeft = null;
                if (convertView == null) {
                    holderLeft = new ViewHolder();
                    // Left and right rows share one ViewHolder class; only the inflated layout and
                    // the view ids differ.
                    convertView = mInflater.inflate(R.layout.feedback_detail_left, null);
                    // 时间
                    holderLeft.time = (TextView) convertView.findViewById(R.id.feedback_detail_left_time);
                    // 内容和图片
                    holderLeft.contentLayout = (RelativeLayout) convertView.findViewById(R.id.feedback_detail_left_content_layout);
                    holderLeft.content = (TextView) convertView.findViewById(R.id.feedback_detail_left_content);
                    holderLeft.contentAvatar = (ImageView) convertView.findViewById(R.id.feedback_detail_left_content_avatar);
                    holderLeft.imgLayout = (RelativeLayout) convertView.findViewById(R.id.feedback_detail_left_img_layout);
                    holderLeft.img = (ImageView) convertView.findViewById(R.id.feedback_detail_left_img);
                    holderLeft.imgAvatar = (ImageView) convertView.findViewById(R.id.feedback_detail_left_img_avatar);

                    convertView.setTag(holderLeft);
                } else {
                    holderLeft = (ViewHolder) convertView.getTag();
                }

                if (holderLeft != null) {
                    setConvertView(holderLeft, position, convertView);
                }
                break;

            // 右侧布局
            case 1:
                ViewHolder holderRight = null;
                if (convertView == null) {
                    holderRight = new ViewHolder();
                    convertView = mInflater.inflate(R.layout.feedback_detail_right, null);
                    // 时间
                    holderRight.time = (TextView) convertView.findViewById(R.id.feedback_detail_right_time);

                    // 内容和图片
                    holderRight.content = (TextView) convertView.findViewById(R.id.feedback_detail_right_content);
                    holderRight.contentLayout = (RelativeLayout) convertView.findViewById(R.id.feedback_detail_right_content_layout);
                    holderRight.contentAvatar = (ImageView) convertView.findViewById(R.id.feedback_detail_right_content_avatar);
                    holderRight.img = (ImageView) convertView.findViewById(R.id.feedback_detail_right_img);
                    holderRight.imgLayout = (RelativeLayout) convertView.findViewById(R.id.feedback_detail_right_img_layout);
                    holderRight.imgAvatar = (ImageView) convertView.findViewById(R.id.feedback_detail_right_img_avatar);

                    convertView.setTag(holderRight);
                } else {
                    holderRight = (ViewHolder) convertView.getTag();
                }

                if (holderRight != null) {
                    setConvertView(holderRight, position, convertView);
                }
                break;
        }


        // Clears any row-level click handler, which leaves the image inside the row as the only
        // tap target set by this adapter.
        convertView.setOnClickListener(null);
        return convertView;
    }

    public void setConvertView(ViewHolder holder, int position, View convertView) {
        // 当前回复
        final AdviceDetail temp = getItem(position);

        holder.time.setText(temp.response_datetime);
        // Empty text hides the whole text bubble, avatar included, so a recycled row does not show
        // the previous item's text.
        if (TextUtils.isEmpty(temp.response)) {
            holder.contentLayout.setVisibility(View.GONE);
        } else {
            holder.contentLayout.setVisibility(View.VISIBLE);
            holder.content.setText(temp.response);
            HttpManager.getInstance().loadEditAvatar(holder.contentAvatar, temp.response_by_avator_url, R.drawable.headimg_null);
        }

        // Example: a reply with text and no image shows only the text bubble. With both, both
        // bubbles show, and each loads the same avatar URL.
        if (TextUtils.isEmpty(temp.response_image_url)) {
            holder.imgLayout.setVisibility(View.GONE);
        } else {
            holder.imgLayout.setVisibility(View.VISIBLE);
            HttpManager.getInstance().loadCommonImage(holder.img, temp.response_image_url);
            HttpManager.getInstance().loadEditAvatar(holder.imgAvatar, temp.response_by_avator_url, R.drawable.headimg_null);

            // temp is final, so the listener captures this row's image URL, and rebinding a
            // recycled row replaces the listener. If no callback is set, the tap does nothing.
            holder.img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mActionCallBack != null) {
                        mActionCallBack.onItemClick(temp.response_image_url);
                    }
                }
            });
        }
    }

    static class ViewHolder {
        // 时间
        TextView time;
        // 内容
        RelativeLayout contentLayout;
        TextView content;
        ImageView contentAvatar;
        // 图片
        RelativeLayout imgLayout;
        ImageView img, imgAvatar;
    }

    public void setActionCallBack(ActionCallBack actionCallBack) {
        this.mActionCallBack = actionCallBack;
    }

    public interface ActionCallBack {
        void onItemClick(String path);
    }
}
