/*
 * Feeds a list where each row is one Category: its name, a container filled with one card per
 * Template, and a separator. The separator is hidden on the last row. setData stores the list and
 * refreshes the view, and getView binds rows through a recycled ViewHolder. Clicks on a card or
 * its favorite icon go to the PhotoCallBack registered with setActionCallBack, as a (category
 * position, template position) pair. Card sizes are computed once from the screen width when the
 * adapter is built.
 */
package com.bradaria.motupai.template;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradaria.motupai.R;
import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.base.HttpManager;
import com.bradaria.motupai.mode.Category;
import com.bradaria.motupai.mode.Template;
import com.bradaria.motupai.utils.CommonUtil;

import java.util.List;

public class CategoryAdapter extends BaseAdapter {
    private List<Category> mCategoryList;
    LayoutInflater mInflater;
    /**
     * Gap in pixels placed to the left of every card, converted from 12 dp.
     */
    int marginLeft = CommonUtil.dip2px(12);
    int margin = BaseApplication.getResDimen(R.dimen.template_item_left);
    /**
     * Card width is the screen width less the margin on both sides. For example, a 1080 px screen
     * with a 40 px margin gives 1000.
     */
    int itemWidth = BaseApplication.mScreenWidth - margin * 2;
    /**
     * Keeps the image at a 494:698 height-to-width ratio. Multiplying before dividing keeps
     * precision: 1000 * 494 / 698 = 707 after integer truncation.
     */
    int imageHeight = itemWidth * 494 / 698;
    /**
     * Text prefix placed before each template's used_count.
     */
    String userCountStr = BaseApplication.getResString(R.string.template_user_count);
    PhotoCallBack mActionCallBack;

    public CategoryAdapter() {
        mInflater = LayoutInflater.from(BaseApplication.mContext);
    }

    @Override
    public int getCount() {
        // A null list yields zero rows, so getView is never asked to bind one.
        return mCategoryList == null ? 0 : mCategoryList.size();
    }

    /**
     * Stores the caller's list itself, so later changes to it show only after another
     * notifyDataSetChanged.
     */
    public void setData(List<Category> list) {
        mCategoryList = list;
        notifyDataSetChanged();
    }
    
    public List<Category> getData(){
    	return mCategoryList;
    }

    @Override
    public Object getItem(int position) {
        // Positions outside the list throw from List.get. Only a null list returns null.
        return mCategoryList == null ? null : mCategoryList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they do not stay tied to a category when the data changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder ;
        // Inflates and looks up child views only for a new row. Recycled rows reuse the holder
        // kept in the view's tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.category_item,null);
            viewHolder.name = (TextView) convertView.findViewById(R.id.category_item_name);
            viewHolder.itemLayout = (LinearLayout) convertView.findViewById(R.id.category_item_image_layout);
            viewHolder.sp = (TextView) convertView.findViewById(R.id.category_item_sp);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        if(viewHolder != null){
            setConvertView(viewHolder,position,convertView);
        }
        return convertView;
    }

    public void setConvertView(ViewHolder viewHolder, int position, View convertView) {
        Category category = (Category)getItem(position);
        viewHolder.name.setText(category.category_name);
        if(category.templates!= null){

        }
        // The template cards are rebuilt on every bind, including for recycled rows.
        fillItemLayout(position, viewHolder.itemLayout, category.templates);
        // Hides the row separator only below the final category.
        if(position == getCount() - 1){
            viewHolder.sp.setVisibility(View.GONE);
        }else{
            viewHolder.sp.setVisibility(View.VISIBLE);
        }
    }

    public void fillItemLayout(final int categoryPosition,LinearLayout mItemLayout,List<Template> templates) {
        // A recycled row still holds the previous category's cards; clearing first stops them
        // piling up or showing under the wrong category.
        mItemLayout.removeAllViews();
        if(templates != null && templates.size() > 0){
            int size = templates.size();
            for(int i = 0; i < size; i++){
                // Final copy of the index so the click listeners below capture this card's
                // position.
                final int position = i;
                // A fresh card is inflated for each template on each bind; cards are not reused.
                RelativeLayout item = (RelativeLayout) mInflater.inflate(R.layout.category_template_item, null);
                ImageView photoImg = (ImageView) item.findViewById(R.id.template_item_img);
                photoImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
                TextView title  = (TextView) item.findViewById(R.id.template_item_title);
                TextView desc   = (TextView)item.findViewById(R.id.template_item_desc);
                TextView author = (TextView)item.findViewById(R.id.template_item_author);
                TextView useCount = (TextView)item.findViewById(R.id.template_item_useCount);
                ImageView favorites = (ImageView)item.findViewById(R.id.template_item_favorites);
                TextView sp = (TextView)item.findViewById(R.id.template_item_sp);
                
                Template each = templates.get(position);
                title.setText(each.template_name);
                desc.setText(each.template_desc);
                // Shows the nickname, or creater_name when the nickname is null or empty.
                if(TextUtils.isEmpty(each.creater_nickname)){
                    author.setText(each.creater_name);
                }else{
                    author.setText(each.creater_nickname);
                }
                sp.setVisibility(View.GONE);
                
                useCount.setText(userCountStr + each.used_count);
                
                // The favorite icon is selected exactly when the template has a non-empty
                // favorite_id.
                favorites.setSelected(!TextUtils.isEmpty(each.favorite_id));
               
                // The cast requires the image's parent in category_template_item to be a
                // RelativeLayout. Only the height is forced here, to keep the computed ratio.
                RelativeLayout.LayoutParams  imgLp = (RelativeLayout.LayoutParams)photoImg.getLayoutParams();
                
                imgLp.height = imageHeight;
                HttpManager.getInstance().loadCommonImage(photoImg, each.image_url);
                
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no callback registered, card and favorite clicks are ignored.
                        if(mActionCallBack != null){
                            mActionCallBack.onItemClick(categoryPosition,position);
                        }
                    }
                });
                
                favorites.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mActionCallBack != null){
                            // The clicked icon view is passed along so the callback can update its
                            // selected state.
                            mActionCallBack.onFavoritesAction(categoryPosition, position,v);
                        }
                    }
                });

                // Every card gets the same width and left margin, so a category with many
                // templates lays out wider than the screen.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(marginLeft, 0, 0, 0);
                lp.width = itemWidth;
                mItemLayout.addView(item, lp);
            }
        }
    }

    public void setActionCallBack(PhotoCallBack actionCallBack) {
        this.mActionCallBack = actionCallBack;
    }

    /**
     * Receives clicks as the category row index plus the template index within that category's
     * templates list.
     */
    public interface PhotoCallBack{
        public void onItemClick(int categoryPosition, int position);
        public void onFavoritesAction(int categoryPosition, int position,View v);
    }
    
    /**
     * Caches the row's child views so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView 	name;
        LinearLayout itemLayout;
        TextView sp;
    }
    public enum FeedCellType{
        FeedCell_type_spot,
        FeedCell_type_user,
        FeedCell_type_place,
        FeedCell_type_comment
    }
}
