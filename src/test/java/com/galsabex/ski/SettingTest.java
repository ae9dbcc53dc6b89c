/*
 * Drives the settings screen and the screens it opens, against the server that SkiTestBase starts,
 * and checks views, toasts, stored preferences and the server's own answers. The first test walks
 * one signed-in account through nickname, head image, the two privacy boxes, password, watch scan
 * and logout in a fixed order. Each step relies on state the earlier ones left: the open
 * activities, the stored account and the uploaded run. The other two tests check that binding
 * needs the number the code was sent to, and call the password and upload Api methods directly.
 */
package com.galsabex.ski;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.galsabex.ski.api.AccountApi;
import com.galsabex.ski.api.SkiDataApi;
import com.galsabex.ski.bean.Account;
import com.galsabex.ski.bean.SkiData;
import com.galsabex.ski.net.NetMessage;
import com.galsabex.ski.ui.BindPhoneActivity;
import com.galsabex.ski.ui.LoginActivity;
import com.galsabex.ski.ui.NicknameActivity;
import com.galsabex.ski.ui.ReplacePasswordActivity;
import com.galsabex.ski.ui.ScanActivity;
import com.galsabex.ski.ui.SettingActivity;
import com.galsabex.ski.util.PreferencesHelper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings and its screens, and the Api calls no screen makes. */
public class SettingTest extends SkiTestBase {


    /**
     * True only for VISIBLE, so INVISIBLE and GONE both count as hidden.
     */
    private static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Is the run on the first page of everyone's runs, longest first? */
    private boolean isPublic(SkiData run) {
        // Decodes the data of the first page of all users' runs, fetched with the arguments 1 and
        // 2, and matches the run by id only. So a run that ranks below that page reads as not
        // public.
        SkiData[] runs = gson.fromJson(call(c -> new SkiDataApi().getAllUserSkiDataList(1, 2, c)).getData(), SkiData[].class);
        return Arrays.stream(runs).anyMatch(r -> r.getId().equals(run.getId()));
    }

    /**
     * Builds a new SettingActivity each time it is called, so callers must reassign their variable
     * rather than reuse a finished screen.
     */
    private Activity openSettings(Activity main) throws Exception {
        tap(main, R.id.button_mine);
        tap(main, R.id.imageView_setting);
        return open(SettingActivity.class);
    }

    @Test
    public void settingsEditProfileSwitchesPasswordWatchAndLogOut() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String phone = newPhone();
        Account account = register(phone, "pw123456", "旧名");
        // The distance of 9e8 plus the account id is huge and unique per account, so that under
        // the longest-first order this run should lead the public page isPublic reads.
        SkiData run = uploadRun(account, 1000, 9e8 + account.getId(), 10, 60000);
        Activity main = signIn(phone, "pw123456");
        Activity setting = openSettings(main);
        // A fresh account shows the high safety label; after the password becomes 654321 the same
        // view shows the low one.
        assertEquals(string(R.string.safety_high), text(setting, R.id.textView_account_password));

        tap(setting, R.id.relativeLayout_nickname);
        Activity nickname = open(NicknameActivity.class);
        // A single space must be refused with the input-nickname toast, not saved.
        type(nickname, R.id.textView_nick_name, " ");
        tap(nickname, R.id.button_sure_alter);
        assertEquals(string(R.string.input_nickname), toast());
        type(nickname, R.id.textView_nick_name, "新名");
        tap(nickname, R.id.button_sure_alter);
        waitFor(nickname::isFinishing);
        // Pausing and resuming the settings screen is what makes it show the saved nickname.
        resume(setting);
        assertEquals("新名", text(setting, R.id.textView_nickname));

