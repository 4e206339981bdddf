/*
 * Shows a scrolling feed of posts and lets a logged-in user like and comment on them. The fragment
 * fetches the feed through getFeed on every resume and on each swipe-to-refresh, and installs a
 * new ListAdapter over the returned FeedElement array each time. The adapter binds each row and
 * wires its like and comment buttons. Those handlers call the server, then change the bound
 * FeedElement in place and call notifyDataSetChanged so getView redraws the rows from the updated
 * fields. Login state is read throughout from the "MYUSERID" preference, where -1 means no
 * session.
 */
package pt.aldalor.thesam.social_feed

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.support.v4.app.ListFragment
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.android.volley.Response
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import java.util.Calendar

import pt.aldalor.thesam.App
import pt.aldalor.thesam.MainActivity
import pt.aldalor.thesam.R
import pt.aldalor.thesam.bd.FeedComment
import pt.aldalor.thesam.bd.FeedElement
import pt.aldalor.thesam.bd.dateAndTimeFormat
import pt.aldalor.thesam.login.Login
import pt.aldalor.thesam.menus.MenuXadrez
import pt.aldalor.thesam.zcustoms.SwipeRefreshCustom
import pt.aldalor.thesam.zcustoms.Utils

/**
 * The fragment builds only the header and the empty or error message itself; all per-post
 * rendering and interaction happen in the nested ListAdapter.
 */
class SocialFeed : ListFragment() {

    /**
     * Builds the header from preferences: the user's name and photo when "MYUSERID" is set, and
     * otherwise hides the add_post entry so a logged-out user cannot start a post.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val rootView = inflater.inflate(R.layout.social_feed, container, false)

        val theme = "MURAL THE SAM"

        Utils.navigationBar(rootView, theme, activity as Activity)

        rootView.findViewById<ImageView>(R.id.bt_back).setOnClickListener {
            activity!!.supportFragmentManager.popBackStack()
        }

        // Replaces the contents of layout_main with MenuXadrez without adding to the back stack,
        // so Back does not return to this feed afterwards.
        rootView.findViewById<LinearLayout>(R.id.user_info).setOnClickListener {
            activity!!.supportFragmentManager.beginTransaction().replace(R.id.layout_main, MenuXadrez()).commit()
        }

        // The cast requires the hosting activity to be MainActivity; the photo permission check
        // runs before NewPost is pushed.
        rootView.findViewById<LinearLayout>(R.id.add_post).setOnClickListener {
            Utils.checkPhotoPermissions(this@SocialFeed)
            (activity as MainActivity).performTransaction(NewPost())
        }

        // -1 is the default returned when no user id is stored, so any other value is treated as a
        // logged-in session.
        if (App.getInstance().preferences.getInt("MYUSERID", -1) != -1){
            rootView.findViewById<TextView>(R.id.user_name).text = App.getInstance().preferences.getString("MYUSERNAME", "")
            // Picasso's centerCrop needs a target size from resize, so 35dp is first converted to
            // pixels for the square avatar.
            val size = Utils.dpToPx(context, 35)
            val url = App.getInstance().preferences.getString("USER_PROFILE_IMG", "")
            Picasso.with(context).load(Uri.parse(url)).resize(size, size).centerCrop().into(rootView.findViewById<ImageView>(R.id.profile_image))
        }else{
            // When logged out, user_name and profile_image keep whatever the layout inflated with.
            rootView.findViewById<LinearLayout>(R.id.add_post).visibility = View.GONE
        }

        return rootView
    }

    /**
     * Reloads on every resume, including when returning from NewPost or PostComments, so new posts
     * and comments appear without a manual refresh.
     */
    override fun onResume() {
        super.onResume()
        // No refresh view is passed here because no swipe spinner needs to be stopped.
        updateFeedItems(view,null)
    }
    /**
     * Requests the feed and, when the response arrives, replaces the adapter and shows
     * status_message for an empty feed or for a failure.
     */
    private fun updateFeedItems(rootView: View?, refreshCustom: SwipeRefreshCustom?) {
        App.getInstance().bo.getFeed(Response.Listener { result : Any? ->
            if (isAdded) {
                // The spinner is stopped before the result is inspected, so it ends on both
                // success and failure.
                refreshCustom?.isRefreshing = false
                // Any Array counts as a successful load; null or any other type is shown as a
                // connection problem.
                if (result != null && result is Array<*>) {
                    // A new adapter is built on every load, so likes and comments added locally to
                    // the previous FeedElement objects are replaced by the server's data.
                    listAdapter = ListAdapter(result as Array<FeedElement>, context!!)
                    // An empty array is a successful load with nothing to show, which is why it
                    // gets a different message from the failure branch.
                    if (result.isEmpty()) {
                        rootView!!.findViewById<TextView>(R.id.status_message).text = getString(R.string.no_publishes_yet)
                        rootView.findViewById<TextView>(R.id.status_message).visibility = View.VISIBLE
                    } else {
                        rootView!!.findViewById<TextView>(R.id.status_message).visibility = View.GONE
                    }
                } else {
                    rootView!!.findViewById<TextView>(R.id.status_message).text = getString(R.string.no_net_has_conection)
                    rootView.findViewById<TextView>(R.id.status_message).visibility = View.VISIBLE
                }
            }
        })
    }

