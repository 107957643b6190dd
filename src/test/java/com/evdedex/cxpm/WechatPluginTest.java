/*
 * Robolectric tests that drive the WeChat plugin through the "cxpm/wechat" channel of a launched
 * MainActivity, comparing each answer's string form, such as "success true" or "error <code>
 * <message>". setUp clears the API instance that the plugin's companion keeps across calls, so no
 * test sees the instance left by another. installWeChat adds a signed package that the SDK accepts
 * as WeChat. Requests the SDK then sends show up as started activities, which sentExtras reads,
 * or, for mini programs, as a query on a content provider that the test stubs.
 */
package com.evdedex.cxpm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.Random;

import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;

@RunWith(RobolectricTestRunner.class)
public class WechatPluginTest {
    /** The certificate that the WeChat SDK checks WeChat's package against. */
    private static final String WECHAT_SIGNATURE = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499";

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void setUp() {
        // The companion holds one API instance for the whole process, as
        // getOrCreateApiStoresOneRegisteredInstance shows, so each test must start without one.
        WechatPlugin.Companion.storeApi(null);
        // Without INTERNET the SDK reaches no host outside this machine.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions = new String[0];
        activity = MainActivityTest.launch().get();
    }

    private String call(String method, Map<String, ?> arguments) throws InterruptedException {
        return DartCall.send(activity, "cxpm/wechat", method, arguments).await().toString();
    }

    /**
     * Without this package, isWXAppInstalled answers false and registerApp fails, as
     * registerAppWithoutWeChatAnswersFalse shows.
     */
    private void installWeChat() {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.signatures = new Signature[]{new Signature(WECHAT_SIGNATURE)};
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = "com.tencent.mm";
        wechat.applicationInfo.metaData = new Bundle();
        wechat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry");
        shadowOf(app.getPackageManager()).installPackage(wechat);
    }

    /**
     * Robolectric hands out recorded intents oldest first and removes each one, so every call
     * reads the next request the SDK sent. With none started it returns null, and getExtras then
     * throws.
     */
    private Bundle sentExtras() {
        return shadowOf(app).getNextStartedActivity().getExtras();
    }

    @Test
    public void registerAppWithoutWeChatAnswersFalse() throws Exception {
        // Without the package, both the installed check and registration answer false, even for an
        // empty appId.
        assertEquals("success false", call("isWXAppInstalled", null));
        assertEquals("success false", call("registerApp", Map.of("appId", "")));
        assertEquals("success false", call("isWXAppInstalled", null));
        // currentApi() is read first, so this shows that the failed registerApp still stored an
        // instance, and that getOrCreateApi hands it back rather than creating one for "wx9".
        assertSame(WechatPlugin.Companion.currentApi(), WechatPlugin.Companion.getOrCreateApi(activity, "wx9"));
    }

    @Test
    public void getOrCreateApiStoresOneRegisteredInstance() {
        installWeChat();
        IWXAPI api = WechatPlugin.Companion.getOrCreateApi(activity, "wx9");
        assertTrue(api.isWXAppInstalled());
        assertSame(api, WechatPlugin.Companion.currentApi());
        // Another appId still gets the stored instance, so the first appId stays in use while one
        // is stored.
        assertSame(api, WechatPlugin.Companion.getOrCreateApi(activity, "wx8"));
    }

