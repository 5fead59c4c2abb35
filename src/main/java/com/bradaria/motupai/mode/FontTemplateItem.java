/*
 * Layout and styling for one text block of a font template: font names and URL, background and
 * text-area position and size, and text styling, all kept as strings. paramData rewrites
 * text_content in place when it holds the pattern yyyy.
 */
package com.bradaria.motupai.mode;

import android.text.TextUtils;

import com.bradaria.motupai.utils.CommonUtil;

import java.util.Calendar;

/**
 * @ClassName: FontTemplateItem
 * @Description: 免费字库模板item数据结构
 */
public class FontTemplateItem {
    public String item_name;
    public String font_cn_name;
    public String font_en_name;
    public String back_ground_position;
    public String back_ground_size;
    public String text_area_position;
    public String text_area_size;
    public String text_content;
    public String writing_direction;
    public String text_font_size;
    public String text_font_style;
    public String text_space;
    public String text_color;
    public String vertical_glyph_form;
    public String font_url;
    public String font_id;

    public String back_ground_color;

    public void paramData(){
        // Runs only when yyyy appears. The result of CommonUtil.getDateStr for the current time
        // replaces text_content, and any other text is left as it is.
        if(!TextUtils.isEmpty(text_content) && text_content.indexOf("yyyy") >-1){
            Calendar calendar = Calendar.getInstance();
            text_content = CommonUtil.getDateStr(calendar, text_content);
        }
    }
}
