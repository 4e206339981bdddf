/*
 * Shows one of two screens, picked by whether shared preferences hold a non-empty MYUSERNAME: a
 * sign-in screen or a profile screen. On the sign-in screen, Google sign-in, Facebook login and
 * the e-mail login and register dialogs each send data to the BackOffice object BO, and most of
 * them pass this fragment as the Response.Listener. onResponse then writes preferences and calls
 * updateLayout, which detaches and re-attaches the fragment so that onCreateView picks the screen
 * again. On the profile screen, stored fields and a vCard QR code are shown, editInfo switches
 * between viewing and editing and posts the edited user, and goBack throws away unsaved edits. The
 * preferences keys, the shared form fields, the progress dialog and rootView are the state that
 * these callbacks pass between them.
 */
package pt.aldalor.thesam.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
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
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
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
import pt.aldalor.thesam.map.TraceService;
import pt.aldalor.thesam.qrreader.QRreader;
import pt.aldalor.thesam.services.BackOffice;
import pt.aldalor.thesam.zcustoms.Utils;

import timber.log.Timber;

/**
 * Login fragment
 */
public class Login extends Fragment implements GoogleApiClient.OnConnectionFailedListener, Response.Listener {
    //constants
    private static final String TAG = "LINKEDIN";
    /**
     * Request code that marks the Google sign-in result in onActivityResult. That handler also
     * gets the camera code REQUEST_IMAGE_CAPTURE (1) and the gallery code 236, so the three values
     * must stay different.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Fallback picture URL sent to submitLoginSN when Google gives no photo or the Facebook
     * picture link can't be fetched or parsed.
     */
    private static final String DEFAULT_IMAGE = "https://cdn.example/filesevent/2040_3030_orig" +
            ".png";
    private static final String PACKAGE = "pt.aldalor.turismocentroportugal";

    //request code for the camera capture
    static final int REQUEST_IMAGE_CAPTURE = 1;

    // Variables used in different situations
    private GoogleApiClient mGoogleApiClient;
    /**
     * App-wide preferences that serve as the session store. Whether MYUSERNAME is empty decides
     * which layout onCreateView inflates, and the MY*, OPTION*, TRACEVISIBLE and picture keys feed
     * the profile screen.
     */
    private SharedPreferences preferences;
    /**
     * Backend client taken from App. Every login, register, profile and image request in this
     * fragment goes through it, and most replies come back via Response listeners.
     */
    private BackOffice BO;
    /**
     * Progress dialog shared by several flows. It is created again on each form submit and
     * dismissed by whichever path ends first (validation failure, onResponse, error dialog OK), so
     * each user checks it for null.
     */
    private ProgressDialog progress;
    /**
     * View from the latest onCreateView. editInfo, goBack and getImageLinkFromBO look up their
     * widgets in it, so they need the logged-in layout to be the current one.
     */
    private View rootView;
    /**
     * Facebook callback manager. It only fires the registered FacebookCallback if onActivityResult
     * passes activity results on to it.
     */
    private CallbackManager callbackManager;
    /**
     * Kept as a field so that onResponse can close the register dialog after a successful reply. A
     * failed validation leaves the dialog open.
     */
    private Dialog registerDialog;

    // Variables from the layout
    private EditText formName;
    /**
     * These form fields are bound again each time the login or register dialog opens, so they
     * always point at the widgets of the dialog opened last. formName and formTextName are set
     * only by the register dialog.
     */
    private EditText formEmail;
    private EditText formPass;
    /**
     * Error label of the dialog opened last. submitLogin and submitForm write their validation
     * messages here.
     */
    private TextView error;
    private TextView formTextName;
    private TextView formTextEmail;
    private TextView formTextPass;

    // Variables used to load images
    private ImageLoader imageLoader;
    /**
     * Display options for profile photos: corner radius 50, cached in memory and on disk, decoded
     * as RGB_565, with photo_placeholder shown when loading fails.
     */
    private DisplayImageOptions optionsRounded;

