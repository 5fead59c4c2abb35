package com.bradaria.motupai.login;

import com.bradaria.motupai.base.BaseFragment;

/**
 * 需要登录才能打开的Fragment的标记基类：BaseActivity.add/addInTab 在未登录时改为打开登录界面。
 */
public abstract class NeedLoginFragment extends BaseFragment {
}
