/*
 * Lets the user edit one text value and reports a changed value back through EventBus. add() packs
 * the target index ("tag"), the current value and the container id into arguments that initArgs
 * reads; initView fills the field and opens the keyboard, and confirm posts a FontEditEvent
 * carrying that index and the new text before leaving. clear() drops the root view so a later view
 * creation starts a fresh setup.
 */
package com.bradaria.motupai.profile;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.bradaria.motupai.R;
import com.bradaria.motupai.base.BaseActivity;
import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.base.BaseFragment;
import com.bradaria.motupai.event.FontEditEvent;
import com.tendcloud.tenddata.TCAgent;

import de.greenrobot.event.EventBus;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.font_edit)
public class FontEditFragment extends BaseFragment implements View.OnKeyListener {

    private static final String TAG = "font_edit";
    @ViewById(R.id.font_edit_ext)
    EditText mInputExt;


    @ViewById(R.id.font_edit_root)
    View mRootLayout;

    /**
     * Index of the value being edited, from the "tag" argument; echoed back in FontEditEvent.index
     * so the receiver knows which value changed.
     */
    int mIndex;
	String mValue;
	
    /**
     * Set in onCreateView; false means the retained root is being reused and initView leaves the
     * field as it is.
     */
    boolean mIsFirstLoad = true;

    public static void add(int viewId, String value, int fragId) {
        Bundle bundle = new Bundle();
        bundle.putInt("fragment_id", fragId);
        bundle.putInt("tag", viewId);
        bundle.putString("value", value);
        Fragment fragment = Fragment.instantiate(BaseApplication.mContext, FontEditFragment_.class.getName(), bundle);
        ((BaseActivity) BaseApplication.mCurrentActivity).add(fragId, fragment, TAG);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // initView posts the keyboard opening through this handler.
        mHandler = new Handler();
    }

    @Override
    public void onStart() {
        TCAgent.onPageStart(getActivity(), "用户信息修改");
        super.onStart();
    }

    @Override
    public void onStop() {
        TCAgent.onPageEnd(getActivity(), "用户信息修改");
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // A retained root is reused. It must first be detached from its old parent (if it still has
        // one), because a view that already has a parent cannot be added to another.
        mIsFirstLoad = (mRootLayout == null);
        if (mRootLayout != null && mRootLayout.getParent() != null) {
            ((ViewGroup) mRootLayout.getParent()).removeView(mRootLayout);
        }
        return mRootLayout;
    }

    @AfterViews
    public void initView() {
        if (mIsFirstLoad) {
            mRootLayout.setOnClickListener(null);
			
            // A null value shows an empty field, and isEmpty below treats null as empty, so
            // mValue.length() is reached only for a non-null, non-empty value.
            mInputExt.setText(mValue);
			
            if (!TextUtils.isEmpty(mValue)) {
                mInputExt.requestFocus();
                // Puts the caret after the last character, e.g. at index 5 for "hello".
                mInputExt.setSelection(mValue.length());
            }
			
            // Opens the keyboard 300 ms later rather than immediately.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showSoftKeyBoard(mInputExt, true);
                }
            }, 300L);
        }
    }

    @Click({ R.id.font_edit_action_clear, R.id.font_edit_action_cancel, R.id.font_edit_action_confirm})
    public void actionClick(View view) {
        switch (view.getId()) {
            case R.id.font_edit_action_clear:
                mInputExt.setText("");
                break;
            case R.id.font_edit_action_cancel:
                backAction(mFragmentId);
                break;
            case R.id.font_edit_action_confirm:
                // An empty field returns here and skips the keyboard hide at the end, so the
                // keyboard stays open for another try.
                if (TextUtils.isEmpty(mInputExt.getText())) {
                    BaseApplication.showToast("content not null");
                    return;
                }
                FontEditEvent event = new FontEditEvent();
                // Posts only when the text differs from the original: editing "abc" to "abd" sends
                // an event, while confirming an unchanged "abc" just closes.
                if (null != mInputExt.getText() && !mInputExt.getText().toString().equals(mValue)) {
                    event.index = mIndex;
                    event.value = mInputExt.getText().toString();
                    EventBus.getDefault().post(event);
                }
                backAction(mFragmentId);
                break;
        }
        // Reached after clear, cancel and a successful confirm.
        showSoftKeyBoard(mInputExt, false);

    }

    @Override
    public void clear() {
        showSoftKeyBoard(mInputExt, false);
        // With the root nulled, the next onCreateView sees null, so mIsFirstLoad becomes true and
        // initView fills the field again.
        mRootLayout = null;
    }

    @Override
    public void initArgs(Bundle bundle) {
        if (bundle != null) {
            mFragmentId = bundle.getInt("fragment_id");
            mIndex = bundle.getInt("tag");
			mValue =bundle.getString("value");
        }

    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        return false;
    }
}
