package com.bradaria.motupai.mode.response;

/**
 * Declares its own Upgrade inner class, so it is not interchangeable with UpgradeResponse.Upgrade.
 */
public class UploadResponse extends BaseResponse {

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
