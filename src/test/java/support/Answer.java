/*
 * Records one account API callback in volatile fields so the test thread can poll them; await
 * drives the main looper through AppTest.waitFor until any callback sets done. register chains the
 * code request and registration, as a user would.
 */
package support;

import com.dordano.accountsdk.NcyAccountApi;
import com.dordano.accountsdk.aidl.UserInfo;

/** What an account API call answered. */
public class Answer implements NcyAccountApi.AccountCallBack {
    public volatile UserInfo info;
    public volatile String failure;
    public volatile boolean done;

    @Override
    public void success(UserInfo userInfo) {
        info = userInfo;
        done = true;
    }

    @Override
    public void success() {
        done = true;
    }

    @Override
    public void failed(String s) {
        failure = s;
        done = true;
    }

    public Answer await() throws Exception {
        AppTest.waitFor(() -> done);
        return this;
    }

    /** Registers phone with password through the account API, as the register screen does. */
    public static UserInfo register(String phone, String password) throws Exception {
        Answer sent = new Answer();
        NcyAccountApi.identify(phone, NcyAccountApi.IdentifyCode.REGISTER, sent);
        // A failed code request stops here with the server's message, instead of registering with
        // a code from whatever SMS was last sent.
        if (sent.await().failure != null) {
            throw new AssertionError(sent.failure);
        }
        Answer registered = new Answer();
        NcyAccountApi.register(phone, AppTest.codeIn(AppTest.sms(phone)), password, registered);
        return registered.await().info;
    }
}
