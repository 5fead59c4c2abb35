/*
 * Checks CommonUtil's response, login, mobile-number and expiry helpers under Robolectric. Each
 * test passes edge inputs and asserts the boolean the helper returns.
 */
package com.bradaria.motupai.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bradaria.motupai.mode.response.BaseResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilTest {

    @Test
    public void hasErrorAndNeedLogin() {
        // A null response counts as an error, while an empty BaseResponse is neither an error nor
        // a reason to log in.
        BaseResponse empty = new BaseResponse();
        assertTrue(CommonUtil.hasError(null));
        assertFalse(CommonUtil.hasError(empty));
        assertFalse(CommonUtil.needLogin(empty));
        assertFalse(CommonUtil.needLogin(null));

        BaseResponse coded = new BaseResponse();
        // A non-default code of 101 alone makes an error, but not one that needs login.
        coded.code = 101;
        assertTrue(CommonUtil.hasError(coded));
        assertFalse(CommonUtil.needLogin(coded));

        BaseResponse listed = new BaseResponse();
        listed.errorList = new ArrayList<BaseResponse.ErrorMsg>();
        // An empty errorList is not an error; only a list with at least one ErrorMsg is.
        assertFalse(CommonUtil.hasError(listed));
        listed.errorList.add(listed.new ErrorMsg());
        assertTrue(CommonUtil.hasError(listed));

        BaseResponse rejected = new BaseResponse();
        // The "invalid_token" error string is the case that makes needLogin true as well as
        // hasError.
        rejected.error = "invalid_token";
        assertTrue(CommonUtil.hasError(rejected));
        assertTrue(CommonUtil.needLogin(rejected));
    }

    @Test
    public void checkMobile() {
        // Eleven digits starting with 1 pass; ten digits, a leading 2, a letter or null all fail.
        assertTrue(CommonUtil.checkMobile("13800138000"));
        assertFalse(CommonUtil.checkMobile("1380013800"));
        assertFalse(CommonUtil.checkMobile("23800138000"));
        assertFalse(CommonUtil.checkMobile("1380013800a"));
        assertFalse(CommonUtil.checkMobile(null));
    }

    @Test
    public void checkExpried() {
        long now = System.currentTimeMillis();
        // A time one second in the past counts as expired; one minute ahead does not.
        assertTrue(CommonUtil.checkExpried(now - 1000));
        assertFalse(CommonUtil.checkExpried(now + 60000));

        // OSS expiry arrives as a UTC timestamp string in this pattern, so one hour ahead is valid
        // and one hour behind is expired.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertFalse(CommonUtil.checkOSSExpried(format.format(new Date(now + 3600000))));
        assertTrue(CommonUtil.checkOSSExpried(format.format(new Date(now - 3600000))));
        // SharedPreferencesUtil.isOSSExpried hands on "0" when nothing was saved
        assertTrue(CommonUtil.checkOSSExpried("0"));
    }
}
