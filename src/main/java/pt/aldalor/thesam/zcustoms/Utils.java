/*
 * Static helpers shared by the app's screens: a connectivity check, an event-end date check, dp
 * conversion, warning dialogs, navigation-bar wiring, runtime permission requests, bitmap scaling
 * and encoding, the login area, and launchers for fragments and activities. Shared state lives in
 * the app's SharedPreferences, reached through App.getInstance(). It holds flags such as
 * REGISTADO, the background counter fundo and server-sent values such as DATA_FIM and
 * AndroidVersionCode. Each permission-gated launcher calls a check that either returns true or
 * fires a request and returns false. The caller must then try again when the result with the
 * matching request code arrives. Screens open through MainActivity.performTransaction or
 * startNewIntent, so the activities and fragments passed in must belong to MainActivity.
 */
package pt.aldalor.thesam.zcustoms;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pt.aldalor.thesam.App;
import pt.aldalor.thesam.Form;
import pt.aldalor.thesam.MainActivity;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.Webview;
import pt.aldalor.thesam.WebviewSimple;
import pt.aldalor.thesam.augmented_reality.ARActivity;
import pt.aldalor.thesam.calendar.CalendarMain;
import pt.aldalor.thesam.lists.DetailedList;
import pt.aldalor.thesam.lists.SmallRowsList.ViewPagerWithList;
import pt.aldalor.thesam.login.Login;
import pt.aldalor.thesam.map.TraceFriendsMap;
import pt.aldalor.thesam.map.TracePublicMap;
import pt.aldalor.thesam.map.TraceService;
import pt.aldalor.thesam.photos.camera.TakeAPhoto;
import pt.aldalor.thesam.photos.gallery.ImageGrid;
import pt.aldalor.thesam.vuforia.VideoPlayback.app.VideoPlayback.VideoPlayback;

/**
 * Holds only static members and no instance state; calls read what they need from their parameters
 * or the App preferences.
 */
public class Utils {

    /**
     * Request codes for the permission checks below. They are distinct so each result can be
     * routed.
     */
    public static final int PHOTO_PERMISSIONS = 122;
    public static final int TAKE_PHOTO_PERMISSIONS = 123;
    public static final int CALENDAR_PERMISSIONS = 124;
    public static final int LOCATION_PERMISSIONS = 125;
    public static final int STORAGE_PERMISSIONS = 126;
    public static final int GALLERY_PERMISSIONS = 127;
    /**
     * AR_PERMISSIONS is the code for the location-plus-camera request made before the AR map,
     * while REALIDADEAUMENTADA_PERMISSIONS covers the storage-plus-camera request.
     */
    public static final int AR_PERMISSIONS = 128;
    public static final int REALIDADEAUMENTADA_PERMISSIONS = 129;


    // Dialog button actions
    public static int DO_NOTHING = -1;
    /**
     * Flags for showDialog: FINSIH_WITH_OK finishes the activity when Ok is pressed, BACK_WITH_OK
     * calls onBackPressed, and any other value such as DO_NOTHING only closes the dialog.
     */
    public static int BACK_WITH_OK = 0;
    public static int FINSIH_WITH_OK = 1;

