/*
 * UI tests for the social wall, reached through MainActivity's third menu entry. They cover
 * SocialFeed for approved posts, PersonalFeed for the logged-in user's own posts, PostComments,
 * NewPost and EditPost. loggedIn writes session state straight into App's preferences, openWall
 * and openNewPost navigate, and row forces a measure and layout so getChildAt returns drawn rows.
 * Results are checked twice: on screen through rows, dialogs and toasts, and on the back office
 * through post, which scans rows("feed") by ROW_ID. Alerts and the options popup are reached
 * through Robolectric shadows, and picker and camera results are injected with receiveResult.
 */
package pt.aldalor.thesam.social;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import pt.aldalor.thesam.App;
import pt.aldalor.thesam.MainActivity;
import pt.aldalor.thesam.R;
import pt.aldalor.thesam.TestSupport;
import pt.aldalor.thesam.bd.FeedElement;
import pt.aldalor.thesam.login.Login;
import pt.aldalor.thesam.social_feed.EditPost;
import pt.aldalor.thesam.social_feed.NewPost;
import pt.aldalor.thesam.social_feed.PersonalFeed;
import pt.aldalor.thesam.social_feed.PostComments;
import pt.aldalor.thesam.social_feed.SocialFeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The social wall (menu entry 3): the event's posts, likes, comments, own posts, new and edited posts. */
@RunWith(RobolectricTestRunner.class)
public class SocialWallTest extends TestSupport {

    /** Row i of a fragment's list as the list draws it, once it has rows. */
    static View row(Fragment f, int i) throws Exception {
        // android.R.id.list is the id a ListFragment gives its list.
        ListView list = f.getView().findViewById(android.R.id.list);
        // Waiting for more than i adapter items guarantees position i exists before it is drawn.
        waitFor("the posts", () -> list.getAdapter() != null && list.getAdapter().getCount() > i);
        // An exact height of 30000 pixels lays out every row at once, so child i equals adapter
        // position i with no scrolling. A shorter height could leave child i null or at another
        // position.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 30000);
        return list.getChildAt(i);
    }

