/*
 * Share payload with two parts: Wechat holds title, summary, picture and link, and QR holds title,
 * description and data. Both are inner, non-static classes.
 */
package com.bradaria.motupai.mode;

/**
 * @ClassName: ShareInfo
 * @Description: 分享图片信息
 */
public class ShareInfo implements BaseModel{
    private static final long serialVersionUID = 1L;
    public Wechat wechat;
    public QR qr;

    public class Wechat implements BaseModel {
        public String title;
        public String summary;
        public String pic;
        public String link;
    }

    public class QR implements BaseModel {
        public String title;
        public String desc;
        public String data;
    }

}