    @Test
    public void shareWebpageSendsAScaledThumbnail() throws Exception {
        installWeChat();
        assertEquals("error not_registered 微信未注册", call("shareWebpage", Map.of()));
        assertEquals("success true", call("registerApp", Map.of("appId", "wx123")));
        assertEquals("success true", call("isWXAppInstalled", null));

        // Noise keeps the JPEG large, so that its quality has to come down to fit 32 KB.
        Bitmap photo = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        Random random = new Random(1);
        // Seed 1 makes the image the same on every run, and OR-ing 0xff000000 sets the alpha byte
        // to 255, so all 1,080,000 pixels are opaque noise.
        for (int y = 0; y < 900; y++) for (int x = 0; x < 1200; x++) photo.setPixel(x, y, random.nextInt() | 0xff000000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality value, so the served file keeps all the noise
        // and only the plugin's own re-encoding can bring it under the limit.
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        try (LocalServer server = new LocalServer(png.toByteArray())) {
            // authToken reaches the server as the Authorization header of the thumbnail download,
            // and scene 1 is passed through to the request's scene extra.
            assertEquals("success true", call("shareWebpage", Map.of("webpageUrl", "https://example.org/a", "title", "T",
                "description", "D", "thumbImageUrl", server.url("/file"), "authToken", "Bearer t", "scene", 1)));
            assertEquals("Bearer t", server.authorization);
            Bundle sent = sentExtras();
            assertEquals("https://example.org/a", sent.getString("_wxwebpageobject_webpageUrl"));
            assertEquals("T", sent.getString("_wxobject_title"));
            assertEquals("D", sent.getString("_wxobject_description"));
            assertEquals(1, sent.getInt("_wxapi_sendmessagetowx_req_scene"));
            byte[] thumb = sent.getByteArray("_wxobject_thumbdata");
            // At most 32768 bytes and 150 by 150 pixels: the 1200×900 source is reduced 8 times
            // across and 6 times down, so the thumbnail comes out square although the source is
            // 4:3.
            assertTrue(thumb.length <= 32768);
            Bitmap decoded = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
            assertEquals(150, decoded.getWidth());
            assertEquals(150, decoded.getHeight());

            // When given only a thumbnail URL at another path, /none, the call answers with the
            // download failure, not with anything about the missing fields.
            assertEquals("error thumb_download_failed 分享图片下载失败",
                call("shareWebpage", Map.of("thumbImageUrl", server.url("/none"))));
        }
    }

    @Test
    public void launchMiniProgramAndPaySendTheirRequests() throws Exception {
        assertEquals("error not_registered 微信未注册", call("launchMiniProgram", Map.of()));
        assertEquals("error not_registered 微信未注册", call("pay", Map.of()));
        installWeChat();
        call("registerApp", Map.of("appId", "wx123"));

        // The SDK hands a mini program launch to WeChat's content provider.
        String[][] query = new String[1][];
        // Robolectric returns this cursor for queries on this URI and passes each query's
        // arguments to setQuery.
        shadowOf(app.getContentResolver()).setCursor(Uri.parse("content://com.tencent.mm.sdk.comm.provider/launchWXMiniprogram"),
            new BaseCursor() {
                @Override
                public void setQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                    query[0] = selectionArgs;
                }

                // Robolectric's BaseCursor throws UnsupportedOperationException from methods that
                // are not overridden, so this no-op close lets the cursor be closed after the
                // query.
                @Override
                public void close() {}
            });
        assertEquals("success true", call("launchMiniProgram", Map.of("userName", "gh_1", "path", "pages/a", "miniprogramType", 1)));
        // The first four selection arguments are the registered appId, userName, path and
        // miniprogramType as text; any later ones are not compared.
        assertEquals(List.of("wx123", "gh_1", "pages/a", "1"), List.of(query[0]).subList(0, 4));

        assertEquals("success true", call("pay", Map.of("partnerId", "p", "prepayId", "pp", "nonceStr", "n", "timeStamp", "1", "sign", "s")));
        Bundle sent = sentExtras();
        // appid comes from the registered "wx123", since the pay arguments carry none, and the
        // package value is "Sign=WXPay" although no argument supplied it.
        assertEquals("wx123", sent.getString("_wxapi_payreq_appid"));
        assertEquals("pp", sent.getString("_wxapi_payreq_prepayid"));
        assertEquals("Sign=WXPay", sent.getString("_wxapi_payreq_packagevalue"));
        assertEquals("s", sent.getString("_wxapi_payreq_sign"));
    }
}
