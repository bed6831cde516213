/*
 * Fills the sign-up form reached from the account-choice screen and checks the new account, the
 * refusal of a taken e-mail and the order of the form's checks. pickPhoto answers the gallery
 * intent with a 120×120 PNG written to the cache directory, then hands the crop activity's result
 * back to the sign-up screen. fill sets the four text fields, picks female and confirms the
 * birthday dialog. The success test compares the server's sign-in answer and the served thumbnail
 * with the local account and the cropped file.
 */
package com.velvonia.app.mgf.me;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velvonia.app.mgf.AppRun;
import com.velvonia.app.mgf.ImageCropActivity;
import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.data.Account;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/** Sign-up with e-mail from the sign-in choice, as a new user fills the form. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignUpTest {

    @Before
    public void setUp() {
        AppRun.host();
    }

    private static SignUpActivity openSignUp() {
        ChooseAccountActivity choose = AppRun.runUntil(AppRun.launch().get(), ChooseAccountActivity.class);
        choose.findViewById(R.id.me_btn_sign_up).performClick();
        return AppRun.runUntil(choose, SignUpActivity.class);
    }

    /** Taps the photo, picks from the gallery (the test answers as the gallery would) and crops. */
    private static void pickPhoto(SignUpActivity signUp) throws Exception {
        // The first entry of the photo source list is the one answered as the gallery.
        signUp.findViewById(R.id.profile_img).performClick();
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.content_list);
        choices.performItemClick(null, 0, 0);
        // The intent the screen started for a result, answered below with the written file.
        Intent gallery = shadowOf(signUp).getNextStartedActivityForResult().intent;
        File photo = new File(signUp.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A file URI to the written PNG serves as the picked image.
        shadowOf(signUp).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ImageCropActivity crop = AppRun.runUntil(signUp, ImageCropActivity.class);
        crop.findViewById(R.id.btn_ok).performClick();
        AppRun.idleUntil(crop::isFinishing);
        // The crop's result code and intent are handed to the sign-up screen, since the test
        // passes the finished activity's result along itself.
        shadowOf(signUp).receiveResult(crop.getIntent(), shadowOf(crop).getResultCode(),
                shadowOf(crop).getResultIntent());
    }

    private static void fill(SignUpActivity signUp, String name, String email, String password, String repeat) {
        ((EditText) signUp.findViewById(R.id.name)).setText(name);
        ((EditText) signUp.findViewById(R.id.email)).setText(email);
        ((EditText) signUp.findViewById(R.id.password)).setText(password);
        ((EditText) signUp.findViewById(R.id.password_repeat)).setText(repeat);
        // Every call also sets gender and birthday, so the refusal cases differ only in the text
        // they give.
        signUp.findViewById(R.id.female).performClick();
        signUp.findViewById(R.id.birthday).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
    }

    private static String shownRefusal(SignUpActivity signUp) {
        return ((TextView) signUp.findViewById(R.id.invalid_message)).getText().toString();
    }

    @Test
    public void signUpCreatesAccountAndOpensMainScreen() throws Exception {
        SignUpActivity signUp = openSignUp();
        pickPhoto(signUp);
        fill(signUp, "Mina", "mina@example.com", "password1", "password1");
        // The image path is read before sign-up, to be compared with the served thumbnail
        // afterwards.
        String photo = ((OneSignUpFragment) signUp.getSupportFragmentManager().findFragmentById(R.id.content_container)).getImagePath();
        signUp.findViewById(R.id.btn_signup).performClick();
        MainActivity main = AppRun.runUntil(signUp, MainActivity.class);
        Account account = Account.getSavedAccount(main);
        assertEquals("Mina", account.name);
        assertEquals("F", account.gender);
        // The stand-in holds the account: it signs in with the e-mail and password typed.
        String signedIn = AppRun.post("https://lb.talkservice.example:9002/user/login/anytalk",
                "{\"email\":\"mina@example.com\",\"password\":\"password1\"}");
        // The server signs in with the typed e-mail and password and returns the same userId that
        // the app saved.
        assertTrue(signedIn, signedIn.contains("\"userId\":" + account.userId));
        // The photo chosen and cropped is the account's profile photo.
        try (InputStream served = new URL("https://cdn.example/userProfile/" + account.userId + "/photo_thumb").openStream()) {
            // The thumbnail served must be byte for byte the cropped file.
            assertArrayEquals(Files.readAllBytes(new File(photo).toPath()), served.readAllBytes());
        }
    }

    @Test
    public void signUpWithTakenEmailShowsEmailExists() throws Exception {
        AppRun.register("taken@example.com", "password1", "First");
        SignUpActivity signUp = openSignUp();
        pickPhoto(signUp);
        fill(signUp, "Second", "taken@example.com", "password2", "password2");
        signUp.findViewById(R.id.btn_signup).performClick();
        String exists = signUp.getString(R.string.already_exist_email);
        // Waits for the server's refusal to show in the form's message view; the screen stays
        // open.
        AppRun.runUntil(signUp, () -> exists.equals(shownRefusal(signUp)));
        assertFalse(signUp.isFinishing());
    }

    @Test
    public void formIsRefusedInOrderBeforeAsking() {
        SignUpActivity signUp = openSignUp();
        // Each attempt fixes the previous fault and keeps the next one: a malformed e-mail, then a
        // 7-character password, then mismatched passwords, then a blank name, and finally the
        // missing photo, which no earlier attempt reaches.
        fill(signUp, "Mina", "not-an-email", "password1", "password1");
        signUp.findViewById(R.id.btn_signup).performClick();
        assertEquals(signUp.getString(R.string.invalid_email_type), shownRefusal(signUp));
        fill(signUp, "Mina", "mina2@example.com", "1234567", "1234567");
        signUp.findViewById(R.id.btn_signup).performClick();
        // A 7-character password is refused as too short.
        assertEquals(signUp.getString(R.string.too_short_password), shownRefusal(signUp));
        fill(signUp, "Mina", "mina2@example.com", "password1", "password2");
        signUp.findViewById(R.id.btn_signup).performClick();
        assertEquals(signUp.getString(R.string.password_repeat_not_same), shownRefusal(signUp));
        fill(signUp, "   ", "mina2@example.com", "password1", "password1");
        signUp.findViewById(R.id.btn_signup).performClick();
        // A name of spaces is refused as empty.
        assertEquals(signUp.getString(R.string.empty_name), shownRefusal(signUp));
        fill(signUp, "Mina", "mina2@example.com", "password1", "password1");
        signUp.findViewById(R.id.btn_signup).performClick();
        // This test never calls pickPhoto, so with every field valid the missing photo is the
        // refusal left.
        assertEquals(signUp.getString(R.string.empty_profile_image), shownRefusal(signUp));
        assertFalse(signUp.isFinishing());
    }
}