    /**
     * Wires swipe-to-refresh to the list's scroll position and to a feed reload.
     */
    override fun onViewCreated(createdView: View, savedInstanceState: Bundle?) {
        super.onViewCreated(createdView, savedInstanceState)
        listView.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
            }

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                // Take the top view of the children and calculate it's top y position (0 if
                // there are no children)
                val topRowVerticalPosition = if (listView.childCount == 0) 0 else listView.getChildAt(0).top
                // ... and enable the Swipe to Refresh if it's the first item and the top position is 0.
                createdView.findViewById<SwipeRefreshCustom>(R.id.refresh).isEnabled = firstVisibleItem == 0 && topRowVerticalPosition >= 0
            }
        })
        // Passing the refresh view lets updateFeedItems turn its spinner off once the response
        // arrives.
        createdView.findViewById<SwipeRefreshCustom>(R.id.refresh).setOnRefreshListener {
            updateFeedItems(createdView, createdView.findViewById<SwipeRefreshCustom>(R.id.refresh))
        }
    }

    /**
     * Adapter over a fixed array; like and comment handlers change its FeedElement objects in
     * place, and notifyDataSetChanged then redraws the rows from them.
     */
    class ListAdapter(private val elements: Array<FeedElement>, val context: Context) : BaseAdapter() {

        /**
         * Rows are recycled through convertView, so every view that differs between posts must be
         * set on every call; otherwise a row keeps the previous post's state.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

            val rootView = convertView ?: LayoutInflater.from(context).inflate(R.layout.social_feed_item, parent, false)

            val item = getItem(position)

            rootView.findViewById<TextView>(R.id.text).text = item.text
            rootView.findViewById<TextView>(R.id.post_date).text = item.date

            // Worked example: 3 likes gives "3 " followed by the likes string; a count of 0 or
            // less shows the no_likes string instead.
            rootView.findViewById<TextView>(R.id.likes).text = if (item.likes > 0) item.likes.toString() + " " + context.getString(R.string.likes) else context.getString(R.string.no_likes)

            // check if user has session
            val userID = App.getInstance().preferences.getInt("MYUSERID", -1)

            // The liked and not_liked icons are toggled only when a session exists.
            if (userID != -1){
                toggleLike(item.liked,rootView)
            }
            // The post image is loaded asynchronously through a Picasso Target kept in the row's
            // tag.
            loadPostImage(item, rootView)

            loadPostUserPhoto(item, rootView)

            // The poster's name is followed by the shared string in one text view.
            rootView.findViewById<TextView>(R.id.post_user_name).text = item.user_name + " " + context.getString(R.string.shared)

            //If there aren't any comments, set them as gone
            showComments(item, rootView)

            // Listeners are set again on every bind so their closures capture this row's current
            // item rather than the one it showed before recycling.
            setLikeAndCommentButtons(rootView, item, userID)

            return rootView
        }



        /**
         * Each button first checks connectivity, then the session; only then does it call the
         * server, and state is changed only when the response is null.
         */
        private fun setLikeAndCommentButtons(rootView: View, item: FeedElement, userID: Int) {
            rootView.findViewById<ImageView>(R.id.like_post).setOnClickListener {
                //verify internet connection
                if (Utils.isOnline(context)) {
                    val result: Boolean = checkUserHasSession()
                    if (result) {
                        // item.liked chooses between dislikePost and likePost, so one button both
                        // adds and removes the user's like.
                        if (item.liked) { //the user already liked the post (dislike)
                            // A null response is treated as success; any non-null value leaves the
                            // item unchanged and shows the connection toast. Example: likes 5 and
                            // liked true become 4 and false.
                            App.getInstance().bo.dislikePost(item.post_id, App.getInstance().preferences.getInt("MYUSERID", -1), Response.Listener { response : Any? ->
                                if (response == null && rootView != null) {
                                    // decrement count likes
                                    item.likes = item.likes - 1
                                    //not liked
                                    item.liked = false
                                    // Redraws the visible rows, so the likes text and the liked or
                                    // not_liked icon are read again from the changed item.
                                    this.notifyDataSetChanged()
                                } else {
                                    Toast.makeText(context,context.getString(R.string.no_net_has_conection),Toast.LENGTH_SHORT).show()
                                }
                            })
                        } else { // post not liked yet (like)
                            // Example: likes 2 and liked false become 3 and true once the server
                            // responds with null.
                            App.getInstance().bo.likePost(item.post_id, App.getInstance().preferences.getInt("MYUSERID", -1), Response.Listener { response : Any? ->
                                //accepted
                                if (response == null && rootView != null) {
                                    // increment count likes
                                    item.likes = item.likes + 1
                                    //liked
                                    item.liked = true
                                    this.notifyDataSetChanged()
                                } else {
                                    Toast.makeText(context,context.getString(R.string.no_net_has_conection),Toast.LENGTH_SHORT).show()
                                }
                            })
                        }
                    } else {
                        // A logged-out tap offers to open the login screen instead of calling the
                        // server.
                        UserNeedsAuthenticationDialog()
                    }
                } else {
                    // When offline, only an informational dialog is shown and nothing is sent.
                    val dialogo = AlertDialog.Builder(context)
                    dialogo.setMessage(context.getString(R.string.no_internet))
                    dialogo.setNeutralButton(context.getString(R.string.ok), null).show()
                }
            }
            // Opens a dialog holding comment_box; on confirm, the text is sent with commentPost
            // and, on success, inserted locally as the newest comment.
            rootView.findViewById<ImageView>(R.id.comment_post).setOnClickListener {

                if(Utils.isOnline(context)) {
                    val result = checkUserHasSession()
                    if (result) {

                        val inflater = LayoutInflater.from(this.context)
                        // The row is given as parent only so the layout params resolve;
                        // attachToRoot is false, so the box is not added to the row.
                        val comment = inflater.inflate(R.layout.comment_box, rootView as ViewGroup, false)

                        comment.findViewById<EditText>(R.id.comment_box).addTextChangedListener(object : TextWatcher {
                            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                            }

                            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                            }

                            // Deleting a character changes the Editable and runs this watcher
                            // again, so an over-long paste is trimmed one character per pass.
                            // Example: 302 characters become 301, then 300, and that last pass
                            // writes "300/300".
                            override fun afterTextChanged(s: Editable) {
                                val MAX_CHARACTERS=300
                                if (s.length > MAX_CHARACTERS) {
                                    s.delete(s.length - 1, s.length)
                                } else {
                                    comment.findViewById<TextView>(R.id.character_count).text = s.length.toString() + "/" + MAX_CHARACTERS
                                }
                            }
                        })

                        // AlertDialog buttons close the dialog after their handler runs, so the
                        // write_something warning appears after the comment dialog has already
                        // closed.
                        AlertDialog.Builder(this.context)
                                .setTitle(context.getString(R.string.new_post))
                                .setView(comment)
                                .setPositiveButton(context.getString(R.string.comment)) { dialog, _ ->

                                    val textValue = comment.findViewById<EditText>(R.id.comment_box).text.toString()

                                    // Only a completely empty box is rejected; text made only of
                                    // spaces is still sent.
                                    if (textValue.isEmpty()) {
                                        AlertDialog.Builder(this.context)
                                                .setMessage(context.getString(R.string.write_something))
                                                .setNeutralButton(context.getString(R.string.close), null).show()
                                    } else {
                                        // userID is the value read when the row was bound, not
                                        // read again at send time.
                                        App.getInstance().bo.commentPost(item.post_id, userID, textValue, Response.Listener { response : Any? ->
                                            // comment successful
                                            if (response == null) {
                                                // Inserting at index 0 makes the new comment fill
                                                // the comment1 preview. The id is 0 and the date is
                                                // taken from the local clock, since neither comes
                                                // back from the server here.
                                                item.comments.add(0, FeedComment(
                                                        0,
                                                        App.getInstance().preferences.getString("USER_PROFILE_IMG", ""),
                                                        comment.findViewById<EditText>(R.id.comment_box).text.toString(),
                                                        App.getInstance().preferences.getString("MYUSERNAME", ""),
                                                        dateAndTimeFormat.format(Calendar.getInstance().time)))
                                                // Redraws the rows, so the comment previews and the
                                                // see-all count include the new comment.
                                                notifyDataSetChanged()
                                            } else {
                                                Toast.makeText(context, context.getString(R.string.no_net_has_conection),Toast.LENGTH_SHORT).show()
                                            }
                                            dialog.dismiss()
                                        })
                                    }
                                }
                                .setNegativeButton(context.getString(R.string.cancelar), null)
                                .show()
                    }else{
                        UserNeedsAuthenticationDialog()
                    }
                }else {
                    val dialogo = AlertDialog.Builder(this.context)
                    dialogo.setMessage(context.getString(R.string.no_internet))
                    dialogo.setNeutralButton(context.getString(R.string.ok), null).show()
                }
            }
        }

        /**
         * Replaces the main content with MenuXadrez, then adds Login on top with a back-stack
         * entry, so Back from Login lands on MenuXadrez rather than on the feed.
         */
        internal fun UserNeedsAuthenticationDialog() {
            AlertDialog.Builder(this.context)
                    .setMessage(context.getString(R.string.login_needed))
                    .setPositiveButton(context.getString(R.string.init)) { _, _ ->
                        (context as FragmentActivity).supportFragmentManager.beginTransaction().replace(R.id.layout_main, MenuXadrez()).commit()
                        // context is a val, so the cast on the previous line smart-casts it here
                        // to FragmentActivity.
                        context.supportFragmentManager.beginTransaction().add(R.id.layout_main, Login()).addToBackStack(null).commit()
                    }
                    .setNegativeButton(context.getString(R.string.close), null)
                    .show()
        }

        /**
         * Shows up to two comment previews from the front of item.comments, plus a see-all link
         * when there are more than two.
         */
        private fun showComments(item: FeedElement, rootView: View) {

            if (item.comments.isNotEmpty()) {
                // One 35dp pixel size is shared by both comment avatars.
                val size = Utils.dpToPx(context, 35)

                rootView.findViewById<LinearLayout>(R.id.comment1).visibility = View.VISIBLE
                rootView.findViewById<TextView>(R.id.comment1_text).text = item.comments[0].text
                rootView.findViewById<TextView>(R.id.comment1_username).text = "${item.comments[0].user_name}:"
                rootView.findViewById<TextView>(R.id.comment1_date).text = item.comments[0].created
                // An empty or null photo sends null to Picasso instead of trying to parse an empty
                // string into a Uri.
                Picasso.with(context).load(if (item.comments[0].user_photo.isNullOrEmpty()) null else Uri.parse(item.comments[0].user_photo)).resize(size, size).centerCrop().into(rootView.findViewById<ImageView>(R.id.comment1_userphoto))
                if (item.comments.size > 1) {

                    rootView.findViewById<LinearLayout>(R.id.comment2).visibility = View.VISIBLE
                    rootView.findViewById<TextView>(R.id.comment2_text).text = item.comments[1].text
                    rootView.findViewById<TextView>(R.id.comment2_username).text = item.comments[1].user_name + ":"
                    rootView.findViewById<TextView>(R.id.comment2_date).text = item.comments[1].created
                    Picasso.with(context).load(if (item.comments[1].user_photo.isNullOrEmpty()) null else Uri.parse(item.comments[1].user_photo)).resize(size, size).centerCrop().into(rootView.findViewById<ImageView>(R.id.comment2_userphoto))

                } else rootView.findViewById<LinearLayout>(R.id.comment2).visibility = View.GONE

                if (item.comments.size > 2) {
                    // Example: with 5 comments the label is the see_all_comments string followed
                    // by "5)".
                    rootView.findViewById<TextView>(R.id.ver_mais_text).text = context.getString(R.string.see_all_comments) + item.comments.size + ")"
                    rootView.findViewById<LinearLayout>(R.id.ver_mais).visibility = View.VISIBLE
                    rootView.findViewById<LinearLayout>(R.id.ver_mais).setOnClickListener {

                        val bundle = Bundle()
                        // The whole comment list, not only the two previews, is handed to
                        // PostComments as a parcelable array under "Comments".
                        bundle.putParcelableArray("Comments", item.comments.toTypedArray())

                        val fragment = PostComments()
                        fragment.arguments = bundle

                        (context as MainActivity).performTransaction(fragment)
                    }
                } else {
                    rootView.findViewById<LinearLayout>(R.id.ver_mais).visibility = View.GONE
                }
            } else {

                // The post has no comments
                rootView.findViewById<LinearLayout>(R.id.comment1).visibility = View.GONE
                // Both previews are hidden, and ver_mais is reused to show the no_comments text.
                rootView.findViewById<LinearLayout>(R.id.comment2).visibility = View.GONE
                rootView.findViewById<LinearLayout>(R.id.ver_mais).visibility = View.VISIBLE
                rootView.findViewById<TextView>(R.id.ver_mais_text).text = context.getString(R.string.no_comments)
                // The empty listener replaces any see-all handler left on a recycled row by a post
                // with more than two comments.
                rootView.findViewById<LinearLayout>(R.id.ver_mais).setOnClickListener { }
            }
        }

        /**
         * Exactly one of the two heart images is visible after each call.
         */
        private fun toggleLike(liked: Boolean, rootView: View) {
                   if (liked==true) {
                       rootView.findViewById<ImageView>(R.id.liked).visibility=View.VISIBLE;
                       rootView.findViewById<ImageView>(R.id.not_liked).visibility=View.GONE;
                   } else {
                       rootView.findViewById<ImageView>(R.id.liked).visibility=View.GONE;
                       rootView.findViewById<ImageView>(R.id.not_liked).visibility=View.VISIBLE;
                   }
        }

        /**
         * Uses the same -1 test as the fragment and getView, so all three agree on what counts as
         * logged in.
         */
        internal fun checkUserHasSession(): Boolean {
            return App.getInstance().preferences.getInt("MYUSERID", -1) != -1
        }

        /**
         * Posts without a user photo hide the avatar entirely instead of leaving an empty 40dp
         * slot.
         */
        private fun loadPostUserPhoto(item: FeedElement, rootView: View) {
            if (!item.user_photo.isNullOrEmpty()) {
                val size = Utils.dpToPx(context, 40)
                rootView.findViewById<ImageView>(R.id.post_user_photo).visibility=View.VISIBLE;
                Picasso.with(context).load(Uri.parse(item.user_photo)).resize(size, size).centerCrop().into(rootView.findViewById<ImageView>(R.id.post_user_photo))
            } else {
                rootView.findViewById<ImageView>(R.id.post_user_photo).visibility=View.GONE;
            }
        }

        /**
         * The image and progress bar are shown first; the Target callbacks then either show the
         * bitmap or hide both views.
         */
        private fun loadPostImage(item: FeedElement, rootView: View) {
            // A recycled row drops the load it started for its previous post.
            (rootView.tag as? Target)?.let { Picasso.with(context).cancelRequest(it) }
            if (!item.photo.isNullOrEmpty()) {
                val target = object : Target {
                    override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                        rootView.findViewById<ImageView>(R.id.image).setImageBitmap(bitmap)
                        rootView.findViewById<ProgressBar>(R.id.loading).visibility=View.GONE
                        Log.e("image", "success")
                    }

                    override fun onBitmapFailed(errorDrawable: Drawable?) {
                        // A failed load hides the image view.
                        rootView.findViewById<ImageView>(R.id.image).visibility=View.GONE
                        rootView.findViewById<ProgressBar>(R.id.loading).visibility=View.GONE
                        Log.e("image", "failed")
                    }

                    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                        rootView.findViewById<ImageView>(R.id.image).setImageDrawable(placeHolderDrawable)
                    }
                }
                // Set visible again on every bind because a failed load for an earlier post may
                // have hidden this image view.
                rootView.findViewById<ImageView>(R.id.image).visibility=View.VISIBLE;
                rootView.findViewById<ProgressBar>(R.id.loading).visibility=View.VISIBLE;
                // keep a strong reference so the target isn't garbage collected while loading
                rootView.tag = target
                // The photo is passed as a string path, unlike the avatars, which go through
                // Uri.parse. While loading, image_not_found is shown through onPrepareLoad.
                Picasso.with(context).load(item.photo).placeholder(R.drawable.image_not_found).into(target)
            } else {
                // Posts without a photo collapse the image area and the spinner.
                rootView.findViewById<ImageView>(R.id.image).visibility=View.GONE;
                rootView.findViewById<ProgressBar>(R.id.loading).visibility=View.GONE;
            }
        }

        /**
         * Returns the FeedElement itself, so changes made through it also change the adapter's
         * array.
         */
        override fun getItem(position: Int): FeedElement {
            return elements[position]
        }

        /**
         * The server's post_id is used as the row id.
         */
        override fun getItemId(position: Int): Long {
            return elements[position].post_id.toLong()
        }

        /**
         * The row count is fixed by the array given at construction, so only new adapters change
         * it.
         */
        override fun getCount(): Int {
            return elements.size
        }
    }
}
