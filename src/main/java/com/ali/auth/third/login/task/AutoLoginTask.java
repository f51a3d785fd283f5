/*
 * Runs an automatic login with a refresh token and reports the outcome to a LoginCallback. The
 * login override passes the first two parameters to LoginComponent.loginByRefreshToken. Each of
 * the three doWhen overrides first clears the login flag through LoginStatus, then sends an
 * auto-login success or failure tracking event and notifies the callback.
 */
package com.ali.auth.third.login.task;

import android.app.Activity;
import android.text.TextUtils;

import com.ali.auth.third.core.callback.LoginCallback;
import com.ali.auth.third.core.context.KernelContext;
import com.ali.auth.third.core.history.AccountHistoryManager;
import com.ali.auth.third.core.model.LoginReturnData;
import com.ali.auth.third.core.model.ResultCode;
import com.ali.auth.third.core.model.RpcResponse;
import com.ali.auth.third.core.rpc.protocol.RpcException;
import com.ali.auth.third.core.service.UserTrackerService;
import com.ali.auth.third.core.util.CommonUtils;
import com.ali.auth.third.login.LoginComponent;
import com.ali.auth.third.login.UTConstants;
import com.ali.auth.third.login.session.SessionHolder;
import com.ali.auth.third.login.util.LoginStatus;

import java.util.HashMap;
import java.util.Map;

public class AutoLoginTask extends AbsLoginByCodeTask {
    /**
     * May be null. The result hooks then skip tracking and notification, but doWhenException still
     * sends its tracking event.
     */
    private LoginCallback callback;
    
    public AutoLoginTask(Activity activity, LoginCallback loginCallback){
        super(activity);
        this.callback=loginCallback;
    }
    @Override
    protected void doWhenException(Throwable e) {
        LoginStatus.resetLoginFlag();
        // The same 10010 code goes to both the tracking event and the callback failure, with the
        // throwable's message as the description.
        Map<String, String> ext = new HashMap<String, String>();
        ext.put("code", "10010");
        ext.put("message", "exception");
        KernelContext.getService(UserTrackerService.class).send(UTConstants.E_AUTO_LOGIN_FAILURE, ext);
        CommonUtils.onFailure(callback, ResultCode.create(
                10010, e.getMessage()));
    }

    @Override
    protected void doWhenResultFail(int code, String errorDesc) {
        LoginStatus.resetLoginFlag();
        if (this.callback != null) {
            Map<String, String> ext = new HashMap<String, String>();
            ext.put("code", code + "");
            // An empty description is left out of the tracking map, but it is still passed to the
            // callback.
            if (!TextUtils.isEmpty(errorDesc)) {
                ext.put("message", errorDesc);
            }
            KernelContext.getService(UserTrackerService.class).send(UTConstants.E_AUTO_LOGIN_FAILURE, ext);
            // The current session is logged out before the callback learns of the failure.
            SessionHolder.instance.logout();
            if (callback != null) {
                callback.onFailure(code, errorDesc);
            }
        }
    }

    @Override
    protected void doWhenResultOk() {
        LoginStatus.resetLoginFlag();
        if (this.callback != null) {
            KernelContext.getService(UserTrackerService.class).send(UTConstants.E_AUTO_LOGIN_SUCCESS, null);
            // The callback receives the session that SessionHolder holds at this point.
            this.callback.onSuccess(SessionHolder.instance.getSession());
        }
    }
    @Override
    protected RpcResponse<LoginReturnData> login(String[] params) {
        RpcResponse<LoginReturnData> rpcResponse=null;
        try {
            // params needs at least two entries. params[0] is also the key used below to clear the
            // stored token for that account.
            rpcResponse=LoginComponent.loginByRefreshToken(params[0], params[1]);
        } catch (RpcException rpcEx) {
            // Only system-error codes clear the saved auto-login token. Any other RpcException
            // leaves it in place, and in both cases this method returns null.
            if(RpcException.isSystemError(rpcEx.getCode())){
                AccountHistoryManager.getInstance().clearAutologinTokenFromFile(params[0]);
            }
        }
        return rpcResponse;
    }

}
