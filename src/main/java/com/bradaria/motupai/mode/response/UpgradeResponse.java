package com.bradaria.motupai.mode.response;

/**
 * forceUpdate is an int flag, so it reads 0 unless set.
 */
public class UpgradeResponse extends BaseResponse {

    public Upgrade upgrade;

    /**
     * forceUpdate	是否强制更新
     * link	安装包更新地址
     * title	提示消息标题
     * message	提示消息内容
     */
    public class Upgrade {
        public int forceUpdate;
        public String link;
        public String title;
        public String message;
    }
}
