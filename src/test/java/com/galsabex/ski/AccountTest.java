/*
 * Robolectric tests that drive the login, registration and password reset screens through their
 * real views, using helpers and a server object from SkiTestBase. Each test makes a fresh phone
 * number, acts on a screen, then waits for the toast, the finishing activity or the next started
 * screen, since server answers arrive later. Registration also feeds picture results back to the
 * head screen, so MediaProvider and jpeg supply what the camera and album paths read. The last
 * test calls ImageTools directly.
 */
package com.galsabex.ski;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.galsabex.ski.api.AccountApi;
import com.galsabex.ski.bean.Account;
import com.galsabex.ski.constant.ImagePath;
import com.galsabex.ski.dialog.ProtocolDialog;
import com.galsabex.ski.ui.AlterPasswordActivity;
import com.galsabex.ski.ui.ForgetPasswordActivity;
import com.galsabex.ski.ui.LoginActivity;
import com.galsabex.ski.ui.MainActivity;
import com.galsabex.ski.ui.RegisterActivity;
import com.galsabex.ski.ui.SetHeadNicknameActivity;
import com.galsabex.ski.util.ImageTools;
import com.galsabex.ski.util.PreferencesHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in, register with a head image and a nickname, reset a forgotten password. */
public class AccountTest extends SkiTestBase {

    /**
     * Waits 3000 ms of looper time after launch before expecting LoginActivity to be the screen
     * opened.
     */
    private static Activity loginScreen() throws Exception {
        launch();
        idleFor(3000);
        return open(LoginActivity.class);
    }

    /**
     * Does not wait; callers wait for a toast or for the activity to finish.
     */
    private static void logIn(Activity login, String phone, String password) {
        type(login, R.id.editText_account, phone);
        type(login, R.id.editText_password, password);
        tap(login, R.id.button_login);
    }


    @Test
    public void logInChecksThePhoneAndSavesTheLogin() throws Exception {
        // The list is taken before any request; the final assertion checks that "password" never
        // appears in it and prints it when it does.
        List<String> inUrl = urlParameters();
        String phone = newPhone();
        register(phone, "pw123456", "雪友");
        Activity login = loginScreen();
        // An empty, a rejected 11-digit and a 10-digit phone must each give the phone error toast
        // at once, with no dialog opened.
        for (String bad : new String[]{"", "12345678901", "1381234567"}) {
            // Cleared so toast() reports this attempt and not the one before.
            ShadowToast.reset();
            logIn(login, bad, "pw123456");
            assertEquals(string(R.string.toast_error_phone), toast());
            assertNull(ShadowDialog.getLatestDialog());
        }
        logIn(login, phone, "wrong");
        waitFor(() -> "用户名或密码错误".equals(toast()));
        // A refused login starts no other activity.
        assertNull(nextStarted());
        logIn(login, phone, "pw123456");
        waitFor(() -> login.isFinishing());
        assertEquals(MainActivity.class.getName(), nextScreen());
        PreferencesHelper saved = PreferencesHelper.get(app());
        assertEquals(phone, saved.getString("key_phone"));
        assertEquals("pw123456", saved.getString("key_password"));
        // The account is stored as JSON and read back with gson.
        assertEquals("雪友", gson.fromJson(saved.getString("key_account"), Account.class).getNickname());
        assertFalse(inUrl.toString(), inUrl.contains("password"));
    }

