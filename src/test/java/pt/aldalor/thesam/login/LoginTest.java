/*
 * Robolectric tests drive the app's account screens from MainActivity. They open the wall menu and
 * reach the Login fragment, fill its e-mail dialogs, and then check the profile views, the
 * SharedPreferences keys and the rows read back through rows(...). Google sign-in is simulated by
 * answering the started hub activity with a crafted result intent. Facebook's SDK is run until its
 * web dialog and then cancelled. The private helpers chain: openLogin taps the menu and calls
 * openProfile, and signIn sends the login dialog, then waits until the profile's logout button
 * exists and REGISTADO is set. Most steps are asynchronous, so each check that follows one sits
 * behind waitFor.
 */
package pt.aldalor.thesam.login;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Date;

import pt.aldalor.thesam.App;
import pt.aldalor.thesam.MainActivity;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.TestSupport;
import pt.aldalor.thesam.map.ListPeople;
import pt.aldalor.thesam.map.TraceService;
import pt.aldalor.thesam.qrreader.QRreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user's account: login, registration, social sign-in, logout, profile, QR codes and people. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends TestSupport {

    /**
     * JUnit builds a new instance for every test, so each test reads this field from the App
     * instance as it is when that test starts.
     */
    private final SharedPreferences preferences = App.getInstance().getPreferences();

    /** Granted at install on a device (normal permission); Facebook's SDK checks it. */
    @Before
    public void grantInternet() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
    }

    @Test
    public void emailLoginShowsTheProfile() throws Exception {
        // The profile only counts as shown once signIn has seen both its logout button and the
        // REGISTADO flag.
        MainActivity main = signIn(openMain(), "ana.silva@exemplo.pt", "segredo1");
        assertEquals("Ana Silva", text(top(main).getView(), R.id.username));
        assertEquals("912345678", text(top(main).getView(), R.id.phoneNumber));
        // The -1 default makes a missing MYUSERID fail instead of passing by accident.
        assertEquals(1, preferences.getInt("MYUSERID", -1));

        top(main).getView().findViewById(R.id.logout).performClick(); // Google's client is not connected
        assertEquals(main.getString(R.string.logout_efetuado), ShadowToast.getTextOfLatestToast());
        // After logout the Login fragment swaps the profile for the login form. The null check on
        // getView covers the moment the fragment is on top but has no view yet.
        waitFor("the login form", () -> top(main).getView() != null && top(main).getView().findViewById(R.id.form_customLogin) != null);
    }

    @Test
    public void loginRulesRefuseAMalformedEmailAnEmptyOrWrongPasswordAndATakenEmail() throws Exception {
        MainActivity main = openMain();
        View screen = openLogin(main).getView();
        // The address has no top-level part, so the form refuses it locally. The dialog stays open
        // with login_error_email, and the same Dialog is reused below.
        Dialog form = send(screen, R.id.form_customLogin, null, "ana.silva@exemplo", "segredo1");
        assertEquals(main.getString(R.string.login_error_email), text(form.getWindow().getDecorView(), R.id.form_error));
        // A valid address with an empty password fails the next local rule, login_error_pass.
        fill(form, null, "ana.silva@exemplo.pt", "");
        assertEquals(main.getString(R.string.login_error_pass), text(form.getWindow().getDecorView(), R.id.form_error));

        // A well-formed address with a wrong password passes the local checks. Only the server's
        // refusal shows the error dialog, and REGISTADO must stay false.
        fill(form, null, "ana.silva@exemplo.pt", "errada");
        waitFor("the error dialog", () -> errorDialog() != null);
        errorDialog().findViewById(R.id.error_ok).performClick();
        assertFalse(preferences.getBoolean("REGISTADO", false));

        // Registering with an address that already has a users row must be refused.
        send(screen, R.id.form_customRegister, "Outro Bruno", "bruno.costa@exemplo.pt", "nova");
        waitFor("the error dialog", () -> errorDialog() != null);
        // The count still at three proves the refused registration added no row.
        assertEquals(3, rows("users").length());
        assertFalse(preferences.getBoolean("REGISTADO", false));
    }

    @Test
    public void registrationShortensALongNameWithADoubleSpace() throws Exception {
        MainActivity main = openMain();
        // The name has four words and a double space between its first two.
        send(openLogin(main).getView(), R.id.form_customRegister, "Maria  da Conceição Ferreira", "maria@exemplo.online", "segredo9");
        waitFor("the profile", () -> top(main).getView().findViewById(R.id.logout) != null);
        // The first word is kept, and each later word becomes its initial plus ". ", trailing
        // space included: "da" gives "d. ". The double space adds no extra initial.
        assertEquals("Maria d. C. F. ", user("maria@exemplo.online").getString("NAME"));
        assertEquals("Maria d. C. F. ", text(top(main).getView(), R.id.username));
    }

    @Test
    public void googleSignInPostsTheAccountAndShowsTheProfile() throws Exception {
        MainActivity main = openMain();
        openLogin(main).getView().findViewById(R.id.sign_in_button).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
        // Only the class of the started intent is checked; the hub activity itself is never run.
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", signIn.intent.getComponent().getClassName());

        // The photo URL points at the local test server, so the app can fetch it during the social
        // login.
        String photo = "http://127.0.0.1:" + server.port() + "/files/joana.png";
        // The test hands back RESULT_OK with the account built by googleAnswer, as the hub
        // activity would.
        shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_OK, googleAnswer("joana@gmail.com", "Joana Gomes", photo));

        // Posting the account and storing the session run in the background, so the test waits for
        // the REGISTADO flag.
        waitFor("the social login", () -> preferences.getBoolean("REGISTADO", false));
        JSONObject stored = user("joana@gmail.com");
        assertEquals("Joana Gomes", stored.getString("NAME"));
        assertEquals(photo, stored.getString("PICTURE"));
        // The local session must take the ROW_ID the server gave the new row.
        assertEquals(stored.getInt("ROW_ID"), preferences.getInt("MYUSERID", -1));
        waitFor("the profile", () -> "Joana Gomes".equals(text(top(main).getView(), R.id.username)));
    }

    /** Facebook's service is not here: the SDK runs up to its own login page, which the user closes. */
    @Test
    public void facebookLoginRunsTheSdkUntilFacebooksPage() throws Exception {
        MainActivity main = openMain();
        Login login = openLogin(main);
        login.getView().findViewById(R.id.login_button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
        // A request started from a support fragment carries the fragment's index in its upper 16
        // bits, so only the low 16 bits are compared.
        assertEquals(64206, started.requestCode & 0xffff);

        // The login page is cancelled, and the SDK's cancel result is routed back to MainActivity.
        runFacebookAndCancel(main, started.intent);
        assertNull(AccessToken.getCurrentAccessToken());
        assertFalse(preferences.getBoolean("REGISTADO", false));
        // The same Login instance must still be on top; the cancel replaced nothing.
        assertTrue(top(main) == login);
    }

    @Test
    public void logoutClearsTheSessionSignsOutAndStopsTracing() throws Exception {
        // From the wall menu: the profile entry logs a signed-in user out and stops the friends' trace.
        MainActivity main = signIn(openMain(), "ana.silva@exemplo.pt", "segredo1");
        // Back leaves the profile for the wall menu, where the perfil entry can be tapped.
        main.onBackPressed();
        // A live Facebook token is installed so the logout's clearing of it can be checked.
        AccessToken.setCurrentAccessToken(facebookToken());
        main.startService(new Intent(main, TraceService.class));
        // Starting TraceService and setting inService stand for a trace already running.
        preferences.edit().putBoolean("inService", true).apply();
        main.findViewById(R.id.perfil).performClick();
        // The shadow application records each stopService call, so the next stopped service must
        // be TraceService.
        assertEquals(TraceService.class.getName(), shadowOf(main.getApplication()).getNextStoppedService().getComponent().getClassName());
        // The defaults are chosen so that only a leftover value fails. A missing MYUSERID passes,
        // and a boolean that is gone reads as true, so a true value means a stale key.
        assertFalse(preferences.contains("MYUSERID") || preferences.getBoolean("REGISTADO", true) || preferences.getBoolean("inService", true));
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void profileEditChecksThePhoneUploadsThePhotoAndBackDropsChanges() throws Exception {
        MainActivity main = signIn(openMain(), "ana.silva@exemplo.pt", "segredo1");
        View profile = top(main).getView();
        // The first editInfo click enters edit mode. The second tries to save, and the five-digit
        // phone is refused with a toast.
        profile.findViewById(R.id.editInfo).performClick();
        ((EditText) profile.findViewById(R.id.phoneNumberEdit)).setText("12345");
        profile.findViewById(R.id.editInfo).performClick();
        assertEquals("Número de telefone inválido", ShadowToast.getTextOfLatestToast());

        profile.findViewById(R.id.browse_photo).performClick();
        // The photo chooser is an AlertDialog, and item 1 leads to the gallery's ACTION_PICK.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The content Uri has no real media behind it. The 40x40 PNG registered below is what the
        // shadow content resolver returns when the app opens it.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(main.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The upload runs in the background and leaves its URL under USER_PROFILE_IMG_TEMP.
        waitFor("the uploaded photo", () -> preferences.contains("USER_PROFILE_IMG_TEMP"));
        String uploaded = preferences.getString("USER_PROFILE_IMG_TEMP", null);

        ((EditText) profile.findViewById(R.id.phoneNumberEdit)).setText("933000111");
        profile.findViewById(R.id.editInfo).performClick();
        // The server row keeps the phone in X_VARCHAR_3; waiting on it means the save reached the
        // back office.
        waitFor("the saved profile", () -> "933000111".equals(user("ana.silva@exemplo.pt").optString("X_VARCHAR_3")));
        // The stored PICTURE is a suffix of the full uploaded URL, so endsWith is the check.
        assertTrue(uploaded.endsWith(user("ana.silva@exemplo.pt").getString("PICTURE")));
        // After the save, the temporary photo value is promoted to USER_PROFILE_IMG.
        waitFor("the stored photo", () -> uploaded.equals(preferences.getString("USER_PROFILE_IMG", null)));
        // OPTION3 is the local copy of the saved phone.
        assertEquals("933000111", preferences.getString("OPTION3", null));

        // Back while editing returns through Login.goBack: the changes are dropped, the screen stays.
        profile.findViewById(R.id.editInfo).performClick();
        ((EditText) profile.findViewById(R.id.usernameEdit)).setText("Outro Nome");
        main.onBackPressed();
        assertTrue(top(main) instanceof Login);
        // The edit field is reset to the stored name, not left at "Outro Nome".
        assertEquals("Ana Silva", text(profile, R.id.usernameEdit));
        assertEquals(View.GONE, profile.findViewById(R.id.usernameEdit).getVisibility());
        // A default of true makes a missing EDITING_PROFILE key fail as well.
        assertFalse(preferences.getBoolean("EDITING_PROFILE", true));
    }

    @Test
    public void profileQrCodeIsReadByTheQrReaderWhichOffersToAddTheContact() throws Exception {
        MainActivity main = signIn(openMain(), "ana.silva@exemplo.pt", "segredo1");
        // The profile's QR code is read from the bitmap behind the ImageView's drawable.
        Bitmap qr = ((BitmapDrawable) ((ImageView) top(main).getView().findViewById(R.id.qr_code)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // ZXing's pipeline goes from ARGB pixels to luminance, then to a hybrid-binarized bitmap,
        // then to QRCodeReader, which returns the encoded text.
        String vcard = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        // The decoded vCard is the assertion message, so a failure shows what was actually read.
        assertTrue(vcard, vcard.contains("N:Ana Silva") && vcard.contains("TEL:912345678"));

        // The qrcode button first asks for the camera permission.
        top(main).getView().findViewById(R.id.qrcode).performClick();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        int code = shadowOf(main).getLastRequestedPermission().requestCode;
        // The permission is granted in the shadow, then the answer is delivered with the request
        // code recorded by the shadow activity; only after that is the scanner started.
        main.onRequestPermissionsResult(code, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent scan = shadowOf(main).getNextStartedActivity();
        assertEquals(QRreader.class.getName(), scan.getComponent().getClassName());

        // The scanner's part: it hands the activity the code it read.
        QRreader reader = Robolectric.buildActivity(QRreader.class, scan).setup().get();
        // The decoded text is fed to handleResult as the camera scanner would hand it over.
        reader.handleResult(new Result(vcard, null, null, BarcodeFormat.QR_CODE));
        View card = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Ana Silva", text(card, R.id.username));
        assertEquals("ana.silva@exemplo.pt", text(card, R.id.email));
        // qr_button starts the contacts insert activity with the phone, and the reader finishes
        // itself.
        card.findViewById(R.id.qr_button).performClick();
        Intent add = shadowOf(reader).getNextStartedActivityForResult().intent;
        assertEquals(ContactsContract.Intents.Insert.ACTION, add.getAction());
        assertEquals("912345678", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertTrue(reader.isFinishing());

        // A vCard 4.0 card needs only the formatted name and may give the phone as a tel: URI.
        reader = Robolectric.buildActivity(QRreader.class, scan).setup().get();
        // This card has FN but no N field, and its TEL value is a tel: URI.
        reader.handleResult(new Result("BEGIN:VCARD\nVERSION:4.0\nFN:Rui Pinto\nTEL:tel:+351912000111\nEND:VCARD\n", null, null, BarcodeFormat.QR_CODE));
        card = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The "tel:" prefix is dropped, so the card shows the bare number with its country code.
        assertEquals("Rui Pinto +351912000111", text(card, R.id.username) + " " + text(card, R.id.phoneNumber));
    }

    @Test
    public void networkingListsPublicUsersWithDialEmailAndDetail() throws Exception {
        // The test signs in as the second seeded user, so the networking list holds exactly one
        // other public user.
        MainActivity main = signIn(openMain(), "bruno.costa@exemplo.pt", "segredo2");
        top(main).getView().findViewById(R.id.networking).performClick();
        // The test waits until Networking is on top and its adapter has been filled by the
        // background fetch.
        waitFor("the people", () -> top(main) instanceof Networking && ((Networking) top(main)).getListAdapter().getCount() > 0);
        ListView list = ((Networking) top(main)).getListView();
        assertEquals(1, list.getAdapter().getCount());
        // A row is built straight from the adapter, so its buttons can be clicked without a
        // laid-out list.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Ana Maria Silva", text(row, R.id.lblListItem));
        row.findViewById(R.id.listPeopleTelephone).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:912345678", dial.getAction() + " " + dial.getData());
        row.findViewById(R.id.listPeopleEmail).performClick();
        // The started intent is a chooser wrapping the e-mail intent under EXTRA_INTENT, so the
        // address is read from the inner intent.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("ana.silva@exemplo.pt", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // An item click opens UserDetail, which fetches the job title and phone before the checks.
        list.performItemClick(row, 0, 0);
        waitFor("the user detail", () -> top(main) instanceof UserDetail);
        assertEquals("Fotógrafa", text(top(main).getView(), R.id.cargo));
        assertEquals("912345678", text(top(main).getView(), R.id.phoneNumber));
    }

    @Test
    public void networkingSurvivesARotationWhileLoading() throws Exception {
        MainActivity main = signIn(openMain(), "bruno.costa@exemplo.pt", "segredo2");
        top(main).getView().findViewById(R.id.networking).performClick();
        // onTop waits until Networking is the top fragment, so the rotation happens while its load
        // is still running.
        onTop(main, Networking.class);
        // The ActivityController is read from the shadow's private field by reflection, because
        // recreate lives on the controller.
        ActivityController<MainActivity> rotated = ReflectionHelpers.getField(shadowOf(main), "controller");
        rotated.recreate(); // the screen comes back as the menu; the list restored with it gets its answer after it has gone
        rotated.get().performTransaction(new Networking()); // what the profile's button does
        waitFor("the people", () -> top(rotated.get()) instanceof Networking && ((Networking) top(rotated.get())).getListAdapter().getCount() == 1);
        // The loading dialog of the list lost in the rotation must not stay on screen after its
        // late answer.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    @Test
    public void networkingOfflineTakesItsSpinnerAway() throws Exception {
        MainActivity main = signIn(openMain(), "bruno.costa@exemplo.pt", "segredo2");
        // A null active network makes the app see itself as offline.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        top(main).getView().findViewById(R.id.networking).performClick();
        onTop(main, Networking.class);
        // Offline, Networking must dismiss the spinner it opened, not leave it showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void loginWithoutLoggedinTracePathOpensThePeopleList() throws Exception {
        // The TRACE theme decides where a successful login leads.
        LoginWithoutLoggedin screen = startLoginActivity("TRACE");
        send(screen.getWindow().getDecorView(), R.id.form_customLogin, null, "ana.silva@exemplo.pt", "segredo1");
        // The screen finishes itself once the login succeeds and it has started the next screen.
        waitFor("the people list", screen::isFinishing);
        Intent next = shadowOf(screen).getNextStartedActivity();
        // The class and the forwarded INFO_THEME are joined into one string so a single
        // assertEquals shows both.
        assertEquals(ListPeople.class.getName() + " TRACE", next.getComponent().getClassName() + " " + next.getStringExtra("INFO_THEME"));
        assertTrue(preferences.getBoolean("REGISTADO", false));
    }

    @Test
    public void loginWithoutLoggedinRegistersAndSharesOnFacebook() throws Exception {
        // With the FOLLOW theme, a registration is followed by a share dialog.
        LoginWithoutLoggedin screen = startLoginActivity("FOLLOW");
        send(screen.getWindow().getDecorView(), R.id.form_customRegister, "Rui Pinto", "rui.pinto@exemplo.travel", "segredo5");
        waitFor("the share dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.share_facebook) != null);
        assertEquals("Rui Pinto", user("rui.pinto@exemplo.travel").getString("NAME"));
        ShadowDialog.getLatestDialog().findViewById(R.id.share_facebook).performClick();
        ShadowActivity.IntentForResult share = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), share.intent.getComponent().getClassName());
        // Cancelling Facebook's share page still ends with the login screen finishing.
        runFacebookAndCancel(screen, share.intent);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void loginWithoutLoggedinReportsAFailedSocialLogin() throws Exception {
        // No INFO_THEME extra is passed here.
        LoginWithoutLoggedin screen = startLoginActivity(null);
        screen.findViewById(R.id.sign_in_button).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(screen).getNextStartedActivityForResult();
        // The server is stopped before the result arrives, so posting the Google account fails.
        server.stop();
        // An empty photo URL is allowed in the crafted account.
        shadowOf(screen).receiveResult(signIn.intent, Activity.RESULT_OK, googleAnswer("rita@gmail.com", "Rita", ""));
        waitFor("the error dialog", () -> errorDialog() != null);
        // A failed social login keeps the screen open and leaves REGISTADO unset.
        assertFalse(screen.isFinishing() || preferences.getBoolean("REGISTADO", false));
    }

    // ---------------------------------------------------------------------------------------------

    private static Login openLogin(MainActivity main) throws Exception {
        // line1_bt3 opens the wall menu; the test waits for its perfil entry before using it.
        tap(main, R.id.line1_bt3);
        waitFor("the wall menu", () -> main.findViewById(R.id.perfil) != null);
        return openProfile(main);
    }

    /** Taps the wall menu's profile entry; a signed-out user gets the login screen. */
    private static Login openProfile(MainActivity main) throws Exception {
        main.findViewById(R.id.perfil).performClick();
        // The view must exist as well, since callers look up buttons in it right away.
        waitFor("the login screen", () -> top(main) instanceof Login && top(main).getView() != null);
        return (Login) top(main);
    }

    private MainActivity signIn(MainActivity main, String email, String pass) throws Exception {
        send(openLogin(main).getView(), R.id.form_customLogin, null, email, pass);
        // Both conditions are needed: the logout button proves the profile fragment, and REGISTADO
        // proves the stored session.
        waitFor("the profile", () -> top(main).getView().findViewById(R.id.logout) != null
                && preferences.getBoolean("REGISTADO", false));
        return main;
    }

    /** Starts the stand-alone login screen from the running app (nothing in it starts the screen yet). */
    private LoginWithoutLoggedin startLoginActivity(String theme) throws Exception {
        // openMain is called only for the app state it sets up; the activity it returns is not
        // used.
        openMain();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginWithoutLoggedin.class);
        // A null theme leaves INFO_THEME out of the intent entirely.
        return Robolectric.buildActivity(LoginWithoutLoggedin.class, theme == null ? intent : intent.putExtra("INFO_THEME", theme)).setup().get();
    }

    /** Opens the e-mail login or registration dialog of a login screen, fills it in and sends it. */
    private static Dialog send(View screen, int button, String name, String email, String pass) {
        // The dialog that opens is the newest one the shadow has seen.
        screen.findViewById(button).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        fill(form, name, email, pass);
        return form;
    }

    private static void fill(Dialog form, String name, String email, String pass) {
        // Only the registration form has a name field, so a null name skips it.
        if (name != null) {
            ((EditText) form.findViewById(R.id.form_editname)).setText(name);
        }
        ((EditText) form.findViewById(R.id.form_editemail)).setText(email);
        ((EditText) form.findViewById(R.id.form_editpass)).setText(pass);
        // Submitting runs the form's local checks. A refused value keeps the dialog open with its
        // error.
        form.findViewById(R.id.form_submit).performClick();
    }

    /** Starts Facebook's activity as the SDK asked, closes its login or share page and hands its answer back. */
    private static void runFacebookAndCancel(Activity host, Intent request) throws Exception {
        ActivityController<FacebookActivity> controller = Robolectric.buildActivity(FacebookActivity.class, request);
        // The calling activity is set before setup, so FacebookActivity is created as if started
        // for a result.
        shadowOf(controller.get()).setCallingActivity(host.getComponentName());
        FacebookActivity facebook = controller.setup().get();
        // The SDK opens its page asynchronously; the test waits for the WebDialog, not any dialog.
        waitFor("Facebook's page", () -> ShadowDialog.getLatestDialog() instanceof com.facebook.internal.WebDialog);
        // Cancelling the page makes the SDK set a cancel result and finish.
        ShadowDialog.getLatestDialog().cancel();
        waitFor("Facebook's answer", facebook::isFinishing);
        // The test copies FacebookActivity's result into the host, as the system would on return.
        shadowOf(host).receiveResult(request, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
    }

    /** What Google's sign-in activity answers: the chosen account (built as the library reads it back from storage). */
    private static Intent googleAnswer(String email, String name, String photo) throws Exception {
        return new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zaa(new JSONObject().put("id", email)
                .put("email", email).put("displayName", name).put("photoUrl", photo).put("expirationTime", "9999999999")
                .put("grantedScopes", new JSONArray()).put("obfuscatedIdentifier", email).toString()));
    }

    private static AccessToken facebookToken() {
        // A Long.MAX_VALUE expiry keeps the token from reading as expired.
        return new AccessToken("token", "app", "fb1", Collections.singleton("email"), null, null, new Date(Long.MAX_VALUE), null, null);
    }

    private static Dialog errorDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing dialog with an error_ok button counts, so older or closed dialogs return
        // null and waitFor keeps polling.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.error_ok) != null ? dialog : null;
    }

    private JSONObject user(String email) throws Exception {
        JSONArray all = rows("users");
        for (int i = 0; i < all.length(); i++) {
            // optString makes a row without EMAIL compare as no match.
            if (email.equals(all.getJSONObject(i).optString("EMAIL"))) {
                return all.getJSONObject(i);
            }
        }
        // Throwing AssertionError fails the test and names the missing address.
        throw new AssertionError("no user " + email);
    }
}
