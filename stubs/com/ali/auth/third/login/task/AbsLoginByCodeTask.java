// Stand-in for the sign-in SDK: a sign-in call run off the main thread, its outcome handed to the main thread.
package com.ali.auth.third.login.task;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ali.auth.third.core.model.LoginReturnData;
import com.ali.auth.third.core.model.ResultCode;
import com.ali.auth.third.core.model.RpcResponse;
import com.ali.auth.third.login.session.SessionHolder;
import com.ali.auth.third.login.util.LoginStatus;

public abstract class AbsLoginByCodeTask {
    protected final Activity activity;
    private Thread worker;

    public AbsLoginByCodeTask(Activity activity) {
        this.activity = activity;
    }

    protected abstract RpcResponse<LoginReturnData> login(String[] params);

    protected abstract void doWhenResultOk();

    protected abstract void doWhenResultFail(int code, String message);

    protected abstract void doWhenException(Throwable e);

    public void execute(final String... params) {
        LoginStatus.setLoginFlag();
        final Handler main = new Handler(Looper.getMainLooper());
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final RpcResponse<LoginReturnData> response = login(params);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            deliver(response);
                        }
                    });
                } catch (final Throwable e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            doWhenException(e);
                        }
                    });
                }
            }
        });
        worker.start();
    }

    /** Waits until the background call has finished (its outcome is then queued on the main thread). */
    public void join() throws InterruptedException {
        worker.join();
    }

    private void deliver(RpcResponse<LoginReturnData> response) {
        if (response == null) {
            doWhenResultFail(ResultCode.NO_RESPONSE, "no response");
        } else if (response.code == RpcResponse.SUCCESS && response.returnValue != null) {
            SessionHolder.instance.setSession(response.returnValue.session);
            doWhenResultOk();
        } else {
            doWhenResultFail(response.code, response.message);
        }
    }
}