    /**
     * Stands in for Android's media provider, which Robolectric lacks: starting the camera intent
     * scans its file Uri (MediaStore.scanFile) for an app that targets an SDK below 30.
     */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Ignores method and extras and hands back the Uri of the file named by arg under
            // EXTRA_STREAM.
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The remaining operations do nothing and return null or zero.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Writes a real JPEG of the size given, as the camera or the album has it. */
    private static File jpeg(File file, int width, int height) throws Exception {
        // Parents are created so TAKE_PICTURE_PATH can be written even when its folder is missing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank bitmap; only the width and height matter to the assertions.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Taps the head row, then the popup's entry, and returns the intent started for its result. */
    private static ShadowActivity.IntentForResult choosePhoto(Activity head, int entry) {
        tap(head, R.id.relativeLayout_head);
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(entry).performClick();
        // The popup closes itself after any entry is tapped.
        assertFalse(popup.isShowing());
        // The intent the popup started on head, so the test can answer it with receiveResult.
        return shadowOf(head).getNextStartedActivityForResult();
    }

    @Test
    public void registerWithCodeTermsHeadAndNickname() throws Exception {
        // Mounted external storage and the provider under MediaStore.AUTHORITY are set up before
        // the camera intent is started.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        String phone = newPhone();
        Activity login = loginScreen();
        tap(login, R.id.textView_register_now);
        Activity register = open(RegisterActivity.class);
        type(register, R.id.editText_phone, phone);
        tap(register, R.id.button_get_verification_code);
        Button codeButton = register.findViewById(R.id.button_get_verification_code);
        // The button shows the seconds left followed by "s"; at least 59 means the countdown
        // started when tapped.
        int left = Integer.parseInt(codeButton.getText().toString().replace("s", ""));
        assertTrue(left >= 59);
        waitFor(() -> string(R.string.get_code_success).equals(toast()));
        idleFor(1000);
        // One second of looper time later the count is exactly one lower.
        assertEquals((left - 1) + "s", codeButton.getText().toString());

        tap(register, R.id.textView_protocol);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProtocolDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.imageView_close).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        type(register, R.id.editText_verification, server.lastCode(phone));
        type(register, R.id.editText_password, "pw123456");
        tap(register, R.id.button_register);
        // Without the terms agreed the toast comes at once, with no wait.
        assertEquals(string(R.string.toast_agree_privacy_policy), toast());
        tap(register, R.id.textView_read_agree);
        // Prefixing x makes the code wrong while keeping the same digits.
        type(register, R.id.editText_verification, "x" + server.lastCode(phone));
        tap(register, R.id.button_register);
        waitFor(() -> "验证码错误".equals(toast()));
        type(register, R.id.editText_verification, server.lastCode(phone));
        tap(register, R.id.button_register);
        // The right code, with the terms agreed, moves on to the head and nickname screen.
        Activity head = open(SetHeadNicknameActivity.class);

        // 从相册选择: a file Uri of a real image
        ShadowActivity.IntentForResult album = choosePhoto(head, R.id.textView_album);
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());
        File picked = jpeg(new File(app().getCacheDir(), "album.jpg"), 80, 160);
        // An 80 x 160 picture, twice as tall as wide, comes back as a file Uri in the result data.
        shadowOf(head).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Bitmap shown = ((BitmapDrawable) ((ImageView) head.findViewById(R.id.imageView_head)).getDrawable()).getBitmap();
        // Only the ratio is checked, so the shown head may be scaled.
        assertEquals(2 * shown.getWidth(), shown.getHeight());

        // 拍照: the camera writes the picture where EXTRA_OUTPUT says
        ShadowActivity.IntentForResult camera = choosePhoto(head, R.id.textView_take_photo);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera entry asks for the picture at TAKE_PICTURE_PATH.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(ImagePath.TAKE_PICTURE_PATH, output.getPath());
        // A 160 x 80 picture, twice as wide as tall, is written where the camera would put it,
        // before its result arrives.
        jpeg(new File(ImagePath.TAKE_PICTURE_PATH), 160, 80);
        // The result carries no intent, so the screen has to take the picture from the output
        // path.
        shadowOf(head).receiveResult(camera.intent, Activity.RESULT_OK, null);

