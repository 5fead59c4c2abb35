package com.bradaria.motupai.wxapi;

import com.umeng.weixin.callback.WXCallbackActivity;

/** 
 * @ClassName: WXEntryActivity 
 * @Description:  微信回调类
 *  
 */
public class WXEntryActivity extends WXCallbackActivity{
}
