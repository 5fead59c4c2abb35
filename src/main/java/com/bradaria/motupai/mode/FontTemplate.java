/*
 * A named font template with a preview image and its list of FontTemplateItem entries, which
 * starts empty rather than null.
 */
package com.bradaria.motupai.mode;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: FontTemplate
 * @Description: 免费字库模板数据结构
 */
public class FontTemplate {
    public String font_template_id;
    public String font_template_name;
    public String font_template_image_url;
    public List<FontTemplateItem> font_template_items = new ArrayList<FontTemplateItem>();


}