        type(head, R.id.textView_nick_name, "新雪");
        tap(head, R.id.button_register);
        waitFor(() -> head.isFinishing());
        assertEquals(MainActivity.class.getName(), nextScreen());
        Account saved = gson.fromJson(PreferencesHelper.get(app()).getString("key_account"), Account.class);
        assertEquals(phone, saved.getUsername());

        // Logs in again through AccountApi, outside the screens, to read the account as the server
        // stores it.
        Account stored = gson.fromJson(call(c -> new AccountApi().login(phone, "pw123456", c)).getData(), Account.class);
        assertEquals(saved.getId(), stored.getId());
        assertEquals("新雪", stored.getNickname());
        // The head image URL served back is downloaded and decoded.
        try (InputStream in = new URL(stored.getHeadImgUrl()).openStream()) {
            Bitmap served = BitmapFactory.decodeStream(in);
            // the camera's picture (wide), not the album's (tall)
            assertEquals(2 * served.getHeight(), served.getWidth());
        }
    }

    @Test
    public void forgottenPasswordIsResetWithACode() throws Exception {
        List<String> inUrl = urlParameters();
        String phone = newPhone();
        register(phone, "old12345", "忘记");
        Activity login = loginScreen();
        tap(login, R.id.textView_forget_password);
        Activity forget = open(ForgetPasswordActivity.class);
        // A fresh phone, never registered, must be refused with the unregistered toast.
        type(forget, R.id.editText_phone, newPhone());
        tap(forget, R.id.button_get_verification_code);
        waitFor(() -> "该手机号未注册".equals(toast()));
        type(forget, R.id.editText_phone, phone);
        tap(forget, R.id.button_get_verification_code);
        waitFor(() -> string(R.string.get_code_success).equals(toast()));
        type(forget, R.id.editText_verification_code, server.lastCode(phone));
        tap(forget, R.id.button_forget_password_sure);
        Activity alter = open(AlterPasswordActivity.class);

        type(alter, R.id.editText_password, "new12345");
        tap(alter, R.id.button_sure);
        // With the confirmation still empty the password error toast shows at once.
        assertEquals(string(R.string.toast_error_password), toast());
        type(alter, R.id.editText_confirm_password, "new54321");
        tap(alter, R.id.button_sure);
        assertEquals(string(R.string.toast_password_not_same), toast());
        type(alter, R.id.editText_confirm_password, "new12345");
        tap(alter, R.id.button_sure);
        // A matching pair leads back to the login screen.
        login = open(LoginActivity.class);
        // The old password no longer works.
        logIn(login, phone, "old12345");
        waitFor(() -> "用户名或密码错误".equals(toast()));
        logIn(login, phone, "new12345");
        // An effectively final copy, since login was reassigned and the lambda cannot capture it.
        Activity last = login;
        waitFor(() -> last.isFinishing());
        assertEquals(MainActivity.class.getName(), nextScreen());
        // Neither password parameter name may appear in the collected URL list.
        assertFalse(inUrl.toString(), inUrl.contains("newPassword") || inUrl.contains("password"));
    }

    @Test
    public void zoomBitmapKeepsAnUnscaledPhotoAndSkipsANonImage() throws Exception {
        File photo = jpeg(new File(app().getCacheDir(), "photo.jpg"), 80, 60);
        // Factor 1 keeps the 80 px width and returns a bitmap that is not recycled.
        Bitmap same = ImageTools.zoomBitmap(photo.getPath(), 1);
        assertFalse(same.isRecycled());
        assertEquals(80, same.getWidth());
        // Factor 2 halves the width: 80 gives 40.
        assertEquals(40, ImageTools.zoomBitmap(photo.getPath(), 2).getWidth());

        // Stops Robolectric from decoding arbitrary bytes as an image, so the text file fails to
        // decode and zoomBitmap returns null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File text = new File(app().getCacheDir(), "note.jpg");
        Files.write(text.toPath(), "no image".getBytes());
        assertNull(ImageTools.zoomBitmap(text.getPath(), 2));
    }
}