        ImageView head = (ImageView) setting.findViewById(R.id.imageView_head);
        // Kept to compare by identity once the new head image is loaded.
        Object before = head.getDrawable();
        tap(setting, R.id.relativeLayout_head);
        // The head row opens a popup window, and the album entry is clicked inside its content
        // view.
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.textView_album).performClick();
        ShadowActivity.IntentForResult album = shadowOf(setting).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());
        File photo = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // An 80x80 blank bitmap saved as JPEG at quality 90 serves as the photo the album
            // returns through a file Uri.
            Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(setting).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        waitFor(() -> string(R.string.update_head_success).equals(toast()));
        assertNotEquals(before, head.getDrawable());
        // The head URL is read from the account JSON stored under key_account. Its first two
        // bytes, 0xFF 0xD8, are the JPEG start marker, so the server holds the uploaded JPEG and
        // not the three-byte file register sent.
        String url = gson.fromJson(PreferencesHelper.get(app()).getString("key_account"), Account.class).getHeadImgUrl();
        try (InputStream in = new URL(url).openStream()) {
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
        resume(main);
        assertEquals("新名", text(main, R.id.textView_account));

        // Checking and then unchecking the upload box hides Save again, while changing the
        // directory box shows it.
        tap(setting, R.id.checkbox_upload_skidata);
        assertTrue(visible(setting, R.id.textView_save));
        tap(setting, R.id.checkbox_upload_skidata);
        assertFalse(visible(setting, R.id.textView_save));
        tap(setting, R.id.checkbox_read_directory);
        assertTrue(visible(setting, R.id.textView_save));
        // Now both boxes differ from their opening state when Save is pressed.
        tap(setting, R.id.checkbox_upload_skidata);
        assertTrue(isPublic(run));
        tap(setting, R.id.textView_save);
        waitFor(setting::isFinishing);
        assertFalse(isPublic(run));
        // The preference is keyed by the phone number and read with a default of true, so a
        // missing key would fail here.
        assertFalse(PreferencesHelper.get(app()).getBoolean(phone, true));

        setting = openSettings(main);
        assertFalse(((CheckBox) setting.findViewById(R.id.checkbox_upload_skidata)).isChecked());
        assertFalse(((CheckBox) setting.findViewById(R.id.checkbox_read_directory)).isChecked());
        tap(setting, R.id.relativeLayout_account_password);
        Activity replace = open(ReplacePasswordActivity.class);
        tap(replace, R.id.textView_phone);
        // Both the code reaching the server and the success toast must be seen before the code is
        // typed.
        waitFor(() -> server.lastCode(phone) != null && string(R.string.get_code_success).equals(toast()));
        type(replace, R.id.editText_captcha, server.lastCode(phone));
        type(replace, R.id.editText_password, "654321");
        tap(replace, R.id.button_replace);
        waitFor(replace::isFinishing);
        // A login with the new password must succeed before the screen's label is checked.
        assertEquals(0, call(c -> new AccountApi().login(phone, "654321", c)).getCode());
        resume(setting);
        assertEquals(string(R.string.safety_low), text(setting, R.id.textView_account_password));

        tap(setting, R.id.imageView_delete_device);
        assertFalse(visible(setting, R.id.textView_watch));
        tap(setting, R.id.textView_add_watch);
        ShadowActivity.IntentForResult scanRequest = shadowOf(setting).getNextStartedActivityForResult();
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, scanRequest.intent).setup().get();
        SurfaceView preview = (SurfaceView) scan.findViewById(R.id.surfaceView_preview);
        // Each callback registered on the fake surface holder gets surfaceCreated by hand, as
        // Android would call it when the preview surface appears.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        Camera cam = ReflectionHelpers.getField(scan, "camera");
        Camera.Size size = cam.getParameters().getPreviewSize();
        // The QR code is square, with a side equal to the preview height, so it fits the frame's
        // rows.
        BitMatrix code = new QRCodeWriter().encode("watch-42", BarcodeFormat.QR_CODE, size.height, size.height);
        // A YUV 4:2:0 frame: a full luma plane plus half as many chroma bytes. For 640x480 that is
        // 307200 + 153600 = 460800 bytes, and the fill of 128 leaves the chroma neutral.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Luma is 0 for a set module and 255 elsewhere, including every column past the
                // code's width.
                frame[y * size.width + x] = (byte) (x < code.getWidth() && code.get(x, y) ? 0 : 255);
            }
        }
        shadowOf(cam).invokePreviewCallback(frame);
        // Lets the decoded result post and finish the scan screen.
        idleFor(0);
        assertTrue(scan.isFinishing());
        assertEquals("watch-42", shadowOf(scan).getResultIntent().getStringExtra("result"));
        shadowOf(setting).receiveResult(scanRequest.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        // The scanned id reaches the settings screen, which only answers with a fixed
        // not-yet-available toast.
        assertEquals("功能暂未开放，敬请期待！", toast());

        tap(setting, R.id.checkbox_read_directory);
        tap(setting, R.id.textView_save);
        // Checked without waiting, so saving only the directory box finishes the screen at once.
        assertTrue(setting.isFinishing());
        assertTrue(PreferencesHelper.get(app()).getBoolean(phone, false));
        // The upload box was left as saved before, so the run stays off the public page.
        assertFalse(isPublic(run));

        setting = openSettings(main);
        tap(setting, R.id.button_logout);
        open(LoginActivity.class);
        assertTrue(setting.isFinishing());
        // After logout all three stored keys read back as empty strings.
        for (String key : new String[] {"key_account", "key_phone", "key_password"}) {
            assertEquals("", PreferencesHelper.get(app()).getString(key));
        }
    }

    @Test
    public void bindPhoneNeedsTheNumberTheCodeWentTo() throws Exception {
        String phone = newPhone();
        register(phone, "pw123456", "绑定");
        Activity setting = openSettings(signIn(phone, "pw123456"));
        tap(setting, R.id.relativeLayout_bind_phone);
        Activity bind = open(BindPhoneActivity.class);
        String newPhone = newPhone();
        type(bind, R.id.editText_phone, newPhone);
        tap(bind, R.id.textView_send_captcha);
        waitFor(() -> server.lastCode(newPhone) != null && string(R.string.get_code_success).equals(toast()));
        type(bind, R.id.editText_captcha, server.lastCode(newPhone));
        // Swapping in another fresh number after the code arrived must be refused with the phone
        // error toast.
        type(bind, R.id.editText_phone, newPhone());
        tap(bind, R.id.button_bind);
        assertEquals(string(R.string.toast_error_phone), toast());
        type(bind, R.id.editText_phone, newPhone);
        tap(bind, R.id.button_bind);
        // With the number restored, binding succeeds and the app moves to the login screen, and
        // the old password now works with the new number.
        open(LoginActivity.class);
        assertEquals(0, call(c -> new AccountApi().login(newPhone, "pw123456", c)).getCode());
    }

    @Test
    public void modifyPasswordAndUploadSkiDataReachTheServer() throws Exception {
        String phone = newPhone();
        Account account = register(phone, "pw123456", "接口");
        // Installed before the requests below, so it records the URL parameter names of each of
        // them.
        List<String> inUrl = urlParameters();
        NetMessage refused = call(c -> new AccountApi().modifyPassword(phone, "wrong", "abc12345", c));
        // A wrong old password is refused with code 1.
        assertEquals(1, refused.getCode());
        assertEquals(0, call(c -> new AccountApi().modifyPassword(phone, "pw123456", "abc12345", c)).getCode());
        assertEquals(0, call(c -> new AccountApi().login(phone, "abc12345", c)).getCode());
        assertFalse(inUrl.toString(), inUrl.contains("oldPassword") || inUrl.contains("newPassword"));

        SkiData run = new SkiData();
        run.setAccount(account);
        run.setStartSkiTime(123456789L);
        run.setMovedDistance(321);
        assertEquals(0, call(c -> new SkiDataApi().uploadSkiData(gson.toJson(run), c)).getCode());
        // The account is fresh, so its history holds only this run's start time.
        assertEquals("[123456789]", call(c -> new SkiDataApi().getHistorySkiTime(account.getId(), c)).getData());
    }
}