    /*
     * TextWatcher to know when the text change in the form for the user to fill so it can be check later
     */
    private final TextWatcher titleCheck = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        // After any change to a watched field, all three labels go back to black. Each label is
        // null-checked because the login dialog never binds formTextName, and before any dialog
        // opens none of them is bound.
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
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onCreate runs before onCreateView, and onCreateView reads preferences and BO straight
        // away, so these assignments must come first. The Google client built here is connected in
        // onStart and disconnected in onDestroy.
        super.onCreate(savedInstanceState);
        /**initialize App preferences stored on App**/
        callbackManager = CallbackManager.Factory.create();
        this.preferences = App.getInstance().getPreferences();
        this.BO = App.getInstance().getBO();

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail().requestProfile().build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        mGoogleApiClient = new GoogleApiClient.Builder(getContext())
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso).addOnConnectionFailedListener(this).build();

        // Sets up the shared ImageLoader singleton with the default configuration for this
        // activity before any displayImage call in the layouts.
        this.imageLoader = ImageLoader.getInstance();
        this.imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
        // RoundedBitmapDisplayer(50) rounds the corners of the profile pictures, and RGB_565 uses
        // half the memory of ARGB_8888 because it has no alpha channel.
        this.optionsRounded = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(50))
                .cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).showImageOnFail
                        (R.drawable.photo_placeholder).build();
    }

    /**
     * Handled the response when the user is trying to login
     *
     * @param response The response
     */
    @Override
    public void onResponse(Object response) {
        // The reply is sorted by comparing it with literal strings. "error" shows the error
        // dialog, the duplicate-mail text shows a message, and any other value counts as success,
        // whatever its content.
        if (response.equals("error")) {
            gotError();
        } else if (response.equals("Email already exist") && isAdded()) {
            if (progress != null) {
                progress.dismiss();
            }
            Utils.showDialog(getActivity(), getString(R.string.login_error_mailexits), Utils.DO_NOTHING);
        } else {
            Timber.w("O id que retorna depois de me registar  : " + response);
            // Marks the user as registered. The layout choice does not depend on this flag; it
            // depends on MYUSERNAME.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("REGISTADO", true);
            editor.apply();
            if (progress != null) {
                progress.dismiss();
            }
            if (registerDialog != null) {
                registerDialog.dismiss();
            }
            // Rebuilds the view. onCreateView reads MYUSERNAME again, so the profile screen
            // appears only if some flow has stored a non-empty name.
            updateLayout();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the connect call in onStart. The client is built once per fragment instance
        // in onCreate.
        mGoogleApiClient.disconnect();
    }

    /**
     * Creates and setup the view that will be displayed to the user
     *
     * @param inflater           the UILayout inflater
     * @param container          the views container
     * @param savedInstanceState the saved states
     * @return The View displayed to the user
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        /**if user is logged*/
        if (!this.preferences.getString("MYUSERNAME", "").equals("")) {
            /**inflate layout*/
            rootView = inflater.inflate(R.layout.loggedin, container, false);
            // This branch runs only when MYUSERNAME holds a non-empty string. The progress dialog
            // is created but never shown here, and the getUsersById callback dismisses it and sets
            // the field back to null.
            progress = new ProgressDialog(getActivity());
            /**setup layout, listeners and information*/
            setLoggedInLayout(rootView);

            // The callback does not look at the reply. It only clears the progress dialog,
            // whatever BO returns.
            BO.getUsersById(new Response
                    .Listener() {
                @Override
                public void onResponse(Object response) {
                    if (progress != null) {
                        progress.dismiss();
                        progress = null;
                    }
                }
            });

        } else {
            // The sign-in layout, used when MYUSERNAME is missing or empty, as after Logout
            // removes it.
            rootView = inflater.inflate(R.layout.login, container, false);
            setLayout(rootView);
            /**google signin button**/
            RelativeLayout signInButton = rootView.findViewById(R.id.sign_in_button);
            // Starts the Google flow. Its result comes back through onActivityResult under
            // RC_SIGN_IN.
            signInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    signInWithGoogle();
                }
            });
            /**Facebook**/
            RelativeLayout facebook = rootView.findViewById(R.id.login_button);
            // Asks Facebook for the public_profile and email permissions. The result reaches the
            // callback registered below only because onActivityResult forwards every result to
            // callbackManager.
            facebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoginManager.getInstance().logInWithReadPermissions(
                            Login.this,
                            Arrays.asList("public_profile", "email"));

                }
            });

            // Callback registration
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    // After Facebook login succeeds, a Graph "me" request is built. Its fields
                    // parameter, set further down, limits the reply to id, name and email before
                    // the request runs asynchronously.
                    GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),

                            new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(JSONObject object, GraphResponse response) {
                                    try {
                                        String email = "";
                                        // getString throws JSONException when id or name is
                                        // missing. The outer catch then only logs it, and nothing
                                        // is stored or submitted.
                                        String id = object.getString("id");
                                        String name = object.getString("name");

                                        /*if no email is returned, the email becomes "<id>@facebook.com"
                                        where "id" is the id returned by fb*/
                                        if (object.has("email")) {
                                            email = object.getString("email");
                                        } else {
                                            email = id.trim() + "@facebook.com";
                                        }

                                        if (name != null) {
                                            // Name and e-mail are saved before the picture lookup,
                                            // so MYUSERNAME is already set when a later
                                            // updateLayout rebuilds the view.
                                            SharedPreferences.Editor editor = preferences.edit();
                                            editor.putString("MYUSERNAME", name);
                                            if (email != null) {
                                                editor.putString("MYUSEREMAIL", email);
                                            }
                                            editor.apply();
                                        }
                                        try {
                                            // redirect=false makes the Graph picture endpoint
                                            // answer with JSON instead of image bytes.
                                            // GetUserPictureLink reads data.url from that JSON,
                                            // then submits the social login.
                                            new GetUserPictureLink().execute(name, email, new URL("https://graph" +
                                                    ".facebook.com/" + id + "/picture?type=large&redirect=false")
                                                    .toString());
                                        } catch (MalformedURLException e) {
                                            e.printStackTrace();
                                            // If the URL can't be built, the social login is still
                                            // submitted, with the default picture.
                                            submitLoginSN(name, email, DEFAULT_IMAGE);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                    Bundle parameters = new Bundle();
                    parameters.putString("fields", "id,name,email");
                    request.setParameters(parameters);
                    request.executeAsync();
                }

                // Cancelling the Facebook dialog leaves the sign-in screen as it is.
                @Override
                public void onCancel() {

                }

                @Override
                public void onError(FacebookException error) {
                    // Shows a short notice and logs the trace. No preferences are written.
                    Toast.makeText(getContext(), "Connection error. Please try again.", Toast.LENGTH_SHORT).show();
                    error.printStackTrace();
                }
            });
        }
        // Sets the navigation bar title for whichever layout was inflated above, so both screens
        // share it.
        Utils.navigationBar(rootView, getString(R.string.menu_seu_perfil), getActivity());
        return rootView;
    }

    /*removes all user information and then updates the layout to normal*/
    private void Logout() {
        // Clears the session keys. Removing MYUSERNAME is what makes the following updateLayout
        // inflate the sign-in screen, while REGISTADO is set to false rather than removed.
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("LOGIN");
        editor.putBoolean("REGISTADO", false);
        editor.remove("MYUSERNAME");
        editor.remove("MYPASSWORD");
        editor.remove("MYUSERID");
        editor.remove("MYUSEREMAIL");
        editor.remove("TRACEVISIBLE");
        editor.remove("USER_PROFILE_IMG");
        editor.remove("USER_PROFILE_IMG_TEMP");
        editor.apply();
        // Ends the Facebook and Google sessions as well, so the next sign-in attempt does not
        // reuse them.
        if (LoginManager.getInstance() != null) {
            LoginManager.getInstance().logOut();
        }
        signOut();
        Toast.makeText(getActivity(), getString(R.string.logout_efetuado), Toast.LENGTH_SHORT).show();
        updateLayout();
    }

    /**
     * After login or register update the layout
     */
    private void updateLayout() {
        // getActivity() is null when the fragment is not attached, so the rebuild is skipped then.
        // The fragment is then rebuilt only if the one shown in layout_main is a Login.
        if (isAdded()) {
            //leave editing mode, any unsaved changes are dropped
            preferences.edit().putBoolean("EDITING_PROFILE", false).apply();
            Fragment currentFrag = getActivity().getSupportFragmentManager().findFragmentById(R.id.layout_main);
            if (currentFrag instanceof Login) {
                // Detach followed by attach destroys the view and runs onCreateView again, which
                // picks the layout from the preferences written just before.
                getActivity().getSupportFragmentManager().beginTransaction().detach(currentFrag).attach(currentFrag)
                        .commit();

            }
        }

    }

    /* Create Qrcode from the given text and then return the Bitmap created */
    private Bitmap createQRCode(String str) throws WriterException {
        // Encodes the text as a QR matrix of 130dp per side. If the encoder rejects the input with
        // IllegalArgumentException, null is returned and the caller sets a null image.
        BitMatrix result;
        Bitmap bitmap = null;
        try {
            result = new MultiFormatWriter().encode(str,
                    BarcodeFormat.QR_CODE, Utils.dpToPx(getContext(), 130), Utils.dpToPx(getContext(), 130), null);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return bitmap;
        }
        int w = result.getWidth();
        int h = result.getHeight();
        // The pixels are stored row by row. With w = h = 260 the array holds 67,600 entries, and
        // module (x = 3, y = 2) goes to index 2 * 260 + 3 = 523.
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The stride argument is the requested width, the same value given to encode. It matches
        // the row length w used to fill pixels when the matrix comes back at the requested size.
        bitmap.setPixels(pixels, 0, Utils.dpToPx(getContext(), 130), 0, 0, w, h);

        return bitmap;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Runs again the action that asked for the permission: PHOTO_PERMISSIONS goes back to the
        // camera, TAKE_PHOTO_PERMISSIONS goes back to the QR reader. If any result is not granted,
        // Utils reports failure and a toast is shown.
        if (Utils.checkGrantedPermissions(grantResults)) {
            switch (requestCode) {
                case Utils.PHOTO_PERMISSIONS:
                    dispatchTakePictureIntent();
                    break;
                case Utils.TAKE_PHOTO_PERMISSIONS:
                    startQRCode();
                    break;
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.acess_denied), Toast.LENGTH_SHORT).show();
        }
    }

    /*when user is logged in then display his information*/
    private void setLoggedInLayout(View view) {
        // Logs the stored user id, or -1 when MYUSERID is missing.
        Log.v("UserId", preferences.getInt("MYUSERID", -1) + " a");

        Button logout = view.findViewById(R.id.logout);
        Button editInfo = view.findViewById(R.id.editInfo);
        Button networking = view.findViewById(R.id.networking);
        Button qrcode = view.findViewById(R.id.qrcode);
        logout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Logout();
            }
        });

        // Editing needs a connection because saving posts the user to BO. Offline, a dialog is
        // shown and the screen stays as it is.
        editInfo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                //if connected, proceed to edit information, else show warning to the user
                if (Utils.isOnline(getActivity())) {
                    editInfo(arg0);
                } else {
                    Utils.showDialog(getActivity(), getString(R.string.no_internet_menu), Utils.DO_NOTHING);
                }
            }
        });

        networking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).performTransaction(new Networking());
            }
        });

        qrcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startQRCode();
            }
        });


        final TextView traceStatus = view.findViewById(R.id.traceStatus);
        final Switch traceEdit = view.findViewById(R.id.traceSwitchEdit);

        ((ViewGroup) traceStatus.getParent()).setVisibility(View.VISIBLE);

        // TRACEVISIBLE 0, or no value, means tracing is on. editInfo stores 0 when the switch is
        // on and 2 when it is off, so any value other than 0 shows "off".
        if (preferences.getInt("TRACEVISIBLE", 0) == 0) {
            traceStatus.setText(getString(R.string.sim));
            traceEdit.setChecked(true);
        } else {
            traceStatus.setText(getString(R.string.nao));
            traceEdit.setChecked(false);
        }

        final TextView username = view.findViewById(R.id.username);
        // Falls back to the placeholder "Name" when no user name is stored.
        username.setText(preferences.getString("MYUSERNAME", "Name"));
        final EditText usernameEdit = view.findViewById(R.id.usernameEdit);
        usernameEdit.setText(preferences.getString("MYUSERNAME", "Name"));
        final TextView usernameLabel = view.findViewById(R.id.usernameLabel);
        usernameLabel.setTypeface(usernameLabel.getTypeface(), Typeface.BOLD);

        final TextView empresa = view.findViewById(R.id.empresa);
        // The literal text "null" counts as no value, so the view keeps its inflated text. The
        // same rule applies to OPTION2 and OPTION3.
        String empresaString = preferences.getString("OPTION1", "");
        if (!empresaString.equals("null")) {
            empresa.setText(preferences.getString("OPTION1", ""));
        }
        final TextView empresaEdit = view.findViewById(R.id.empresaEdit);
        if (!empresaString.equals("null"))
            empresaEdit.setText(preferences.getString("OPTION1", ""));
        final TextView empresaLabel = view.findViewById(R.id.empresaLabel);
        empresaLabel.setTypeface(usernameLabel.getTypeface(), Typeface.BOLD);

        final TextView cargo = view.findViewById(R.id.cargo);
        String cargoString = preferences.getString("OPTION2", "");
        if (!cargoString.equals("null"))
            cargo.setText(preferences.getString("OPTION2", ""));
        final TextView cargoEdit = view.findViewById(R.id.cargoEdit);
        if (!cargoString.equals("null"))
            cargoEdit.setText(preferences.getString("OPTION2", ""));
        final TextView cargoLabel = view.findViewById(R.id.cargoLabel);
        cargoLabel.setTypeface(usernameLabel.getTypeface(), Typeface.BOLD);

        final TextView userEmail = view.findViewById(R.id.email);
        userEmail.setText(preferences.getString("MYUSEREMAIL", "e-mail@example.com"));
        final TextView userEmailEdit = view.findViewById(R.id.emailEdit);
        userEmailEdit.setText(preferences.getString("MYUSEREMAIL", "e-mail@example.com"));
        final TextView userEmailLabel = view.findViewById(R.id.emailLabel);
        userEmailLabel.setTypeface(userEmailLabel.getTypeface(), Typeface.BOLD);

        final TextView phoneNumber = view.findViewById(R.id.phoneNumber);
        String phoneNumberString = preferences.getString("OPTION3", "");
        if (!phoneNumberString.equals("null"))
            phoneNumber.setText(preferences.getString("OPTION3", ""));
        final TextView phoneNumberEdit = view.findViewById(R.id.phoneNumberEdit);
        if (!phoneNumberString.equals("null"))
            phoneNumberEdit.setText(preferences.getString("OPTION3", ""));
        final TextView phoneNumberLabel = view.findViewById(R.id.phoneNumberLabel);
        phoneNumberLabel.setTypeface(phoneNumberLabel.getTypeface(), Typeface.BOLD);

        final ImageView userPhoto = view.findViewById(R.id.userphoto);
        final ImageView userPhotoEdit = view.findViewById(R.id.userphoto_edit);

        userPhoto.setVisibility(View.VISIBLE);
        userPhotoEdit.setVisibility(View.GONE);

        // Loads the stored profile picture into both the display image and the edit image, so
        // switching modes does not need another load.
        String url = preferences.getString("USER_PROFILE_IMG", "");
        imageLoader.displayImage(url, userPhoto, optionsRounded);
        imageLoader.displayImage(url, userPhotoEdit, optionsRounded);

        // Refreshes both photos whenever USER_PROFILE_IMG changes to a non-empty URL, for example
        // when the Facebook picture task stores its link.
        SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences
                .OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
                if (s.equals("USER_PROFILE_IMG")) {
                    String url = sharedPreferences.getString(s, "");
                    if (!url.isEmpty()) {
                        imageLoader.displayImage(url, userPhoto, optionsRounded);
                        imageLoader.displayImage(url, userPhotoEdit, optionsRounded);
                    }
                }
            }
        };

        // Built from the text the views show, so it must come after they are filled above. Values
        // are placed into the vCard lines as they are.
        String qrString = "BEGIN:VCARD" + "\n" +
                "VERSION:3.0" + "\n" +
                "N:" + username.getText().toString() + "\n" +
                "ORG:" + empresa.getText().toString() + "\n" +
                "TITLE:" + cargo.getText().toString() + "\n" +
                "EMAIL:" + userEmail.getText().toString() + "\n" +
                "TEL:" + phoneNumber.getText().toString() + "\n" +
                "END:VCARD";

        ImageView qrCode = view.findViewById(R.id.qr_code);

        // WriterException can only come from encode. If it is thrown, the QR view keeps its
        // inflated content.
        try {
            Bitmap bitmap = createQRCode(qrString);
            qrCode.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }

        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    private void startQRCode() {
        // When the permission check fails, a later grant under TAKE_PHOTO_PERMISSIONS in
        // onRequestPermissionsResult calls this method again.
        if (Utils.checkTakePhotoPermissions(this)) {
            ((MainActivity) getActivity()).startNewIntent(QRreader.class);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connects on every start, and disconnect is called in onDestroy. silentSignIn is given
        // the client just after connect is requested.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
        // silent login
        Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
    }

    /**
     * Only logs the failure. signOut checks isConnected, so Logout still works when Google
     * services are unavailable.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // An unresolvable error has occurred and Google APIs (including Sign-In) will not
        // be available.
        Log.d("LOGIN", "onConnectionFailed:" + connectionResult);
    }

    private void signInWithGoogle() {
        // The result comes back through onActivityResult with RC_SIGN_IN and is handled by
        // handleSignInResult.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    private void signOut() {
        // Sign-out is requested only while the client is connected, and the callback ignores the
        // returned status.
        if (mGoogleApiClient.isConnected())
            Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                    }
                });
    }

    private void handleSignInResult(GoogleSignInResult result) {
        Log.e("LOGIN", "handleSignInResult:" + result.isSuccess());
        // On success, name and e-mail are stored and the social login is posted. The photo URL is
        // used when present, and only then is it saved as USER_PROFILE_IMG; otherwise
        // DEFAULT_IMAGE is sent.
        if (result.isSuccess()) {
            // Signed in successfully, show authenticated UI.
            GoogleSignInAccount acct = result.getSignInAccount();
            if (acct != null) {
                Log.d("LOGIN", "Nome: " + acct.getDisplayName());
                Log.d("LOGIN", "Email: " + acct.getEmail());
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("MYUSERNAME", acct.getDisplayName());
                editor.putString("MYUSEREMAIL", acct.getEmail());
                if (acct.getPhotoUrl() != null) {
                    Log.d("LOGIN", "Link: " + acct.getPhotoUrl().toString());
                    submitLoginSN(acct.getDisplayName(), acct.getEmail(), acct.getPhotoUrl().toString());
                    editor.putString("USER_PROFILE_IMG", acct.getPhotoUrl().toString());
                } else {
                    submitLoginSN(acct.getDisplayName(), acct.getEmail(), DEFAULT_IMAGE);
                }
                // Preferences are written before updateLayout so that the rebuilt view finds
                // MYUSERNAME. onResponse will call updateLayout once more when BO answers.
                editor.apply();

                updateLayout();
            }
        } else {
            // On failure, only the status is logged and the sign-in screen stays.
            Log.e("LOGIN", result.getStatus().toString());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);

        /*for google login*/
        if (requestCode == RC_SIGN_IN) {
            // The Google result is checked first. Every result is then also passed to the Facebook
            // callback manager, and the image request codes are handled last.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
            handleSignInResult(result);
        }

        //call facebook on result callback
        callbackManager.onActivityResult(requestCode, responseCode, intent);

        //handles the response returning the image taken from the camera
        if (requestCode == REQUEST_IMAGE_CAPTURE && responseCode == Activity.RESULT_OK) {
            // For the capture intent started without an output location, the camera returns a
            // small thumbnail Bitmap in the "data" extra, which is uploaded here.
            Bitmap imageBitmap = (Bitmap) intent.getExtras().get("data");
            getImageLinkFromBO(imageBitmap);
        }
        //handles the response where user picked photo from the gallery
        if (requestCode == 236 && responseCode == Activity.RESULT_OK) {
            Uri imageUri = intent.getData();
            try {
                // Opens the chosen image through the content resolver and decodes it. If the file
                // can't be opened, the error is only logged and nothing is uploaded.
                InputStream imageStream = getActivity().getContentResolver().openInputStream(imageUri);
                Bitmap selectedImage = BitmapFactory.decodeStream(imageStream);
                getImageLinkFromBO(selectedImage);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    //displays bitmap and posts it to BO
    private void getImageLinkFromBO(Bitmap imageBitmap) {

        // Shows the new picture in the edit image right away, before the upload, when that view
        // exists in the current layout.
        ImageView userPhoto = rootView.findViewById(R.id.userphoto_edit);
        if (userPhoto != null) {
            userPhoto.setImageBitmap(imageBitmap);
        }

        // Encode bitmap in a string
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on it. Base64.DEFAULT inserts
        // line breaks into the encoded text.
        imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        String encoded = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);

        //post the Bitmap encoded to BO
        BO.postImageToFiles(preferences.getInt("MYUSERID", -1), encoded, null);
    }

    /*allows user to see a form so he can log in or create an account*/
    private void setLayout(View view) {
        // Wires the two form buttons on the sign-in screen to the login and register dialogs.
        Button login = view.findViewById(R.id.form_customLogin);
        login.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                showLoginDialog();
            }
        });
        Button register = view.findViewById(R.id.form_customRegister);
        register.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                showRegisterDialog();
            }
        });
    }

    //displays a dialog to the user allowing him to make a login
    private void showLoginDialog() {
        // The field bindings done on each opening replace those of any earlier dialog. titleCheck
        // is added to both inputs so that typing resets the label colours.
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.loginpopup);
        dialog.setCancelable(true);
        formEmail = dialog.findViewById(R.id.form_editemail);
        formPass = dialog.findViewById(R.id.form_editpass);
        formEmail.addTextChangedListener(titleCheck);
        formPass.addTextChangedListener(titleCheck);

        formTextEmail = dialog.findViewById(R.id.form_email);
        formTextPass = dialog.findViewById(R.id.form_pass);
        error = dialog.findViewById(R.id.form_error);

        TextView titleNavBar = dialog.findViewById(R.id.titlenavbar);

        Button formSubmitLogin = dialog.findViewById(R.id.form_submit);
        formSubmitLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new progress dialog is shown on each submit. submitLogin dismisses it on a
                // validation failure, and otherwise onResponse or the error dialog dismisses it.
                progress = new ProgressDialog(getActivity());
                progress.setIndeterminate(true);
                progress.setCancelable(false);
                progress.show();
                // You can customize your progress dialog here
                progress.setContentView(R.layout.wait);
                // The dialog closes only when the request was sent. When validation fails, it
                // stays open with the error label visible.
                if (submitLogin(checkEditTitle(formEmail), checkEditTitle(formPass))) {
                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }

    /*submit login and retrieve token if success*/

    private boolean submitLogin(String email, String pass) {
        // The e-mail is checked before the password. true is returned only when getLoginUser was
        // called, and BO's reply then goes to onResponse.
        boolean didLogin = false;

        //the email must be present and match the email format
        if (email != null && isValidEmail(email)) {
            //the password must be present
            if (pass == null) {
                //set error message
                error.setText(R.string.login_error_pass);
                error.setVisibility(View.VISIBLE);
                if (progress != null) {
                    progress.dismiss();
                }
            } else {
                BO.getLoginUser(email, pass, this);
                didLogin = true;
            }
        } else {
            //set error message
            error.setText(R.string.login_error_email);
            error.setVisibility(View.VISIBLE);
            if (progress != null) {
                progress.dismiss();
            }
        }
        return didLogin;
    }

    /*show error message to the user*/
    private void gotError() {
        // The dialog needs an attached activity, so a reply that arrives after the fragment is
        // detached is only logged.
        Timber.w("get error");
        if (isAdded()) {
            showErrorDialog();
        }
    }

    /**
     * Display a custom dialog to the user saying that an error occurred
     */
    private void showErrorDialog() {
        // Shows a custom error dialog. Pressing OK also dismisses the shared progress dialog,
        // which stays up until then.
        final Dialog errorLayout = new Dialog(getActivity());
        errorLayout.requestWindowFeature(Window.FEATURE_NO_TITLE);
        errorLayout.setContentView(R.layout.custom_errordialog);
        errorLayout.setCancelable(true);
        Button okButton = errorLayout.findViewById(R.id.error_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                //stop progress dialog
                if (progress != null) {
                    progress.dismiss();
                }
                //close current dialog
                errorLayout.dismiss();
            }
        });
        errorLayout.show();
    }

    //submit login information to the BACKOFFICE
    private void submitLoginSN(String name, String email, String image) {
        // The literal 0 is sent as BO's third argument, and this fragment receives the reply in
        // onResponse.
        BO.postUserSocialNet(name, email, 0, image, this);
    }

    /*display register dialog to the user so he can make a register*/
    private void showRegisterDialog() {
        // Kept in a field so that a successful onResponse can close it.
        registerDialog = new Dialog(getActivity());
        registerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        registerDialog.setContentView(R.layout.loginregister);
        registerDialog.setCancelable(true);
        formName = registerDialog.findViewById(R.id.form_editname);
        formEmail = registerDialog.findViewById(R.id.form_editemail);
        formPass = registerDialog.findViewById(R.id.form_editpass);
        // The register dialog binds all three inputs and labels, so titleCheck resets all three
        // label colours here.
        formName.addTextChangedListener(titleCheck);
        formEmail.addTextChangedListener(titleCheck);
        formPass.addTextChangedListener(titleCheck);

        formTextName = registerDialog.findViewById(R.id.form_name);
        formTextEmail = registerDialog.findViewById(R.id.form_email);
        formTextPass = registerDialog.findViewById(R.id.form_pass);
        error = registerDialog.findViewById(R.id.form_error);

        TextView titleNavBar = registerDialog.findViewById(R.id.titlenavbar);

        Button formSubmitRegister = registerDialog.findViewById(R.id.form_submit);
        formSubmitRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progress = new ProgressDialog(getActivity());
                progress.setIndeterminate(true);
                progress.setCancelable(false);
                progress.show();
                // You can customize your progress dialog here
                progress.setContentView(R.layout.wait);
                // Each value goes through checkEditTitle, so an empty or all-space field arrives
                // as null.
                submitForm(checkEditTitle(formName), checkEditTitle(formEmail), checkEditTitle(formPass));
            }
        });

        registerDialog.show();
    }

    /*submit data to BACKOFFICE and register the user*/
    private void submitForm(String name, String email, String pass) {
        // Checks run in order name, e-mail, password. The first one that fails sets the message,
        // dismisses the progress dialog and stops there.
        Log.e("REGISTERINFO", name + " " + email);
        //if name is missing set error message
        if (name == null) {
            error.setText(R.string.login_error_name);
            error.setVisibility(View.VISIBLE);
            if (progress != null) {
                progress.dismiss();
            }
        } else {
            //if email is invalid set error message
            if (email == null || !isValidEmail(email)) {
                error.setText(R.string.login_error_email);
                error.setVisibility(View.VISIBLE);
                if (progress != null) {
                    progress.dismiss();
                }
            } else {
                //if password is missing set error message
                if (pass == null) {
                    error.setText(R.string.login_error_pass);
                    error.setVisibility(View.VISIBLE);
                    if (progress != null) {
                        progress.dismiss();
                    }
                } else {
                    //if the name is 26 characters or longer, keep the first word
                    //      and shorten every other word to its first letter followed by a "."
                    if (name.length() < 26) {
                        BO.postUserByRegister(name, email, pass, 0, this);
                    } else {
                        String[] split = name.split(" ");
                        String newString = split[0] + " ";

                        for (int i = 1; i < split.length; i++) {
                            if (!split[i].isEmpty())
                                newString += split[i].charAt(0) + ". ";
                        }
                        BO.postUserByRegister(newString, email, pass, 0, this);
                    }
                }
            }
        }
    }

    /*returns the text of the EditText, or null if it is empty */
    private String checkEditTitle(EditText editText) {
        // Returns null for an empty or all-space field, and otherwise the text with its trailing
        // spaces removed.
        String string;
        if (editText.getText() != null) {
            {
                string = editText.getText().toString();
                // String.split drops trailing empty strings. So "ab  " becomes "ab", "a  b" stays
                // "a  b" through its empty middle part, and "   " gives length 0, which leads to
                // null.
                String[] ssplit = string.split(" ");
                if (!string.equals("") && ssplit.length > 0) {
                    string = "";
                    int max = ssplit.length - 1;
                    for (int i = 0; i < max; i++) {
                        string += ssplit[i] + " ";
                    }
                    string += ssplit[max];
                    return string;
                }
            }
        }
        return null;
    }

    /*checks the string with a regular expression and if it has a valid format*/
    private boolean isValidEmail(String target) {
        Pattern p = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(target);
        return (m.matches());
    }

    //method to handle edit information button
    private void editInfo(View v) {
        // The button label selects the action. The edit label enters edit mode, and otherwise the
        // phone length is checked before saving.
        final Button editButton = (Button) v;
        final Button networkingButton = rootView.findViewById(R.id.networking);
        final FrameLayout browsePhoto = rootView.findViewById(R.id.browse_photo);
        final Button browsePhotoIcon = rootView.findViewById(R.id.browse_photo_bt);
        final Button qrcodeButton = rootView.findViewById(R.id.qrcode);
        final Button logoutButton = rootView.findViewById(R.id.logout);

        final ImageView userPhoto = rootView.findViewById(R.id.userphoto);
        final ImageView userPhotoEdit = rootView.findViewById(R.id.userphoto_edit);

        String url = preferences.getString("USER_PROFILE_IMG", "");
        imageLoader.displayImage(url, userPhotoEdit, optionsRounded);

        final TextView username = rootView.findViewById(R.id.username);
        final EditText usernameEdit = rootView.findViewById(R.id.usernameEdit);
        final TextView empresa = rootView.findViewById(R.id.empresa);
        final EditText empresaEdit = rootView.findViewById(R.id.empresaEdit);
        final TextView cargo = rootView.findViewById(R.id.cargo);
        final EditText cargoEdit = rootView.findViewById(R.id.cargoEdit);
        final TextView email = rootView.findViewById(R.id.email);
        final EditText emailEdit = rootView.findViewById(R.id.emailEdit);
        final TextView phoneNumber = rootView.findViewById(R.id.phoneNumber);
        final EditText phoneNumberEdit = rootView.findViewById(R.id.phoneNumberEdit);
        final TextView traceStatus = rootView.findViewById(R.id.traceStatus);
        final LinearLayout layout = rootView.findViewById(R.id.traceStatusLayout);
        final Switch traceEdit = rootView.findViewById(R.id.traceSwitchEdit);

        // Each branch that changes mode also sets the label, so the label and EDITING_PROFILE stay
        // in step.
        if (editButton.getText().equals(getString(R.string.edit_information))) {

            //add onclick listener for img in order to allow user to select an existing one
            // from its gallery or take a new one with the camera
            browsePhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The click listener stays attached after leaving edit mode, so this check
                    // limits photo picking to edit mode.
                    if (preferences.getBoolean("EDITING_PROFILE", false)) {
                        Log.e("LOGIN", "Cliquei no browse photo");
                        photoPickMethodDialog();
                    }
                }
            });

            username.setVisibility(View.GONE);
            usernameEdit.setVisibility(View.VISIBLE);
            email.setVisibility(View.GONE);
            emailEdit.setVisibility(View.VISIBLE);
            phoneNumber.setVisibility(View.GONE);
            phoneNumberEdit.setVisibility(View.VISIBLE);
            userPhoto.setVisibility(View.GONE);
            userPhotoEdit.setVisibility(View.VISIBLE);
            editButton.setText(getResources().getString(R.string.save_information));
            logoutButton.setVisibility(View.GONE);
            // Marks edit mode in preferences. updateLayout, goBack and a successful save all set
            // it back to false.
            preferences.edit().putBoolean("EDITING_PROFILE", true).apply();
        } else if (phoneNumberEdit.getText().length() != 0 && phoneNumberEdit.getText().length() != 9) {
            Toast.makeText(getContext(), "Número de telefone inválido", Toast.LENGTH_SHORT).show();
        } else {
            username.setVisibility(View.VISIBLE);
            usernameEdit.setVisibility(View.GONE);
            email.setVisibility(View.VISIBLE);
            emailEdit.setVisibility(View.GONE);
            phoneNumber.setVisibility(View.VISIBLE);
            phoneNumberEdit.setVisibility(View.GONE);
            userPhoto.setVisibility(View.VISIBLE);

            userPhotoEdit.setVisibility(View.GONE);
            editButton.setText(getString(R.string.edit_information));

            // The display views take the edited text at once. The same values are copied again
            // when the server reply confirms the save.
            username.setText(usernameEdit.getText());
            empresa.setText(empresaEdit.getText());
            cargo.setText(cargoEdit.getText());

            email.setText(emailEdit.getText());
            phoneNumber.setText(phoneNumberEdit.getText());
            /**change trace status display**/
            if (traceEdit.isChecked()) {
                traceStatus.setText(getString(R.string.sim));
            } else {
                traceStatus.setText(getString(R.string.nao));
            }


            browsePhotoIcon.setVisibility(View.GONE);
            logoutButton.setVisibility(View.VISIBLE);

            // 0 means traced (switch on). 2 is stored when the switch is off, and that case also
            // stops TraceService. setLoggedInLayout reads these values back from TRACEVISIBLE.
            int traced = 0;

            //when the switch is off the user is not traced (value 2)
            if (!traceEdit.isChecked()) {
                //stop trace service
                traced = 2;
                getActivity().stopService(new Intent(getActivity(), TraceService.class));
            }
            JSONObject user = new JSONObject();
            try {
                user.put("NAME", username.getText().toString());
                user.put("EMAIL", email.getText().toString());
                user.put("ROW_ID", preferences.getInt("MYUSERID", -1));
                // A stored USER_PROFILE_IMG_TEMP takes priority for PICTURE. Otherwise the current
                // USER_PROFILE_IMG is sent, or "" when none is stored.
                if (preferences.getString("USER_PROFILE_IMG_TEMP", null) != null) {
                    user.put("PICTURE", preferences.getString("USER_PROFILE_IMG_TEMP", "null"));

                } else {
                    user.put("PICTURE", preferences.getString("USER_PROFILE_IMG", ""));
                }
                user.put("TRACED", traced);
                user.put("EVENT_ID", BackOffice.EVENT_ID);
                user.put("X_VARCHAR_1", empresa.getText().toString());
                user.put("X_VARCHAR_2", cargo.getText().toString());

                // Only 0 or 9 characters can reach this point, because of the check that chose
                // this branch.
                if (phoneNumber.getText().length() == 9 || phoneNumber.getText().length() == 0)
                    user.put("X_VARCHAR_3", phoneNumber.getText().toString());


                //update info
                final int finalTraced = traced;
                BO.putUser(user, new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        // Success means a null reply while the fragment is still attached.
                        // Anything else, including a reply after detaching, goes to gotError and
                        // leaves preferences as they were.
                        if (isAdded() && response == null) {
                            Log.v("editInfo", "user posted sucessul");
                            username.setText(usernameEdit.getText());
                            empresa.setText(empresaEdit.getText());
                            cargo.setText(cargoEdit.getText());
                            email.setText(emailEdit.getText());
                            phoneNumber.setText(phoneNumberEdit.getText());
                            // Only a confirmed save writes the profile to preferences, so a failed
                            // request doesn't change what the next onCreateView shows.
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("MYUSERNAME", username.getText().toString());
                            editor.putString("MYUSEREMAIL", email.getText().toString());
                            editor.putString("OPTION1", empresa.getText().toString());
                            editor.putString("OPTION2", cargo.getText().toString());
                            editor.putString("OPTION3", phoneNumber.getText().toString());
                            editor.putInt("TRACEVISIBLE", finalTraced);
                            editor.putBoolean("EDITING_PROFILE", false);
                            editor.apply();

                            // This regenerated vCard has N, TEL and EMAIL only. The one built in
                            // setLoggedInLayout also has ORG and TITLE.
                            String qrString = "BEGIN:VCARD" + "\n" +
                                    "VERSION:3.0" + "\n" +
                                    "N:" + username.getText().toString() + "\n" +
                                    "TEL:" + phoneNumber.getText().toString() + "\n" +
                                    "EMAIL:" + email.getText().toString() + "\n" +
                                    "END:VCARD";

                            // Looked up through the activity rather than rootView. It relies on
                            // the QR view being present in the activity's current view tree.
                            ImageView qrCode = getActivity().findViewById(R.id.qr_code);

                            try {
                                Bitmap bitmap = createQRCode(qrString);
                                qrCode.setImageBitmap(bitmap);
                            } catch (WriterException e) {
                                e.printStackTrace();
                            }

                            String url = preferences.getString("USER_PROFILE_IMG", "");
                            if (!url.isEmpty()) {
                                imageLoader.displayImage(url, userPhoto, optionsRounded);
                                imageLoader.displayImage(url, userPhotoEdit, optionsRounded);
                            }
                        } else {
                            gotError();
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /* when user clicks on back button all edited information discards and layout returns to normal*/
    public void goBack() {
        //get layout elements to change in accordance to the selected option
        final Button editButton = rootView.findViewById(R.id.editInfo);
        // Leaves edit mode without saving. The edit fields are reloaded from the display views,
        // the trace switch is reset from TRACEVISIBLE and the picture shown from USER_PROFILE_IMG.
        final Button networkingButton = rootView.findViewById(R.id.networking);
        final Button logoutButton = rootView.findViewById(R.id.logout);
        final Button qrcodeButton = rootView.findViewById(R.id.qrcode);
        final Button browsePhotoIcon = rootView.findViewById(R.id.browse_photo_bt);
        final TextView username = rootView.findViewById(R.id.username);
        final EditText usernameEdit = rootView.findViewById(R.id.usernameEdit);
        final TextView empresa = rootView.findViewById(R.id.empresa);
        final EditText empresaEdit = rootView.findViewById(R.id.empresaEdit);
        final TextView cargo = rootView.findViewById(R.id.cargo);
        final EditText cargoEdit = rootView.findViewById(R.id.cargoEdit);
        final TextView email = rootView.findViewById(R.id.email);
        final EditText emailEdit = rootView.findViewById(R.id.emailEdit);
        final TextView phoneNumber = rootView.findViewById(R.id.phoneNumber);
        final EditText phoneNumberEdit = rootView.findViewById(R.id.phoneNumberEdit);
        final Switch traceEdit = rootView.findViewById(R.id.traceSwitchEdit);
        final LinearLayout traceStatusLayout = rootView.findViewById(R.id.traceStatusLayout);

        //restore the trace switch from the saved setting
        if (preferences.getInt("TRACEVISIBLE", 0) == 0) {
            traceEdit.setChecked(true);
        } else {
            traceEdit.setChecked(false);
        }

        // Overwriting the inputs with the shown values throws away unsaved typing for name, e-mail
        // and phone.
        usernameEdit.setText(username.getText());
        emailEdit.setText(email.getText());
        phoneNumberEdit.setText(phoneNumber.getText());

        // Hides the trace switch and shows the status row again.
        traceEdit.setVisibility(View.GONE);
        traceStatusLayout.setVisibility(View.VISIBLE);

        username.setVisibility(View.VISIBLE);
        usernameEdit.setVisibility(View.GONE);
        email.setVisibility(View.VISIBLE);
        emailEdit.setVisibility(View.GONE);
        phoneNumber.setVisibility(View.VISIBLE);
        phoneNumberEdit.setVisibility(View.GONE);
        editButton.setText(getResources().getString(R.string.edit_information));
        browsePhotoIcon.setVisibility(View.GONE);
        logoutButton.setVisibility(View.VISIBLE);

        String url = preferences.getString("USER_PROFILE_IMG", "");

        ImageView userPhoto = rootView.findViewById(R.id.userphoto);
        ImageView userPhotoEdit = rootView.findViewById(R.id.userphoto_edit);

        // Both images are reloaded from the stored URL, so a picture only previewed while editing
        // is replaced.
        imageLoader.displayImage(url, userPhoto, optionsRounded);
        userPhoto.setVisibility(View.VISIBLE);

        imageLoader.displayImage(url, userPhotoEdit, optionsRounded);
        userPhotoEdit.setVisibility(View.GONE);

        // Clearing EDITING_PROFILE makes the photo listener ignore clicks again. The temporary
        // picture key is removed so the next save falls back to USER_PROFILE_IMG.
        preferences.edit().putBoolean("EDITING_PROFILE", false).apply();

        preferences.edit().remove("USER_PROFILE_IMG_TEMP").apply();
    }

    /* dialog to choose the media provider to select a photo*/
    private void photoPickMethodDialog() {

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 starts the camera flow, which checks permissions first. Index 1 opens
                // the gallery under request code 236, which onActivityResult handles.
                switch (which) {
                    case (0): // take a picture of yourself
                        dispatchTakePictureIntent();
                        break;
                    case (1): // select a photo from gallery
                        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                        photoPickerIntent.setType("image/*");
                        startActivityForResult(photoPickerIntent, 236);
                        break;
                }
                dialog.dismiss();
            }
        };

        // The order of these labels must match the indices used in the switch above.
        CharSequence options[] = new CharSequence[]{"Tirar foto", "Escolher da galeria"};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(options, dialogClickListener).show();
    }

    /* Asks the user for camera permissions and if granted open the app camera*/
    private void dispatchTakePictureIntent() {
        // When the permission check fails, a later grant under PHOTO_PERMISSIONS calls this method
        // again. When no app can handle the capture intent, nothing happens.
        if (Utils.checkPhotoPermissions(this)) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    /*AsyncTask that fetches the Facebook profile picture link on background and then submits the social login*/
    private class GetUserPictureLink extends AsyncTask<String, Void, String> {
        /**
         * Filled in doInBackground and read in onPostExecute, which runs after it on the main
         * thread.
         */
        String name;
        String email;

        @Override
        protected String doInBackground(String... params) {
            String responseString = null;
            name = params[0];
            email = params[1];
            Log.e("Login", "Get user profile picture");
            HttpClient httpclient = new DefaultHttpClient();

            HttpResponse response = null;
            try {
                response = httpclient.execute(new HttpGet(params[2]));
                StatusLine statusLine = response.getStatusLine();
                // Any status other than 200 closes the content stream and throws IOException, so
                // it follows the same fallback as a network or parse failure.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    JSONObject object = new JSONObject(out.toString());
                    out.close();
                    responseString = object.getJSONObject("data").getString("url");
                } else {
                    //Closes the connection.
                    response.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }

            } catch (IOException | JSONException e) {
                e.printStackTrace();
                // The fallback posts the login from this method with DEFAULT_IMAGE. The null
                // result then tells onPostExecute not to submit again.
                submitLoginSN(name, email, DEFAULT_IMAGE);
            }

            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result == null) {
                // the login with the default image was already submitted
                return;
            }
            // Saving the link fires the preference listener from setLoggedInLayout, if one is
            // registered, and the login is then posted with the real picture.
            preferences.edit().putString("USER_PROFILE_IMG", result).apply();
            submitLoginSN(name, email, result);
        }
    }
}
