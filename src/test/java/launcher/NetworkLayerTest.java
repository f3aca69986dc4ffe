/*
 * Checks the launcher's network layer. ApiRequest turns raw response bodies into success or error
 * callbacks and stores a renewed token. NetworkModel reports parse and connectivity failures to
 * its listener. AsyncRequestTask hands a finished model back through a Handler. The outcome helper
 * feeds a body straight into a request and reads the callback at once, while the signed-request
 * test runs a real request and waits for the handler's message.
 */
package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.renravio.launcher.model.NetworkModel;
import com.renravio.launcher.model.ResultListener;
import com.renravio.launcher.model.bean.UploadKeyValue;
import com.renravio.launcher.network.ApiRequest;
import com.renravio.launcher.network.ApiUrls;
import com.renravio.launcher.network.ResultCallback;
import com.renravio.launcher.presenter.AsyncRequestTask;
import com.renravio.launcher.util.PrefsManager;
import com.zenbevio.data.DeviceInfo;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import support.AppTest;

public class NetworkLayerTest extends AppTest {

    /**
     * Slot 0 gets the success body or the error code as text, and slot 1 the error message. The
     * array is read as soon as deliverResponse returns, so the callback must have run by then.
     */
    private static String[] outcome(ApiRequest request, String response) {
        String[] result = new String[2];
        request.setCallback(new ResultCallback() {
            @Override
            public void onSuccess(String r) {
                result[0] = r;
            }

            @Override
            public void onError(int err, String error) {
                result[0] = Integer.toString(err);
                result[1] = error;
            }
        });
        request.deliverResponse(response);
        return result;
    }

    @Test
    public void signedRequestAnswersThroughTheHandlerAndRenewsTheToken() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("id", "42");
        params.put("suffix", "jpg");
        ApiRequest request = new ApiRequest(ApiUrls.avatarUploadUrl);
        request.setParams(params);
        NetworkModel<UploadKeyValue> model = new NetworkModel<>(new UploadKeyValue());
        model.setConnection(request);
        Message[] answer = new Message[1];
        Handler handler = new Handler(Looper.getMainLooper(), msg -> {
            // Copies the message because the looper recycles the original after handleMessage
            // returns, clearing its fields.
            answer[0] = Message.obtain(msg);
            return true;
        });
        // The 7 comes back as arg1 of the reply, which tells requests apart.
        new AsyncRequestTask<UploadKeyValue>(handler, 7, model).execute();
        waitFor(() -> answer[0] != null);

        assertEquals(1, answer[0].what);
        assertEquals(7, answer[0].arg1);
        String key = ((UploadKeyValue) answer[0].obj).uploadKeyResponse.body.key;
        // The key embeds the id param, so id 42 gives a path starting "avatar/42-".
        assertTrue(key, key.startsWith("http://api.launcher.example:9011/avatar/42-"));
        // The returned token has three colon-separated parts.
        assertEquals(3, ((UploadKeyValue) answer[0].obj).uploadKeyResponse.body.token.split(":").length);
        assertTrue(PrefsManager.getInstance().contains("token"));
    }

    @Test
    public void apiRequestErrorsAndTheRenewedToken() {
        ApiRequest request = new ApiRequest(ApiUrls.avatarUploadUrl);
        // err 1006 is passed on as the code with the server's errmsg, "signature error".
        assertEquals("1006 签名错误", String.join(" ", outcome(request, "{\"err\":1006,\"errmsg\":\"签名错误\"}")));
        // A body that is not JSON yields -2 with "request exception...".
        assertEquals("-2 请求异常...", String.join(" ", outcome(request, "<html>")));
        // A success body carrying renew_token replaces the stored token.
        outcome(request, "{\"err\":0,\"renew_token\":\"t-2\"}");
        assertEquals("t-2", PrefsManager.getInstance().getString("token", ""));
    }

    @Test
    public void networkModelErrorCodes() {
        String[] failure = new String[1];
        NetworkModel<UploadKeyValue> model = new NetworkModel<>(new UploadKeyValue());
        model.setListener(new ResultListener<UploadKeyValue>() {
            @Override
            public void onSuccess(UploadKeyValue response) {
                failure[0] = "none";
            }

            @Override
            public void onFailure(int errorCode, String e) {
                failure[0] = errorCode + " " + e;
            }
        });
        model.setConnection(new ApiRequest(ApiUrls.avatarUploadUrl));
        // body is the string "text" where UploadKeyValue expects an object, so the listener gets
        // -2 with "json parse exception...".
        model.onSuccess("{\"err\":0,\"body\":\"text\"}");
        assertEquals("-2 json解析异常...", failure[0]);

        // With no active network, execute reports -101 and a message asking the user to check the
        // connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        model.execute();
        assertEquals("-101 网络异常，请检查你的网络连接", failure[0]);
    }

    @Test
    public void deviceInfoForTheHost() {
        // A DeviceInfo built in the test environment reports these fixed values.
        DeviceInfo info = new DeviceInfo();
        assertEquals("official", info.getLc());
        assertEquals("867530900000001", info.getDt());
        assertEquals("1.0", info.getVersion());
    }
}