    JSONObject post(int id) throws Exception {
        JSONArray all = rows("feed");
        // The scan is linear, and the method returns null when no row carries that ROW_ID, as
        // after a delete.
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getInt("ROW_ID") == id) return all.getJSONObject(i);
        return null;
    }

    /** Ana's session, as the login code stores it. */
    static void loggedIn() {
        // REGISTADO true and MYUSERID 1 make user 1 the author that PersonalFeed and new posts
        // use.
        App.getInstance().getPreferences().edit().putBoolean("REGISTADO", true).putInt("MYUSERID", 1)
                .putString("MYUSERNAME", "Ana Silva").putString("MYUSEREMAIL", "ana.silva@exemplo.pt")
                .putString("USER_PROFILE_IMG", "https://backend.example/files/user1.png").apply();
    }

    static MainActivity openWall(boolean own) throws Exception {
        MainActivity main = openMain();
        tap(main, R.id.line1_bt3);
        // When own is true, publicacoes opens PersonalFeed. Otherwise, mural opens SocialFeed.
        main.findViewById(own ? R.id.publicacoes : R.id.mural).performClick();
        return main;
    }

    static int count(Fragment f) {
        // This expects the adapter to be set already, so callers use row first to wait for posts.
        return ((ListView) f.getView().findViewById(android.R.id.list)).getAdapter().getCount();
    }

    /** Taps entry i of the edit/delete menu of a post of one's own. */
    static void option(View row, int i) {
        // options opens a popup window whose content is a ListView. In these tests, entry 0 edits
        // and entry 1 deletes.
        row.findViewById(R.id.options).performClick();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The click goes through a view built by the adapter for position i, with i passed as both
        // position and id.
        menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
    }

    static AlertDialog latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message() {
        // This reads the message of the latest alert, so it must only follow a step that showed
        // one.
        return shadowOf(latestAlert()).getMessage().toString();
    }

    /** The wall's add-post row, for Ana. */
    static NewPost openNewPost() throws Exception {
        loggedIn();
        MainActivity main = openWall(false);
        SocialFeed feed = onTop(main, SocialFeed.class);
        // Waits for at least one post before add_post is tapped.
        row(feed, 0);
        feed.getView().findViewById(R.id.add_post).performClick();
        return onTop(main, NewPost.class);
    }

    @Test
    public void wallListsApprovedPostsAndSendsAGuestToLogin() throws Exception {
        MainActivity main = openWall(false);
        SocialFeed feed = onTop(main, SocialFeed.class);
        // Waiting for row 1 first ensures both posts have loaded before the count is checked.
        row(feed, 1);
        assertEquals(2, count(feed));
        View first = row(feed, 0);
        assertEquals("Vista da meta em Braga.", text(first, R.id.text));
        // The author's name is followed by the R.string.shared text.
        assertEquals("Ana Maria Silva " + main.getString(R.string.shared), text(first, R.id.post_user_name));
        assertEquals("Bruno Costa:", text(first, R.id.comment1_username)); // a commenter without a photo
        // A commenter without a photo leaves the comment photo view with no drawable.
        assertNull(((ImageView) first.findViewById(R.id.comment1_userphoto)).getDrawable());
        // For a guest, add_post is hidden.
        assertEquals(View.GONE, feed.getView().findViewById(R.id.add_post).getVisibility());

        // A guest's like opens an alert asking for login, and confirming it puts Login on top.
        first.findViewById(R.id.like_post).performClick();
        assertEquals(main.getString(R.string.login_needed), message());
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        onTop(main, Login.class);
    }

    /** A row made for the first post is reused for the second while the first post's photo still loads. */
    static void reusedRowKeepsTheLaterPhoto(Fragment f) throws Exception {
        ListView list = f.getView().findViewById(android.R.id.list);
        // Once both loading indicators are gone, both photos have arrived at least once.
        waitFor("the photos", () -> row(f, 0).findViewById(R.id.loading).getVisibility() == View.GONE
                && row(f, 1).findViewById(R.id.loading).getVisibility() == View.GONE);
        // The first post's photo has to come from the server again; the second's is in memory.
        Picasso.with(f.getContext()).invalidate(((FeedElement) list.getAdapter().getItem(0)).getPhoto());
        // A fresh row is built for position 0 and then reused for position 1. Position 1's photo
        // is shown from memory at once, while position 0's reload is still on its way.
        View reused = list.getAdapter().getView(0, null, list);
        list.getAdapter().getView(1, reused, list);
        Drawable shown = ((ImageView) reused.findViewById(R.id.image)).getDrawable();
        // Two seconds lets the invalidated photo's request finish. If it were applied to the
        // reused row, the drawable would change.
        long end = System.currentTimeMillis() + 2000;
        waitFor("the first photo's time", () -> System.currentTimeMillis() > end);
        assertSame(shown, ((ImageView) reused.findViewById(R.id.image)).getDrawable());
    }

    @Test
    public void aReusedRowKeepsItsOwnPhotoOnTheWallAndInOwnPosts() throws Exception {
        // This gives user 1 a second photo post, so PersonalFeed also has a row 1 to reuse a row
        // into.
        admin("feed", "{\"ROW_ID\": 4, \"user_id\": 1, \"text\": \"O pódio.\", \"photo\": \"/files/post4.png\", "
                + "\"created\": \"2030-08-09T18:00:00\", \"approved\": true, \"likes\": [], \"comments\": []}");
        loggedIn();
        MainActivity main = openWall(false);
        reusedRowKeepsTheLaterPhoto(onTop(main, SocialFeed.class));
        // Back returns to the screen holding publicacoes, so the same check can run on the user's
        // own posts.
        main.onBackPressed();
        main.findViewById(R.id.publicacoes).performClick();
        reusedRowKeepsTheLaterPhoto(onTop(main, PersonalFeed.class));
    }

    @Test
    public void likeDislikeCommentSeeAllAndDeleteReachTheServer() throws Exception {
        loggedIn();
        MainActivity main = openWall(false);
        SocialFeed feed = onTop(main, SocialFeed.class);

        // Like and dislike Ana's own post (no likes yet).
        assertEquals(main.getString(R.string.no_likes), text(row(feed, 0), R.id.likes));
        row(feed, 0).findViewById(R.id.like_post).performClick();
        // After the like, the label reads "1 " plus the likes text, the liked marker shows, and
        // the back office holds one like on post 2.
        waitFor("the like", () -> text(row(feed, 0), R.id.likes).equals("1 " + main.getString(R.string.likes)));
        assertEquals(View.VISIBLE, row(feed, 0).findViewById(R.id.liked).getVisibility());
        assertEquals(1, post(2).getJSONArray("likes").length());
        // A second tap on a liked post removes the like, bringing both the label and the back
        // office count back to none.
        row(feed, 0).findViewById(R.id.like_post).performClick();
        waitFor("the dislike", () -> text(row(feed, 0), R.id.likes).equals(main.getString(R.string.no_likes)));
        assertEquals(0, post(2).getJSONArray("likes").length());

        // Two comments on Bruno's post (two already, one his own): each shows at once, then "see all" opens the four.
        for (String comment : new String[]{"Estive lá!", "Que saudades."}) {
            // Each comment goes through the alert's comment_box, and the newest one shows at once
            // in the comment1 slot.
            row(feed, 1).findViewById(R.id.comment_post).performClick();
            AlertDialog box = latestAlert();
            ((EditText) box.findViewById(R.id.comment_box)).setText(comment);
            box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor("the comment", () -> text(row(feed, 1), R.id.comment1_text).equals(comment));
        }
        // The two existing comments plus the two added make four.
        assertEquals(4, post(1).getJSONArray("comments").length());
        // After the second comment, the previous newest moves down to comment2.
        assertEquals("Estive lá!", text(row(feed, 1), R.id.comment2_text));
        // ver_mais opens PostComments with all four comments, newest at row 0 and oldest at row 3.
        row(feed, 1).findViewById(R.id.ver_mais).performClick();
        PostComments comments = onTop(main, PostComments.class);
        assertEquals("Foi mesmo bom!", text(row(comments, 2), R.id.comment_text));
        assertEquals("Que saudades.", text(row(comments, 0), R.id.comment_text));
        assertEquals("Obrigado pela companhia!", text(row(comments, 3), R.id.comment_text));
        // Made again after the app was stopped, the screen reads its comments from a parcel.
        Parcel parcel = Parcel.obtain();
        // Writing the arguments to a Parcel and reading them back imitates restoring the screen,
        // so PostComments must rebuild from its Bundle alone. setDataPosition(0) rewinds before
        // reading.
        comments.getArguments().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        PostComments restored = new PostComments();
        restored.setArguments(parcel.readBundle(PostComments.class.getClassLoader()));
        parcel.recycle();
        main.performTransaction(restored);
        // Waits until the restored screen is on top and has created its view.
        waitFor("the restored comments", () -> top(main) == restored && restored.getView() != null);
        assertEquals("Que saudades.", text(row(restored, 0), R.id.comment_text));

        // Delete from the user's own posts.
        main.onBackPressed();
        main.onBackPressed();
        main.onBackPressed();
        main.findViewById(R.id.publicacoes).performClick();
        PersonalFeed own = onTop(main, PersonalFeed.class);
        // Option 1 deletes, after a confirmation alert carrying the delete_post text.
        option(row(own, 0), 1);
        assertEquals(main.getString(R.string.delete_post), message());
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting the only own post shows status_message with no_publishes_yet, and row 2 is gone
        // from the back office.
        waitFor("the empty list", () -> own.getView().findViewById(R.id.status_message).getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.no_publishes_yet), text(own.getView(), R.id.status_message));
        assertEquals(null, post(2));
    }

    @Test
    public void ownPostsListOnlyTheUsersPostsAndEditSavesTheText() throws Exception {
        loggedIn();
        MainActivity main = openWall(true);
        PersonalFeed own = onTop(main, PersonalFeed.class);
        View mine = row(own, 0);
        // Only post 2 belongs to user 1 in the initial feed.
        assertEquals(1, count(own));
        assertEquals("Vista da meta em Braga.", text(mine, R.id.text));

        // Option 0 opens EditPost, prefilled with the post's current text.
        option(mine, 0);
        EditPost edit = onTop(main, EditPost.class);
        EditText box = edit.getView().findViewById(R.id.comment_text);
        assertEquals("Vista da meta em Braga.", box.getText().toString());
        box.setText("Vista da meta em Braga, ao fim da tarde.");
        edit.getView().findViewById(R.id.add_post).performClick();

        // Saving returns to PersonalFeed showing the new text, shows the success_post_edit toast
        // and updates the back office row.
        waitFor("the edited post", () -> top(main) instanceof PersonalFeed
                && text(row(own, 0), R.id.text).equals("Vista da meta em Braga, ao fim da tarde."));
        assertEquals(main.getString(R.string.success_post_edit), ShadowToast.getTextOfLatestToast());
        assertEquals("Vista da meta em Braga, ao fim da tarde.", post(2).getString("text"));
    }

    @Test
    public void newPostWithAGalleryPhotoIsSavedAndShownOnTheWall() throws Exception {
        NewPost newPost = openNewPost();
        MainActivity main = (MainActivity) newPost.getActivity();

        // A file that is no image is not taken.
        newPost.getView().findViewById(R.id.add_photo).performClick();
        // In the add_photo chooser, item 1 starts the gallery pick and item 0 the camera, as these
        // tests use them.
        shadowOf(latestAlert()).clickOnItem(1);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        Uri broken = Uri.parse("content://media/external/images/media/6");
        // With invalid data disallowed, decoding bytes that are not an image yields no bitmap, so
        // chosen_photo must stay empty.
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no bitmap from it
        shadowOf(main.getContentResolver()).registerInputStream(broken, new ByteArrayInputStream("not an image".getBytes()));
        // receiveResult delivers the picked Uri back to the activity as the result of the pick
        // intent.
        shadowOf(main).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(broken));
        assertNull(((ImageView) newPost.getView().findViewById(R.id.chosen_photo)).getDrawable());

        newPost.getView().findViewById(R.id.add_photo).performClick();
        shadowOf(latestAlert()).clickOnItem(1);
        pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40 by 30 bitmap compressed to PNG at quality 100 gives valid image bytes for the
        // content resolver to return.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(main.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(main).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(photo));
        assertNotNull(((ImageView) newPost.getView().findViewById(R.id.chosen_photo)).getDrawable());

        ((EditText) newPost.getView().findViewById(R.id.comment_text)).setText("Bom dia do cais!");
        newPost.getView().findViewById(R.id.add_post).performClick();
        // The stand-in's own posts are dated 2030, so the new one is listed after them.
        waitFor("the new post on the wall", () -> top(main) instanceof SocialFeed
                && text(row(top(main), 2), R.id.text).equals("Bom dia do cais!"));
        // The new post's row shows its image.
        assertEquals(View.VISIBLE, row(top(main), 2).findViewById(R.id.image).getVisibility());
        assertEquals(main.getString(R.string.success_post), ShadowToast.getTextOfLatestToast());
        // Rows 1 to 3 already exist, so the new post gets ROW_ID 4, user_id 1 and a photo path
        // under /files/post4.
        JSONObject saved = post(4);
        assertEquals(1, saved.getInt("user_id"));
        assertTrue(saved.getString("photo").contains("/files/post4"));
    }

    @Test
    public void newPostTakesTheCameraPhotoWhenTheCameraAlsoReturnsAnIntent() throws Exception {
        NewPost newPost = openNewPost();
        MainActivity main = (MainActivity) newPost.getActivity();
        // Registering a ResolveInfo makes ACTION_IMAGE_CAPTURE resolve to an activity.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        newPost.getView().findViewById(R.id.add_photo).performClick();
        shadowOf(latestAlert()).clickOnItem(0);
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera writes its photo where MediaStore keeps the new entry.
        File file = new File(main.getCacheDir(), "capture.png");
        // try-with-resources closes the stream, so the PNG is complete before the cursor points at
        // it.
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A one-row cursor with only the MediaStore DATA column answers the resolver's query with
        // the file path. The result intent is empty, so the photo has to come from this entry.
        RoboCursor entry = new RoboCursor();
        entry.setColumnNames(Collections.singletonList(MediaStore.Images.Media.DATA));
        entry.setResults(new Object[][]{{file.getPath()}});
        shadowOf(main.getContentResolver()).setCursor(entry);
        shadowOf(main).receiveResult(capture, android.app.Activity.RESULT_OK, new Intent());
        assertNotNull(((ImageView) newPost.getView().findViewById(R.id.chosen_photo)).getDrawable());
    }

    @Test
    public void postTextMustHaveFiveToThreeHundredCharacters() throws Exception {
        NewPost newPost = openNewPost();
        MainActivity main = (MainActivity) newPost.getActivity();
        EditText box = newPost.getView().findViewById(R.id.comment_text);

        StringBuilder tooLong = new StringBuilder();
        while (tooLong.length() < 301) tooLong.append("festival ");
        // Appending "festival " until the text reaches at least 301 characters overshoots the
        // limit. The field keeps 300, and the counter reads 300/300.
        box.setText(tooLong);
        assertEquals(300, box.length());
        assertEquals("300/300", text(newPost.getView(), R.id.character_count));

        // "Olá!" is four characters, one short of the minimum. The alert shows minimum_caracthers,
        // and the feed stays at three rows.
        box.setText("Olá!");
        newPost.getView().findViewById(R.id.add_post).performClick();
        assertEquals(main.getString(R.string.minimum_caracthers), message());
        assertEquals(3, rows("feed").length());

        // EditPost keeps the same rule.
        App.getInstance().getPreferences().edit().putString("PostComment", "Vista").putInt("PostId", 2).apply();
        // EditPost is opened only after PostComment and PostId are set in preferences for post 2.
        main.performTransaction(new EditPost());
        EditPost edit = onTop(main, EditPost.class);
        ((EditText) edit.getView().findViewById(R.id.comment_text)).setText("Ok");
        edit.getView().findViewById(R.id.add_post).performClick();
        assertEquals(main.getString(R.string.minimum_caracthers), message());
        // A rejected edit keeps EditPost on top and leaves post 2's text unchanged on the back
        // office.
        assertTrue(top(main) instanceof EditPost);
        assertEquals("Vista da meta em Braga.", post(2).getString("text"));

        // Back returns to NewPost. "Olá!!" has exactly five characters, so it is accepted and
        // saved as row 4.
        main.onBackPressed();
        box.setText("Olá!!");
        newPost.getView().findViewById(R.id.add_post).performClick();
        waitFor("the five-character post", () -> rows("feed").length() == 4);
        assertEquals("Olá!!", post(4).getString("text"));
    }
}