    //check if online
    public static boolean isOnline(Context context) {
        // A missing ConnectivityManager or no active network both give false; a network that is
        // still connecting already counts as online.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm != null ? cm.getActiveNetworkInfo() : null;
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Reports whether the event has ended, using the end date stored under DATA_FIM in yyyy-MM-dd
     * form, with a fixed fallback date when the key is absent. The string parses to midnight at
     * the start of that day in the default time zone, while hoje holds the current moment. So any
     * time on the end date itself compares as later, Date.compareTo returns 1 and the method
     * returns true. An unparsable value is logged and yields false.
     */
    public static boolean dateEventPassed() {
        String data_fim = App.getInstance().getPreferences().getString("DATA_FIM", "2018-09-24");

        DateFormat actual = new SimpleDateFormat("yyyy-MM-dd");
        Date hoje = new Date();
        String today = actual.format(hoje);
        try {
            Date endEvent = new SimpleDateFormat("yyyy-MM-dd").parse(data_fim);
            if (hoje.compareTo(endEvent) >= 1) {
                return true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    //dp to px
    public static int dpToPx(Context context, int dp) {
        // Multiplies by the display density and rounds to the nearest pixel: 16 dp at density 2.75
        // gives 44 px. A null context gives 0.
        int pixel = 0;
        if (context != null) {
            float dpi = context.getApplicationContext().getResources().getDisplayMetrics().density;
            pixel = Math.round(dp * dpi);
        }
        return pixel;
    }


    /**
     * Shows a one-button warning dialog whose Ok action depends on flag. The dialog is already on
     * screen when this returns, because getDialog calls show(); calling show() on the returned
     * builder would open a second dialog.
     */
    public static AlertDialog.Builder showDialog(Activity activity, String text, int
            flag) {
        //Setting message manually and performing action on button click
        return getDialog(activity, text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                if (flag == FINSIH_WITH_OK) {
                    activity.finish();
                } else if (flag == BACK_WITH_OK) {

                    activity.onBackPressed();
                }

            }

        });
    }

    /**
     * Builds and immediately shows a non-cancelable dialog, so back presses and outside taps do
     * not close it. The user must press Ok, which runs listener and then dismisses the dialog. The
     * title and button text are fixed.
     */
    public static AlertDialog.Builder getDialog(Activity activity, String text, DialogInterface
            .OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(text).setTitle("Aviso").setPositiveButton("Ok", listener)
                .setCancelable(false).show();
        return builder;
    }


    /**
     * Creates DCIM/Camera under the external storage root when it is missing; mkdirs also creates
     * any absent parent folders. Nothing happens when the directory already exists.
     */
    public static void fixMediaDir() {

        File sdcard = Environment.getExternalStorageDirectory();
        if (sdcard != null) {
            File mediaDir = new File(sdcard, "DCIM/Camera");
            if (!mediaDir.exists()) {
                mediaDir.mkdirs();


            }
        }
    }

    /**
     * Wires the navigation bar in the activity's own layout: it sets the title and makes both the
     * title and the back arrow call onBackPressed. The layout must contain both ids, otherwise
     * findViewById returns null and setText throws.
     */
    public static void navigationBar(final Activity activity, String text) {
        TextView title = activity.findViewById(R.id.titlenavigationBar);
        title.setText(text);
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onBackPressed();
            }
        });
        ImageView bt = activity.findViewById(R.id.backbt);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onBackPressed();
            }
        });
    }

    /**
     * Variant for a bar inside view v, such as an inflated fragment layout. Before going back,
     * each click advances the main background through changebackground, which looks its image view
     * up in activity, not in v.
     */
    public static void navigationBar(View v, String text, final Activity activity) {
        TextView title = v.findViewById(R.id.titlenavigationBar);
        title.setText(text);
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changebackground(activity);
                activity.onBackPressed();
            }
        });
        ImageView bt = v.findViewById(R.id.backbt);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changebackground(activity);
                activity.onBackPressed();
            }
        });
    }

    /**
     * Rotates the main background through the eight drawables sp_1 to sp_8, storing under fundo
     * the number to show next. A missing key starts at 1, and a stored 8 shows sp_8 and stores 1,
     * so the cycle wraps. A value outside 1 to 8 matches no case and leaves both the background
     * and the preference untouched.
     */
    public static void changebackground(Activity activity) {
        SharedPreferences preferences = App.getInstance().getPreferences();

        ImageView fundo = activity.findViewById(R.id.background_main);
        int number = preferences.getInt("fundo", 1);
        switch (number) {
            case 1:
                fundo.setBackground(activity.getResources().getDrawable(R.drawable.sp_1));
                preferences.edit().putInt("fundo", 2).apply();
                break;
            case 2:
                fundo.setBackground(activity.getResources().getDrawable(R.drawable.sp_2));
                preferences.edit().putInt("fundo", 3).apply();
                break;
            case 3:
                fundo.setBackground(activity.getResources().getDrawable(R.drawable.sp_3));
                preferences.edit().putInt("fundo", 4).apply();
                break;
            case 4:
                fundo.setBackground(activity.getResources().getDrawable(R.drawable.sp_4));
                preferences.edit().putInt("fundo", 5).apply();
                break;
            case 5:
                fundo.setBackground(activity.getResources().getDrawable(R.drawable.sp_5));
                preferences.edit().putInt("fundo", 6).apply();
                break;
            case 6:
                fundo.setBackground(activity.getResources().getDrawable(R.drawable.sp_6));
                preferences.edit().putInt("fundo", 7).apply();
                break;
            case 7:
                fundo.setBackground(activity.getResources().getDrawable(R.drawable.sp_7));
                preferences.edit().putInt("fundo", 8).apply();
                break;
            case 8:
                fundo.setBackground(activity.getResources().getDrawable(R.drawable.sp_8));
                preferences.edit().putInt("fundo", 1).apply();
                break;
        }

    }


    /**
     * True only when no entry is PERMISSION_DENIED; an empty array also yields true. The loop
     * stops at the first denial.
     */
    public static boolean checkGrantedPermissions(int[] grantResults) {
        boolean granted = true;
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                granted = false;
                break;
            }
        }
        return granted;
    }

    /**
     * Keeps the view's current typeface family and adds bold, returning the same view so calls can
     * be chained.
     */
    public static TextView setBoldText(TextView holderTitle) {

        holderTitle.setTypeface(holderTitle.getTypeface(), Typeface.BOLD);
        return holderTitle;
    }

    /**
     * Opens the system settings page for this app's own package, where the user can grant
     * permissions refused earlier. NO_HISTORY and EXCLUDE_FROM_RECENTS keep that page out of the
     * back stack and the recents list, and NEW_TASK starts it in its own task. A null activity
     * does nothing.
     */
    public static void startInstalledAppDetailsActivity(final Activity context) {
        if (context == null) {
            return;
        }

        final Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setData(Uri.parse("package:" + context.getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * Returns true only when both storage permissions are already granted. Otherwise it asks for
     * just the denied ones under STORAGE_PERMISSIONS and returns false before the user answers.
     * The answer arrives in the fragment's onRequestPermissionsResult, where the caller has to
     * retry. The fragment must be attached, since its activity is used for the checks. The
     * Fragment checks below follow this pattern with other permission sets and codes.
     */
    @SuppressLint("NewApi")
    public static boolean checkStoragePermissions(Fragment fragment) {
        boolean ok = false;
        int hasWriteExternalPermission = ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission
                .WRITE_EXTERNAL_STORAGE);
        int hasReadExternalPermission = ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission
                .READ_EXTERNAL_STORAGE);
        List<String> permissions = new ArrayList<>();

        if (hasWriteExternalPermission == PackageManager.PERMISSION_DENIED)
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasReadExternalPermission == PackageManager.PERMISSION_DENIED)
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);

        if (permissions.size() > 0) {
            String[] array = new String[permissions.size()];
            fragment.requestPermissions(permissions.toArray(array), STORAGE_PERMISSIONS);
        } else
            ok = true;
        return ok;
    }

    /**
     * Same storage check for an activity; here the answer goes to the activity's
     * onRequestPermissionsResult. Activity.requestPermissions is an API 23 method.
     */
    @SuppressLint("NewApi")
    public static boolean checkStoragePermissions(Activity activity) {
        boolean ok = false;
        int hasWriteExternalPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission
                .WRITE_EXTERNAL_STORAGE);
        int hasReadExternalPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission
                .READ_EXTERNAL_STORAGE);
        List<String> permissions = new ArrayList<>();

        if (hasWriteExternalPermission == PackageManager.PERMISSION_DENIED)
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasReadExternalPermission == PackageManager.PERMISSION_DENIED)
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);

        if (permissions.size() > 0) {
            String[] array = new String[permissions.size()];
            activity.requestPermissions(permissions.toArray(array), STORAGE_PERMISSIONS);
        } else
            ok = true;
        return ok;
    }

    /**
     * Needs both read and write calendar access and requests whichever are missing under
     * CALENDAR_PERMISSIONS.
     */
    @SuppressLint("NewApi")
    public static boolean checkCalendarPermissions(Fragment fragment) {
        boolean ok = false;
        int hasWriteCalendarPermission = ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission
                .WRITE_CALENDAR);
        int hasReadCalendarPermission = ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission
                .READ_CALENDAR);
        List<String> permissions = new ArrayList<>();

        if (hasWriteCalendarPermission == PackageManager.PERMISSION_DENIED)
            permissions.add(Manifest.permission.WRITE_CALENDAR);
        if (hasReadCalendarPermission == PackageManager.PERMISSION_DENIED)
            permissions.add(Manifest.permission.READ_CALENDAR);

        if (permissions.size() > 0) {
            String[] array = new String[permissions.size()];
            fragment.requestPermissions(permissions.toArray(array), CALENDAR_PERMISSIONS);
        } else
            ok = true;
        return ok;
    }

    /**
     * Only fine location is checked; when it is denied, that single permission is requested under
     * LOCATION_PERMISSIONS.
     */
    @SuppressLint("NewApi")
    public static boolean checkLocationPermissions(Fragment fragment) {
        boolean ok = false;
        int hasLocationPermission = ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission
                .ACCESS_FINE_LOCATION);
        List<String> permissions = new ArrayList<>();

        if (hasLocationPermission == PackageManager.PERMISSION_DENIED)
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);

        if (permissions.size() > 0) {
            String[] array = new String[permissions.size()];
            fragment.requestPermissions(permissions.toArray(array), LOCATION_PERMISSIONS);
        } else
            ok = true;
        return ok;
    }

    /**
     * Checks fine location and camera together and requests any that are missing under
     * AR_PERMISSIONS, the code a caller must match before retrying startMapAR.
     */
    @SuppressLint("NewApi")
    public static boolean checkLocationAndCameraPermissions(Fragment fragment) {
        boolean ok = false;
        int hasLocationPermission = ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission
                .ACCESS_FINE_LOCATION);
        int hascameraPermission = ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission
                .CAMERA);
        List<String> permissions = new ArrayList<>();

        if (hasLocationPermission == PackageManager.PERMISSION_DENIED)
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);

        if (hascameraPermission == PackageManager.PERMISSION_DENIED)
            permissions.add(Manifest.permission.CAMERA);

        if (permissions.size() > 0) {
            String[] array = new String[permissions.size()];
            fragment.requestPermissions(permissions.toArray(array), AR_PERMISSIONS);
        } else
            ok = true;
        return ok;
    }

    /**
     * Requests whichever of write storage, read storage and camera are missing under
     * PHOTO_PERMISSIONS; with all three granted it returns true without a request.
     */
    @SuppressLint("NewApi")
    public static boolean checkPhotoPermissions(Fragment fragment) {
        boolean ok = false;
        int hasWriteExternalPermission = ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission
                .WRITE_EXTERNAL_STORAGE);
        int hasReadExternalPermission = ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission
                .READ_EXTERNAL_STORAGE);
        int hasCameraPermission = ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission
                .CAMERA);
        List<String> permissions = new ArrayList<>();

        if (hasWriteExternalPermission == PackageManager.PERMISSION_DENIED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (hasReadExternalPermission == PackageManager.PERMISSION_DENIED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (hasCameraPermission == PackageManager.PERMISSION_DENIED) {
            permissions.add(Manifest.permission.CAMERA);
        }

        if (permissions.size() > 0) {
            String[] array = new String[permissions.size()];
            fragment.requestPermissions(permissions.toArray(array), PHOTO_PERMISSIONS);
        } else
            ok = true;
        return ok;
    }

    /**
     * Same three permissions as checkPhotoPermissions, but the request uses
     * REALIDADEAUMENTADA_PERMISSIONS so its answer can be told apart.
     */
    @SuppressLint("NewApi")
    public static boolean checkRealidadeAumentadaPermissions(Fragment fragment) {
        boolean ok = false;
        int hasWriteExternalPermission = ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission
                .WRITE_EXTERNAL_STORAGE);
        int hasReadExternalPermission = ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission
                .READ_EXTERNAL_STORAGE);
        int hasCameraPermission = ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission
                .CAMERA);
        List<String> permissions = new ArrayList<>();

        if (hasWriteExternalPermission == PackageManager.PERMISSION_DENIED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (hasReadExternalPermission == PackageManager.PERMISSION_DENIED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (hasCameraPermission == PackageManager.PERMISSION_DENIED) {
            permissions.add(Manifest.permission.CAMERA);
        }

        if (permissions.size() > 0) {
            String[] array = new String[permissions.size()];
            fragment.requestPermissions(permissions.toArray(array), REALIDADEAUMENTADA_PERMISSIONS);
        } else
            ok = true;
        return ok;
    }

    /**
     * Camera only, requested under TAKE_PHOTO_PERMISSIONS.
     */
    @SuppressLint("NewApi")
    public static boolean checkTakePhotoPermissions(Fragment fragment) {
        boolean ok = false;
        int hasCameraPermission = ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission
                .CAMERA);
        List<String> permissions = new ArrayList<>();

        if (hasCameraPermission == PackageManager.PERMISSION_DENIED) {
            permissions.add(Manifest.permission.CAMERA);
        }

        if (permissions.size() > 0) {
            String[] array = new String[permissions.size()];
            fragment.requestPermissions(permissions.toArray(array), TAKE_PHOTO_PERMISSIONS);
        } else
            ok = true;
        return ok;
    }


    /**
     * Computes the largest power-of-two sample size that keeps both halved dimensions above the requested size
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        // Uses outWidth and outHeight, so options must already hold the source bounds. Example: a
        // 4000x3000 image with 500x500 requested halves to 2000x1500. Both exceed 500, so the size
        // becomes 2, and 1000 and 750 still exceed, so it becomes 4. Then 500 is not above 500 and
        // the loop stops, giving 4 and a 1000x750 decode. An image already within the request
        // returns 1.
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Maps the whole source rectangle onto newWidth by newHeight with ScaleToFit.FILL, which
     * scales each axis on its own, so the aspect ratio is not kept. For example, 200x100 resized
     * to 100x100 is halved horizontally only. The true flag enables bilinear filtering.
     */
    public static Bitmap resizeBitmap(Bitmap srcBmp, int newWidth, int newHeight) {
        Bitmap dstBmp = null;
        Matrix m = new Matrix();

        if (srcBmp != null) {
            RectF inRect = new RectF(0, 0, srcBmp.getWidth(), srcBmp.getHeight());
            RectF outRect = new RectF(0, 0, newWidth, newHeight);

            m.setRectToRect(inRect, outRect, Matrix.ScaleToFit.FILL);

            dstBmp = Bitmap.createBitmap(srcBmp, 0, 0, srcBmp.getWidth(), srcBmp.getHeight(), m, true);
            // The source is recycled, so callers must not use srcBmp after this returns, unless
            // createBitmap gave it back unchanged (same size). A null source returns null.
            if (dstBmp != srcBmp) srcBmp.recycle();
        }

        return dstBmp;
    }

    /**
     * Binds the user area to one of two states chosen by REGISTADO. When registered, it shows the
     * stored profile image lightly tinted, and a click logs out. The Facebook session ends, the
     * stored account keys are removed, the image turns dark grey, TraceService stops if inService
     * was set, and the method calls itself to rebind. When not registered, it shows a fixed
     * drawable, a click opens Login, and USER_PROFILE_IMG is reset to empty.
     */
    public static void setRegisterButton(final Activity activity, final SharedPreferences preferences, ImageLoader
            imageLoader, final DisplayImageOptions optionsRounded) {

        LinearLayout registorUser = activity.findViewById(R.id.user_area);
        if (preferences.getBoolean("REGISTADO", false)) {

            registorUser.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (LoginManager.getInstance() != null) {
                        LoginManager.getInstance().logOut();
                    }
                    SharedPreferences.Editor edit = preferences.edit();
                    edit.putBoolean("REGISTADO", false);
                    edit.remove("MYUSERNAME");
                    edit.remove("MYPASSWORD");
                    edit.remove("MYUSERID");
                    edit.remove("MYUSEREMAIL");
                    edit.remove("TRACEVISIBLE");
                    edit.remove("USER_PROFILE_IMG");
                    ImageView img = activity.findViewById(R.id.user_image);
                    img.setColorFilter(Color.argb(255, 65, 65, 65));
                    if (preferences.getBoolean("inService", false)) {
                        Intent i = new Intent(activity, TraceService.class);
                        activity.stopService(i);
                        edit.putBoolean("inService", false);
                    }
                    // apply must come before the recursive call. It updates the in-memory
                    // preferences at once, so the call reads REGISTADO as false and takes the
                    // logged-out branch.
                    edit.apply();

                    setRegisterButton(activity, preferences, imageLoader, optionsRounded);

                }
            });
            // The shared ImageLoader gets a default configuration on first use; this guard skips
            // init when it is already set up.
            if (!imageLoader.isInited()) {
                imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
            }
            imageLoader.displayImage(preferences.getString("USER_PROFILE_IMG", ""), (ImageView) activity
                    .findViewById(R.id.user_image), optionsRounded);
            ImageView img = activity.findViewById(R.id.user_image);
            img.setColorFilter(Color.argb(50, 255, 255, 255));


        } else {

            if (!imageLoader.isInited()) {
                imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
            }
            imageLoader.displayImage("drawable://2131231036", (ImageView) activity.findViewById(R.id
                    .user_image), optionsRounded);

            // The click handler casts activity to MainActivity, so this branch needs that host
            // activity.
            registorUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) activity).performTransaction(new Login());
                }
            });

            SharedPreferences.Editor edit = preferences.edit();
            edit.putString("USER_PROFILE_IMG", "");
            edit.apply();

        }

    }

    /**
     * Opens the calendar only when both calendar permissions are already held. Otherwise the check
     * has just fired a request, and nothing opens until the caller tries again after the
     * CALENDAR_PERMISSIONS result. The fragment must be hosted by MainActivity.
     */
    public static void startCalendar(Fragment fragment) {
        if (checkCalendarPermissions(fragment)) {
            ((MainActivity) fragment.getActivity()).performTransaction(new CalendarMain());
        }
    }

    /**
     * Same pattern with the storage check, leading to the image grid; the retry follows the
     * STORAGE_PERMISSIONS result.
     */
    public static void startGallery(Fragment fragment) {
        if (checkStoragePermissions(fragment)) {
            ((MainActivity) fragment.getActivity()).performTransaction(new ImageGrid());
        }
    }


    /**
     * Needs storage and camera through checkPhotoPermissions; the retry follows the
     * PHOTO_PERMISSIONS result.
     */
    public static void takePhoto(Fragment fragment) {
        if (Utils.checkPhotoPermissions(fragment))
            ((MainActivity) fragment.getActivity()).performTransaction(new TakeAPhoto());
    }

    /**
     * Starts VideoPlayback as a new activity through MainActivity once the storage-and-camera
     * check passes.
     */
    public static void openRealidadeAumentada(Fragment fragment) {
        if (Utils.checkRealidadeAumentadaPermissions(fragment))
            ((MainActivity) fragment.getActivity()).startNewIntent(VideoPlayback.class);
    }

    /**
     * Because && short-circuits, checkPlayServices runs only once location is granted.
     * IS_FRIENDS_TRACE, compared case-insensitively with TRUE, selects the friends map; any other
     * value or an absent key selects the public map.
     */
    public static void startMap(Fragment fragment) {
        if (checkLocationPermissions(fragment) && ((MainActivity) fragment.getActivity()).checkPlayServices()) {
            if (App.getInstance().getPreferences().getString("IS_FRIENDS_TRACE", "FALSE").equalsIgnoreCase("TRUE"))
                ((MainActivity) fragment.getActivity()).startNewIntent(TraceFriendsMap.class);
            else
                ((MainActivity) fragment.getActivity()).startNewIntent(TracePublicMap.class);
        }
    }

    /**
     * The AR activity starts only when location and camera are both held; otherwise the retry
     * follows AR_PERMISSIONS.
     */
    public static void startMapAR(Fragment fragment) {
        if (checkLocationAndCameraPermissions(fragment))
            ((MainActivity) fragment.getActivity()).startNewIntent(ARActivity.class);
    }

    /**
     * Passes INFO_THEME to the paged list fragment as an argument under the same key and shows it
     * through performTransaction.
     */
    public static void createList(MainActivity activity, String INFO_THEME) {

        ViewPagerWithList smallList = new ViewPagerWithList();
        Bundle b = new Bundle();
        b.putString("INFO_THEME", INFO_THEME);
        smallList.setArguments(b);
        activity.performTransaction(smallList);

    }

    /**
     * Same flow as createList, but it opens the detailed list.
     */
    public static void createDetailedList(MainActivity activity, String INFO_THEME) {

        DetailedList detailedList = new DetailedList();
        Bundle b = new Bundle();
        b.putString("INFO_THEME", INFO_THEME);
        detailedList.setArguments(b);
        activity.performTransaction(detailedList);

    }

    /**
     * Opens the Webview fragment only while online. INFO_THEME and PREFS_ID always go into its
     * arguments, and PARAM_NUM only when non-null, so the fragment must handle its absence.
     * Offline, a warning is shown with DO_NOTHING, so Ok just closes it.
     */
    public static void createWebview(MainActivity activity, String INFO_THEME, Integer PARAM_NUM, String
            PREFS_ID) {

        if (isOnline(activity)) {
            Bundle b = new Bundle();
            b.putString("INFO_THEME", INFO_THEME);
            b.putString("PREFS_ID", PREFS_ID);
            // putInt takes an int, so unboxing a null Integer without this check would throw
            // NullPointerException.
            if (PARAM_NUM != null) {
                b.putInt("PARAM_NUM", PARAM_NUM);
            }
            Fragment webview = new Webview();
            webview.setArguments(b);
            activity.performTransaction(webview);
        } else
            Utils.showDialog(activity, activity.getString(R.string.no_internet_menu), Utils
                    .DO_NOTHING);
    }

    /**
     * Identical flow to createWebview, but the fragment shown is WebviewSimple.
     */
    public static void createWebviewSimple(MainActivity activity, String INFO_THEME, Integer PARAM_NUM, String
            PREFS_ID) {

        if (isOnline(activity)) {
            Bundle b = new Bundle();
            b.putString("INFO_THEME", INFO_THEME);
            b.putString("PREFS_ID", PREFS_ID);
            if (PARAM_NUM != null) {
                b.putInt("PARAM_NUM", PARAM_NUM);
            }
            Fragment webviewSimple = new WebviewSimple();
            webviewSimple.setArguments(b);
            activity.performTransaction(webviewSimple);
        } else
            Utils.showDialog(activity, activity.getString(R.string.no_internet_menu), Utils
                    .DO_NOTHING);
    }

    /**
     * Opens a Form with INFO_THEME as its only argument; unlike the web views, it makes no
     * connectivity check.
     */
    public static void createForm(MainActivity activity, String INFO_THEME) {

        Form form = new Form();
        Bundle b = new Bundle();
        b.putString("INFO_THEME", INFO_THEME);

        form.setArguments(b);
        activity.performTransaction(form);
    }

    /**
     * Compares the installed versionCode with the newest one stored as a string under
     * AndroidVersionCode. An absent key gives 0, so no dialog appears. With 41 installed and 42
     * stored, the dialog appears, and its update button opens the store page for this package. Any
     * failure, such as NumberFormatException from a non-numeric value, is caught and logged.
     */
    public static void verifyIfUpdateIsAvailable(Context context) {
        try {
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            int newestUpdate = Integer.parseInt(App.getInstance().getPreferences().getString("AndroidVersionCode", "0"));

            if (newestUpdate > versionCode) {
                new AlertDialog.Builder(context)
                        .setMessage("Está disponível uma atualização na loja.")
                        .setPositiveButton("Atualizar", (dialog, which) -> {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
                            context.startActivity(intent);
                            dialog.dismiss();
                        })
                        .setNegativeButton("Fechar", null)
                        .show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /*
     * Encodes the bitmap as JPEG, lowering the quality until it is no larger than 3 MB, and returns it as Base64.
     * */
    public static String getImageBase64(Bitmap bm) {
        // The limit is 10 * 1024 * 1024 * 0.3 = 3,145,728 bytes. Each pass compresses the original
        // bitmap again at 15 points lower quality: 100, 85, 70 and so on. Base64.DEFAULT inserts
        // line breaks, and the text is about four thirds of the byte count.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 100;
        bm.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        while (baos.size() > 10 * 1024 * 1024 * 0.3) {
            // A fresh stream is needed because compress appends; reusing baos would measure the
            // old bytes plus the new ones.
            baos = new ByteArrayOutputStream();
            quality -= 15;
            bm.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Queries the media DATA column for contentUri and returns the first row's value as a file
     * path. managedQuery lets the activity manage the cursor's lifecycle, so the cursor is left
     * open here.
     */
    public static String getRealPathFromURI(Uri contentUri, Activity context) {

        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

}
