/*
 * Runs the sign-in screen, where a user either logs in with email and password, registers a new
 * account, or signs in through Google or Facebook. Every path ends in a back-office call that
 * passes this activity as the listener, so all results come back through onResponse. The isLogin
 * and isSocialNet flags record which kind of submission was made last, and onResponse reads them.
 * On success, the INFO_THEME extra read in onCreate decides where the user goes next: on to the
 * people list, to a share sheet that spreads a follow link, or simply back by finishing. The
 * activity signs out of Google and Facebook each time it stops.
 */
package pt.aldalor.thesam.login;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import pt.aldalor.thesam.App;
import pt.aldalor.thesam.MainActivity;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.map.ListPeople;
import pt.aldalor.thesam.services.BackOffice;
import pt.aldalor.thesam.zcustoms.Utils;

import timber.log.Timber;

/**
 * Acts as the Google API client's connection-failure listener and as the Volley response listener
 * for every back-office request started here.
 */
public class LoginWithoutLoggedin extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener, Response.Listener {

    /**
     * Both flags are set only by submitLogin, submitForm and submitLoginSN, and are read later in
     * onResponse. A social sign-in sets isSocialNet but leaves isLogin as it was.
     */
    private boolean isLogin, isSocialNet;
    private SharedPreferences preferences;
    /**
     * These form fields and labels are shared by the login and register dialogs. Each dialog
     * reassigns only the views it has, so formName and formTextName keep whatever a previous
     * register dialog set, or stay null.
     */
    private EditText formName, formEmail, formPass;
    private TextView formTextName, formTextEmail, formTextPass;
    private TextView error;

    private static final String DEFAULT_IMAGE = "https://media.example/filesevent/2036_photo.jpg";
    /**
     * The three values below are the possible states of flagChoosingBehaviour, set once in
     * onCreate and used in onResponse to pick where to go after a successful sign-in.
     */
    private static final int GO_TO_MAIN_WITHOUT_EMAIL = 0;
    private static final int GO_TO_MAIN_WITH_MAIL = 1;
    private static final int GO_TO_MAP = 2;
    public static final String PACKAGE = "pt.aldalor.thesam";
    private int flagChoosingBehaviour;

    private static final String TAG = "LINKEDIN";

    /**
     * Created fresh on each form submit, and dismissed by the validation failures, the error
     * dialogs and a successful response; every use is null-checked because no submit may have
     * happened yet.
     */
    private ProgressDialog progress;
    private BackOffice BO;

    private GoogleApiClient mGoogleApiClient;
    /**
     * Request code used to start the Google sign-in activity and to recognise its result in
     * onActivityResult.
     */
    private static final int RC_SIGN_IN = 9001;

    // Facebook callback
    private CallbackManager callbackManager;
    /**
     * Kept as a field so onResponse can close the register dialog once registration succeeds; the
     * login dialog instead closes itself as soon as its request is sent.
     */
    private Dialog registerDialog;

