/*
 * Binds a list of Template objects to rows showing an image, title, description, author, use count
 * and favorite icon. getView recycles rows through a ViewHolder kept in the view tag, and
 * setConvertView fills each row and rebinds its click listeners for the row's current position.
 * Clicks are reported through ActionCallBack; the adapter never changes favorites itself and only
 * draws the selected state from favorite_id.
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
import com.bradaria.motupai.mode.Template;

import java.util.List;

public class TemplateAdapter extends BaseAdapter {
	
	/**
	 * The list being shown, stored as given by setData and not copied; null counts as empty.
	 */
	private List<Template> mActionsRecords;
	
	/**
	 * Prefix text placed before each template's used_count.
	 */
	String userCountStr = BaseApplication.getResString(R.string.template_user_count);
	
	public interface ActionCallBack {
		public void onItemClick(int position);
		
		public void onFavoritesAction(int position, View view);
	}
	
	int marginLeft = BaseApplication.getResDimen(R.dimen.template_item_left);
	/**
	 * Image height that keeps a 698:494 width-to-height ratio across the screen width minus both
	 * side margins. For example, a width of 1080 and a margin of 20 give (1080-40)*494/698 = 736
	 * px. Multiplying before dividing means the result is truncated only once.
	 */
	int imgHeight = (BaseApplication.mScreenWidth - marginLeft * 2) * 494 / 698; 
	ActionCallBack mActionCallBack;
	
	LayoutInflater mInflater = LayoutInflater.from(BaseApplication.mContext);
	
	static class ViewHolder {
		ImageView photoImg;
		TextView title;
		TextView desc;
		TextView author;
		TextView useCount;
		ImageView favorites;
		TextView sp;
	}
	
	@Override
	public int getCount() {
		return mActionsRecords == null ? 0 : mActionsRecords.size();
	}
	
	public void setData(List<Template> actionsRecords) {
		mActionsRecords = actionsRecords;
		notifyDataSetChanged();
		
	}
	
	public List<Template> getData() {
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
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;

		// A new row is inflated only when no recycled row is offered; its views are looked up once
		// and cached in the tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.template_item, null);
			
			viewHolder.photoImg = (ImageView) convertView.findViewById(R.id.template_item_img);
			viewHolder.title = (TextView) convertView.findViewById(R.id.template_item_title);
			viewHolder.desc = (TextView) convertView.findViewById(R.id.template_item_desc);
			viewHolder.author = (TextView) convertView.findViewById(R.id.template_item_author);
			viewHolder.useCount = (TextView) convertView.findViewById(R.id.template_item_useCount);
			viewHolder.favorites = (ImageView) convertView.findViewById(R.id.template_item_favorites);
			viewHolder.sp = (TextView) convertView.findViewById(R.id.template_item_sp);
			
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		if (viewHolder != null) {
			setConvertView(viewHolder, position, convertView);
		}

		return convertView;
	}
	
	public void setConvertView(final ViewHolder viewHolder, final int position, final View convertView) {

		Template template = (Template) getItem(position);
		viewHolder.title.setText(template.template_name);
		viewHolder.desc.setText(template.template_desc);
		
		// The nickname is preferred and the account name is used when it is empty.
		if (TextUtils.isEmpty(template.creater_nickname)) {
			viewHolder.author.setText(template.creater_name);
		} else {
			viewHolder.author.setText(template.creater_nickname);
		}
		
		viewHolder.useCount.setText(userCountStr + template.used_count);
		
		viewHolder.favorites.setSelected(!TextUtils.isEmpty(template.favorite_id));
		
		viewHolder.photoImg.getLayoutParams().height = imgHeight;
		HttpManager.getInstance().loadCommonImage(viewHolder.photoImg, template.image_url);
		
		// Listeners are set on every bind because a recycled row may now show a different
		// position.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActionCallBack.onItemClick(position);
			}
		});
		
		viewHolder.favorites.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mActionCallBack != null) {
					mActionCallBack.onFavoritesAction(position, v);
				}
			}
		});
		
		
		
		
		// The last row hides its separator; for example, with 5 items, position 4 hides it and
		// positions 0 to 3 show it.
		if (position == (getCount() - 1)) {
			viewHolder.sp.setVisibility(View.GONE);
		} else {
			viewHolder.sp.setVisibility(View.VISIBLE);
		}
	}
	
	public void setActionCallBack(ActionCallBack actionCallBack) {
		mActionCallBack = actionCallBack;
	}
	
	

	
}