    /**
     * Shared by every field of both dialogs: any edit turns all three labels back to black,
     * undoing the red marking from a failed validation or a rejected registration. The null checks
     * cover labels that no open dialog has assigned yet.
     */
    private TextWatcher titleCheck = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
            if (formTextName != null) {
                formTextName.setTextColor(Color.BLACK);
            }
            if (formTextEmail != null) {
                formTextEmail.setTextColor(Color.BLACK);
            }
            if (formTextPass != null) {
                formTextPass.setTextColor(Color.BLACK);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before the Facebook login callback is registered below and before
        // onActivityResult forwards results to it.
        callbackManager = CallbackManager.Factory.create();

        setContentView(R.layout.login);
        Utils.navigationBar(this, getString(R.string.login));
        ImageView backBt = (ImageView) findViewById(R.id.back_bt);
        backBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        preferences = App.getInstance().getPreferences();

        // Try to get extras do determine where to go
        Bundle extras = getIntent().getExtras();
        // Defaults to going back without sharing. An INFO_THEME of TRACE selects the map path and
        // FOLLOW selects the share path, both compared case-insensitively; any other value, or no
        // extras, keeps the default.
        flagChoosingBehaviour = GO_TO_MAIN_WITHOUT_EMAIL;
        if (extras != null && extras.getString("INFO_THEME") != null) {
            if (extras.getString("INFO_THEME").equalsIgnoreCase("TRACE")) {
                flagChoosingBehaviour = GO_TO_MAP;
            } else if (extras.getString("INFO_THEME").equalsIgnoreCase("FOLLOW")) {
                flagChoosingBehaviour = GO_TO_MAIN_WITH_MAIL;
            }
        }

        // Wires the custom login and register buttons; it needs only the content view set above,
        // not the back office or Google client created below.
        setLayout();

        // backOffice
        BO = App.getInstance().getBO();

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail()
                .requestProfile().build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        // Google sign-in button
        RelativeLayout signInButton = (RelativeLayout) findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signInWithGoogle();
            }
        });

        RelativeLayout linkedinbt = (RelativeLayout) findViewById(R.id.linkedinlogin);
        linkedinbt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generateHashkey();
            }
        });

        // Facebook login button
        RelativeLayout facebook = (RelativeLayout) findViewById(R.id.login_button);
        facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the Facebook login flow; its result comes back through onActivityResult
                // and callbackManager into the callback registered just below.
                LoginManager.getInstance().logInWithReadPermissions(LoginWithoutLoggedin.this, Arrays.asList("public_profile", "email"));
            }
        });


        // On success, asks the Graph API for id, name and email, then fetches the profile picture
        // URL off the main thread before submitting to the back office. A cancelled login does
        // nothing, and an error only shows a toast.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                Timber.v(response.toString());
                                try {
                                    String id = object
                                            .getString("id");

                                    String name = object
                                            .getString("name");

                                    String email;
                                    if(object.has("email")){
                                        email = object
                                                .getString("email");
                                    } else {
                                        email = id.trim() + "@facebook.com";
                                    }
                                    try {
                                        // With redirect=false the endpoint answers with JSON
                                        // rather than the image itself; GetUserPictureLink reads
                                        // the real URL from that JSON and then calls
                                        // submitLoginSN.
                                        new GetUserPictureLink().execute(name, email, new URL("http://graph.facebook.com/" + id + "/picture?type=square&redirect=false").toString());

                                    } catch (MalformedURLException e) {
                                        e.printStackTrace();
                                        submitLoginSN(name, email, DEFAULT_IMAGE);
                                    }

                                } catch (JSONException e) {
                                    // If id or name cannot be read, the exception is only printed
                                    // and no submission is made, so the progress-free screen
                                    // simply stays as it is.
                                    e.printStackTrace();
                                }
                            }
                        });
                Bundle parameters = new Bundle();
                // Limits the Graph response to the three fields read in onCompleted.
                parameters.putString("fields", "id,name,email");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {
                Toast.makeText(LoginWithoutLoggedin.this, "Connection error. Please try again.", Toast.LENGTH_SHORT).show();
                Timber.e("FACEBOOK error message: " + error.getMessage());
                error.printStackTrace();
            }
        });

        // Offline at start-up: the dialog's OK button finishes the activity, because it is called
        // with first set to true.
        if (!Utils.isOnline(this)) {
            showInternetDialog(true);
        }

    }

    /**
     * Clears the whole task and makes MainActivity its only entry, so Back from there will not
     * return to this screen.
     */
    public void goToMenu(View v) {
        Intent intent = new Intent(LoginWithoutLoggedin.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    /**
     * Offers to share a follow link by Facebook or email after a successful sign-in on the FOLLOW
     * path. Each option finishes the activity once it is done, except when the Facebook share
     * dialog cannot be shown.
     */
    private void showShareWithDialog() {

        final Dialog shareWith = new Dialog(this, R.style.MaterialDialogSheet);
        shareWith.setContentView(R.layout.dialog_share_with);
        shareWith.setCancelable(true);
        shareWith.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        shareWith.getWindow().setGravity(Gravity.BOTTOM);

        // The link is built from today's date as yyyyMMdd plus that number with the stored user id
        // added. For day string D and user id 5, the suffix is D followed by the decimal value of
        // D+5; a missing id counts as 0, so the suffix becomes D twice.
        String idCal = new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime());

        int userid = preferences.getInt("MYUSERID", 0);

        Log.e("Main", userid + "");
        Log.e("Main", idCal + "");


        LinearLayout shareFacebook = (LinearLayout) shareWith.findViewById(R.id.share_facebook);
        shareFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                shareWith.dismiss();


                ShareDialog shareDialog = new ShareDialog(LoginWithoutLoggedin.this);

                // Success, cancel and error all finish the activity, so any outcome of the share
                // sheet ends the sign-in screen.
                shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {
                        finish();
                        Log.e("LOGIN","SUCESSO");
                    }

                    @Override
                    public void onCancel() {
                        finish();
                        Log.e("LOGIN","CANCEL");
                    }

                    @Override
                    public void onError(FacebookException error) {
                        finish();
                        Log.e("LOGIN","ERRO");
                    }
                });
                // When the share dialog cannot show link content, nothing happens and the activity
                // stays open with the share sheet already dismissed.
                if (ShareDialog.canShow(ShareLinkContent.class)) {
                    ShareLinkContent linkContent = new ShareLinkContent.Builder()
                            .setContentTitle(getString(R.string.app_name))
                            .setContentDescription(getString(R.string.FollowMeDesc))
                            .setContentUrl(Uri.parse(getString(R.string.FollowMeLink) + idCal + (Integer.parseInt(idCal) + userid) + "?event_id=" + BackOffice.EVENT_ID))
                            .setImageUrl(Uri.parse("https://media.example/filesevent/2049_android_appicon_512.png"))
                            .build();

                    shareDialog.show(linkContent);
                }
            }
        });


        LinearLayout shareEmail = (LinearLayout) shareWith.findViewById(R.id.share_email);
        shareEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                shareWith.dismiss();
                try {

                    String body = getString(R.string.FollowMeDesc) + getString(R.string.FollowMeLink) + idCal + (Integer.parseInt(idCal) + userid) + "?event_id=" + BackOffice.EVENT_ID;

                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                    i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    i.putExtra(Intent.EXTRA_TEXT, body);
                    // The second setType replaces the first, so the intent goes out as text/plain
                    // and the chooser lists every app that accepts plain text.
                    i.setType("message/rfc822");
                    i.setType("text/plain");
                    // finish runs right after the chooser starts, so the sign-in screen is gone
                    // whichever app the user picks.
                    startActivity(Intent.createChooser(i, "Send with..."));
                    finish();

                } catch (ActivityNotFoundException ex) {

                }

            }
        });
        shareWith.show();

    }

    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

    }

    /**
     * Attempts a silent Google sign-in each time the activity becomes visible. A cached result is
     * handled at once; otherwise the callback handles it when it arrives. A failed silent attempt
     * also reaches the failure branch of handleSignInResult and shows its toast.
     */
    @Override
    protected void onStart() {
        super.onStart();
        OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi
                .silentSignIn(mGoogleApiClient);
        if (opr.isDone()) {
            Timber.d("Got cached sign-in");
            GoogleSignInResult result = opr.get();
            handleSignInResult(result);
        } else {
            opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                @Override
                public void onResult(GoogleSignInResult googleSignInResult) {
                    handleSignInResult(googleSignInResult);
                }
            });
        }
    }

    @Override
    protected void onStop() {
        // Signing out of both providers whenever the screen stops means the next onStart silent
        // sign-in and the next Facebook login start from no active session.
        signOut();
        if (LoginManager.getInstance() != null) {
            LoginManager.getInstance().logOut();
            Timber.w("FB", "a sessao nao era nula");
        }
        super.onStop();
    }


    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.d("LOGIN", "onConnectionFailed:" + result);
    }

    /**
     * Receives the result of every back-office call made here. The response is treated as a String
     * except for null: null means the email already exists, INVALID (any case) means rejected
     * data, error means a failure, and anything else means success.
     */
    @Override
    public void onResponse(Object response) {
        Timber.w("O id que retorna depois de me registar  : " + response);

        // After a social sign-in, any response other than the exact string error counts as
        // success: the account is marked registered and the user is sent on according to
        // flagChoosingBehaviour.
        if (isSocialNet && !"error".equals(response)) {
            Timber.w("registado isSocialNet : " + preferences.getBoolean("REGISTADO", true));
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("REGISTADO", true);
            editor.apply();
            // The GO_TO_MAP path opens the people list in TRACE mode and finishes;
            // GO_TO_MAIN_WITH_MAIL stays open for the share sheet, which finishes the activity
            // itself; the default just finishes.
            if (flagChoosingBehaviour == GO_TO_MAP) {
                Intent intent = new Intent(LoginWithoutLoggedin.this, ListPeople.class);
                intent.putExtra("INFO_THEME", "TRACE");
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                Toast.makeText(this,getString(R.string.loginin_hello) + preferences.getString("MYUSERNAME", ""),Toast.LENGTH_SHORT).show();
                finish();
            } else if (flagChoosingBehaviour == GO_TO_MAIN_WITH_MAIL) {
                Toast.makeText(this, getString(R.string.loginin_hello) + preferences.getString("MYUSERNAME", ""), Toast.LENGTH_SHORT).show();
                showShareWithDialog();
            } else {
                Toast.makeText(this, getString(R.string.loginin_hello) + preferences.getString("MYUSERNAME", ""), Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            // A null response marks all three labels red. titleCheck turns them black again on the
            // next edit.
            if (response == null) {
                if (formTextName != null) {
                    formTextName.setTextColor(Color.RED);
                }
                if (formTextEmail != null) {
                    formTextEmail.setTextColor(Color.RED);
                }
                if (formTextPass != null) {
                    formTextPass.setTextColor(Color.RED);
                }
                showMyDialogError(R.string.login_error_mailexits);
                if (progress != null) {
                    progress.dismiss();
                }
                Timber.w("LOGIN ERROR");
            } else {
                // The cast is safe only because null was handled just above and the back office
                // answers this listener with strings.
                if (((String) response).equalsIgnoreCase("INVALID")) {
                    showMyDialogError(R.string.login_error_invalid_data);
                } else
                    // se for erro
                    if (response.equals("error")) {
                        gotError();
                    } else {
                        // Success for an email login or registration: the account is marked
                        // registered, the spinner and the register dialog are closed, and routing
                        // follows. The isLogin and registration branches below route the same way.
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("REGISTADO", true);
                        editor.apply();
                        if (progress != null) {
                            progress.dismiss();
                        }
                        if (registerDialog != null) {
                            registerDialog.dismiss();
                        }
                        if (isLogin) {
                            Timber.w("LoginWithoutLoggedin registado : " + preferences.getBoolean("REGISTADO", true));
                            if (flagChoosingBehaviour == GO_TO_MAP) {
                                Intent intent = new Intent(LoginWithoutLoggedin.this, ListPeople.class);
                                intent.putExtra("INFO_THEME", "TRACE");
                                startActivity(intent);
                                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                Toast.makeText(this,getString(R.string.loginin_hello) + preferences.getString("MYUSERNAME", ""), Toast.LENGTH_SHORT).show();
                                finish();
                            } else if (flagChoosingBehaviour == GO_TO_MAIN_WITH_MAIL) {
                                Toast.makeText(this, getString(R.string.loginin_hello) + preferences.getString("MYUSERNAME", ""), Toast.LENGTH_SHORT).show();
                                showShareWithDialog();
                            } else {
                                Toast.makeText(this, getString(R.string.loginin_hello) + preferences.getString("MYUSERNAME", ""), Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        }
                        else {
                            if (flagChoosingBehaviour == GO_TO_MAP) {
                                Intent intent = new Intent(LoginWithoutLoggedin.this, ListPeople.class);
                                intent.putExtra("INFO_THEME", "TRACE");
                                startActivity(intent);
                                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                Toast.makeText(this, getString(R.string.loginin_hello) + preferences.getString("MYUSERNAME", ""), Toast.LENGTH_SHORT).show();
                                finish();
                            } else if (flagChoosingBehaviour == GO_TO_MAIN_WITH_MAIL) {
                                Toast.makeText(this, getString(R.string.loginin_hello) + preferences.getString("MYUSERNAME", ""), Toast.LENGTH_SHORT).show();
                                showShareWithDialog();
                            } else {
                                Toast.makeText(this, getString(R.string.loginin_hello) + preferences.getString("MYUSERNAME", ""), Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        }
                    }
            }
        }
    }

    private void gotError() {
        Timber.w("get error");
        // Keeps the error dialog from being shown on an activity that is already finishing, since
        // its window would be going away.
        if (!isFinishing()) {
            showErrorDialog();
        }
    }

    /**
     * Opens the Google account chooser; its result comes back to onActivityResult under
     * RC_SIGN_IN.
     */
    private void signInWithGoogle() {
        Intent signInIntent = Auth.GoogleSignInApi
                .getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * The sign-out result is ignored; the call is made only for its effect on the Google client's
     * session.
     */
    private void signOut() {
        Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                new ResultCallback<com.google.android.gms.common.api.Status>() {

                    @Override
                    public void onResult(com.google.android.gms.common.api.Status status) {
                    }
                });
    }

    /**
     * Used both for the silent sign-in in onStart and for the interactive result from
     * onActivityResult. On success, the account's name, email and photo URL are sent to the back
     * office, falling back to DEFAULT_IMAGE when there is no photo.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        Log.d("LOGIN", "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            // Signed in successfully, register the account with the back office.
            GoogleSignInAccount acct = result.getSignInAccount();
            // A successful result without an account submits nothing and shows no message.
            if (acct != null) {
                Log.d("LOGIN", "Nome: " + acct.getDisplayName());
                Log.d("LOGIN", "Email: " + acct.getEmail());
                if (acct.getPhotoUrl() != null) {
                    Log.d("LOGIN", "Link: " + acct.getPhotoUrl().toString());
                    submitLoginSN(acct.getDisplayName(), acct.getEmail(), acct
                            .getPhotoUrl().toString());
                } else {
                    submitLoginSN(acct.getDisplayName(), acct.getEmail(), DEFAULT_IMAGE);
                }
            }
        } else {
            Log.d("LOGIN", "LoginWithoutLoggedin failed");
            Toast.makeText(this, getString(R.string.error_message),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        Timber.w("onActivityResult requestCode : " + requestCode
                + " , responseCode : " + responseCode);

        // Google results are handled here, while every result, including the Google one, is also
        // passed to callbackManager so Facebook login and share callbacks fire.
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi
                    .getSignInResultFromIntent(intent);
            handleSignInResult(result);
        }

        callbackManager.onActivityResult(requestCode, responseCode, intent);


        // Request code 3672 has no matching startActivityForResult in this class; when it arrives,
        // getUserData is called.
        if (requestCode == 3672) { // linkedIN Auth
            getUserData();
        }
    }

    /**
     * Blocking dialog about having no connection. With first set, as from onCreate, OK finishes
     * the activity; from the form submits, OK only closes the dialog and any spinner.
     */
    private void showInternetDialog(final boolean first) {
        final Dialog errorLayout = new Dialog(this);
        errorLayout.requestWindowFeature(Window.FEATURE_NO_TITLE);
        errorLayout.setContentView(R.layout.custom_errordialog);
        errorLayout.setCancelable(false);

        TextView err = (TextView) errorLayout.findViewById(R.id.errorMessage);
        err.setText(R.string.login_di_message);

        Button okButton = (Button) errorLayout.findViewById(R.id.error_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (progress != null) {
                    progress.dismiss();
                }
                if (first) {
                    finish();
                }
                errorLayout.dismiss();
            }
        });

        errorLayout.show();
    }

    // LAYOUT
    private void setLayout() {

        Button login = (Button) findViewById(R.id.form_customLogin);
        login.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                showLoginDialog();
            }
        });

        Button registar = (Button) findViewById(R.id.form_customRegister);
        registar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                showRegisterDialog();
            }
        });
    }

    // CUSTOM DIALOG ERROR
    private void showMyDialogError(int id) {
        // A spinner left open would hide the dialog shown below and could not be cancelled by the
        // user, so it is closed first.
        if (progress != null) {
            progress.dismiss();
        }
        final Dialog errorLayout = new Dialog(this);
        errorLayout.requestWindowFeature(Window.FEATURE_NO_TITLE);
        errorLayout.setContentView(R.layout.custom_errordialog);
        errorLayout.setCancelable(true);

        TextView err = (TextView) errorLayout.findViewById(R.id.errorMessage);
        err.setText(id);

        Button okButton = (Button) errorLayout.findViewById(R.id.error_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (progress != null) {
                    progress.dismiss();
                }
                errorLayout.dismiss();
            }
        });

        errorLayout.show();
    }

    // LOGIN
    private void showLoginDialog() {
        // Opens a fresh login dialog each time and points the shared form fields at its views,
        // replacing any references to an earlier dialog.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.loginpopup);
        dialog.setCancelable(true);

        formEmail = (EditText) dialog.findViewById(R.id.form_editemail);
        formPass = (EditText) dialog.findViewById(R.id.form_editpass);
        formEmail.addTextChangedListener(titleCheck);
        formPass.addTextChangedListener(titleCheck);

        formTextEmail = (TextView) dialog.findViewById(R.id.form_email);
        formTextPass = (TextView) dialog.findViewById(R.id.form_pass);
        error = (TextView) dialog.findViewById(R.id.form_error);

        Button formSubmitLogin = (Button) dialog.findViewById(R.id.form_submit);
        formSubmitLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The spinner is shown before validation; if validation fails, submitLogin
                // dismisses it and the dialog stays open so the user can correct the input.
                if (Utils.isOnline(LoginWithoutLoggedin.this)) {
                    progress = new ProgressDialog(LoginWithoutLoggedin.this);
                    progress.setIndeterminate(true);
                    progress.setCancelable(false);
                    progress.show();
                    progress.setContentView(R.layout.wait);

                    // checkEditTitle returns null for empty or space-only input, and submitLogin
                    // reports that as a validation error.
                    if (submitLogin(checkEditTitle(formEmail), checkEditTitle(formPass))) {
                        dialog.dismiss();
                    }
                } else {
                    showInternetDialog(false);
                }
            }
        });

        dialog.show();
    }

    /**
     * Returns true only when the request was actually sent. The answer then arrives asynchronously
     * in onResponse, with isLogin true and isSocialNet false.
     */
    private boolean submitLogin(String email, String pass) {

        boolean canFollow = false;
        isLogin = true;
        isSocialNet = false;

        // The null check must come first: isValidEmail passes its argument straight to the
        // matcher.
        if (email == null || !isValidEmail(email)) {
            formTextEmail.setTextColor(Color.RED);
            error.setText(R.string.login_error_email);
            error.setVisibility(View.VISIBLE);
            if (progress != null) {
                progress.dismiss();
            }
            Timber.w("EMAIL INVALIDO ERRO");
        } else {
            if (pass == null) {
                formTextPass.setTextColor(Color.RED);
                error.setText(R.string.login_error_pass);
                error.setVisibility(View.VISIBLE);
                if (progress != null) {
                    progress.dismiss();
                }
                Timber.w("PASSE INVALIDA ERRO");
            } else {
                BO.getLoginUser(email, pass, this);
                canFollow = true;
            }
        }

        return canFollow;
    }

    /**
     * Shared by Google, Facebook and the picture-link task. It only sets isSocialNet, so
     * onResponse follows the social branch for this request's answer.
     */
    private void submitLoginSN(String name, String email, String image) {
        isSocialNet = true;
        int canTrace;
        // The trace value sent is 0 when the stored IS_FRIENDS_TRACE preference equals TRUE in any
        // case, and 2 otherwise, including when the preference has never been stored.
        if (preferences.getString("IS_FRIENDS_TRACE", "FALSE").equalsIgnoreCase("TRUE")) {
            canTrace = 0;
        } else {
            canTrace = 2;
        }

        BO.postUserSocialNet(name, email, canTrace, image, this);
    }

    // REGISTER
    private void showRegisterDialog() {
        // The dialog is kept in the field so that a successful registration in onResponse can
        // dismiss it.
        registerDialog = new Dialog(this);
        registerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        registerDialog.setContentView(R.layout.loginregister);
        registerDialog.setCancelable(true);

        formName = (EditText) registerDialog.findViewById(R.id.form_editname);
        formEmail = (EditText) registerDialog
                .findViewById(R.id.form_editemail);
        formPass = (EditText) registerDialog.findViewById(R.id.form_editpass);

        formName.addTextChangedListener(titleCheck);
        formEmail.addTextChangedListener(titleCheck);
        formPass.addTextChangedListener(titleCheck);

        formTextName = (TextView) registerDialog.findViewById(R.id.form_name);
        formTextEmail = (TextView) registerDialog.findViewById(R.id.form_email);
        formTextPass = (TextView) registerDialog.findViewById(R.id.form_pass);
        error = (TextView) registerDialog.findViewById(R.id.form_error);

        Button formSubmitRegister = (Button) registerDialog
                .findViewById(R.id.form_submit);
        formSubmitRegister.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Unlike the login dialog, this one stays open after submit; onResponse closes it
                // on success, and a failed validation leaves it open with the spinner dismissed.
                if (Utils.isOnline(LoginWithoutLoggedin.this)) {
                    progress = new ProgressDialog(LoginWithoutLoggedin.this);
                    progress.setIndeterminate(true);
                    progress.setCancelable(false);
                    progress.show();
                    progress.setContentView(R.layout.wait);

                    submitForm(checkEditTitle(formName), checkEditTitle(formEmail),
                            checkEditTitle(formPass));
                } else {
                    showInternetDialog(false);
                }

            }

        });

        registerDialog.show();

    }

    private void showErrorDialog() {
        final Dialog errorLayout = new Dialog(this);
        errorLayout.requestWindowFeature(Window.FEATURE_NO_TITLE);
        errorLayout.setContentView(R.layout.custom_errordialog);
        errorLayout.setCancelable(true);

        Button okButton = (Button) errorLayout.findViewById(R.id.error_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (progress != null) {
                    progress.dismiss();
                }
                errorLayout.dismiss();
            }
        });

        errorLayout.show();
    }

    /**
     * Validates name, email and password in that order, marks only the first failing label red,
     * and sends a registration with isLogin and isSocialNet both false.
     */
    private void submitForm(String name, String email, String pass) {

        isLogin = false;
        isSocialNet = false;

        if (name == null) {
            formTextName.setTextColor(Color.RED);
            error.setText(R.string.login_error_name);
            error.setVisibility(View.VISIBLE);
            if (progress != null) {
                progress.dismiss();
            }
            Timber.w("LOGIN ERROR");
        } else {
            if (email == null || !isValidEmail(email)) {
                formTextEmail.setTextColor(Color.RED);
                error.setText(R.string.login_error_email);
                error.setVisibility(View.VISIBLE);
                if (progress != null) {
                    progress.dismiss();
                }
                Timber.w("LOGIN ERROR");
            } else {
                if (pass == null) {
                    formTextPass.setTextColor(Color.RED);
                    error.setText(R.string.login_error_pass);
                    error.setVisibility(View.VISIBLE);
                    if (progress != null) {
                        progress.dismiss();
                    }
                    Timber.w("LOGIN ERROR");
                } else {
                    int canTrace;
                    // Names of 25 characters or fewer are sent as typed; longer ones are shortened
                    // below.
                    if (name.length() < 26) {
                        if (preferences.getString("IS_FRIENDS_TRACE", "FALSE").equalsIgnoreCase("TRUE")) {
                            canTrace = 0;
                        } else {
                            canTrace = 2;
                        }
                        BO.postUserByRegister(name, email, pass, canTrace, this);

                    } else {
                        // Long names keep the first word and abbreviate the rest to initials
                        String[] split = name.split(" ");
                        // For example, Firstname Middle Other Lastname has 31 characters and is
                        // sent as Firstname M. O. L. with a trailing space. Empty pieces left by
                        // repeated spaces are skipped.
                        String newString = split[0] + " ";
                        for (int i = 1; i < split.length; i++) {
                            if (!split[i].isEmpty()) {
                                newString += split[i].charAt(0) + ". ";
                            }
                        }
                        if (preferences.getString("IS_FRIENDS_TRACE", "FALSE").equalsIgnoreCase("TRUE")) {
                            canTrace = 0;
                        } else {
                            canTrace = 2;
                        }
                        BO.postUserByRegister(newString, email, pass, canTrace, this);
                    }

                }
            }
        }
    }

    /**
     * Returns null for empty or space-only input. Otherwise it rebuilds the text from its
     * space-separated pieces, which removes only the trailing spaces: "ab  " becomes "ab", while
     * leading and inner runs of spaces stay as they were.
     */
    private String checkEditTitle(EditText editText) {
        if (editText.getText() != null) {
            String string = editText.getText().toString();
            String[] ssplit = string.split(" ");
            // String.split drops trailing empty pieces, so all-space input yields an empty array
            // and comes back as null here.
            if (!string.equals("") && (ssplit.length > 0)) {
                string = "";
                int max = ssplit.length - 1;
                int x;
                for (x = 0; x < max; x++) {
                    string = string + ssplit[x] + " ";
                }

                // max is the index of the last piece, so that piece is added without a following
                // space.
                string = string + ssplit[max];
                return string;
            } else {
                return null;
            }
        } else {
            return null;
        }

    }

    public boolean isValidEmail(String target) {

        boolean isValid = false;

        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(target);
        if (matcher.matches()) {
            isValid = true;
            Timber.w("MAIL VALIDO");
        } else {
            Timber.w("MAIL INVALIDO");
        }
        return isValid;
    }

    /**
     * Logs, at error level, the Base64 of the SHA digest of each signing certificate of the app
     * package. It changes no state, and failures are only logged.
     */
    public void generateHashkey() {
        // Print out the key hash of the app signatures
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    PACKAGE, PackageManager.GET_SIGNATURES);

            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.e("Hash key", "" + Base64.encodeToString(md.digest(), Base64.NO_WRAP));
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            Log.d(TAG,e.getMessage(), e);
        }
    }

    public void getUserData() {
    }

    /**
     * Expects emailAddress, formattedName and pictureUrl in the JSON; any exception while reading
     * them is caught and printed, and then nothing is submitted.
     */
    public void setUserProfile(JSONObject response) {
        try {
            Log.d("PROFILE:", response.get("emailAddress").toString());
            Log.d("PROFILE", response.get("formattedName").toString());
            if (response.getString("pictureUrl") != null) {
                submitLoginSN(response.get("formattedName").toString(), response
                        .get("emailAddress").toString(), response
                        .getString("pictureUrl"));
            } else {
                submitLoginSN(response.get("formattedName").toString(), response
                        .get("emailAddress").toString(), DEFAULT_IMAGE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the Facebook picture URL off the main thread and then submits the social sign-in on
     * the main thread. Expected parameters, in order: name, email and the Graph picture request
     * URL.
     */
    private class GetUserPictureLink extends AsyncTask<String, Void, String> {

        /**
         * Stored by doInBackground so onPostExecute can pass them to submitLoginSN along with the
         * resolved image URL.
         */
        String name;
        String email;

        @Override
        protected String doInBackground(String... params) {
            name = params[0];
            email = params[1];
            HttpClient httpclient = new DefaultHttpClient();
            String responseString = null;
            try {
                HttpGet httpGet = new HttpGet(params[2]);
                HttpResponse response = httpclient.execute(httpGet);
                StatusLine statusLine = response.getStatusLine();
                // Only a 200 answer is parsed, reading data.url from its JSON body; any other
                // status closes the body and is turned into an IOException so it takes the same
                // fallback as a network error.
                if(statusLine.getStatusCode() == HttpStatus.SC_OK){
                    ByteArrayOutputStream out =
                            new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    JSONObject json = new JSONObject(out.toString());
                    out.close();
                    responseString = json.getJSONObject("data").getString("url");
                } else{
                    //Closes the connection.
                    response.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                responseString = DEFAULT_IMAGE;
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Runs on the main thread, which lets submitLoginSN start the back-office request and
            // later route through onResponse.
            submitLoginSN(name, email, result);
        }


    }


}
