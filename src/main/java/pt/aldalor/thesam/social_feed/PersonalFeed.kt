package pt.aldalor.thesam.social_feed

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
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
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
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
 * This fragment shows the personal feed
 */
class PersonalFeed: ListFragment() {

    //creates the view of the personal feed
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        //gets the view
        val rootView = inflater.inflate(R.layout.social_feed, container, false)
        //sets the title in the navigation bar of the personal feed
        val theme = ("AS MINHAS PUBLICAÇÕES")
        //adds the title to the nav bar
        Utils.navigationBar(rootView,theme,activity)
        //the calling activity
        val context = activity
        //redirect to the previous menu
        rootView.findViewById<ImageView>(R.id.bt_back).setOnClickListener {
            // Back removes this fragment from the back stack and returns to whatever was shown
            // before it.
            activity!!.supportFragmentManager.popBackStack()
        }

        //user info click does nothing
        rootView.findViewById<LinearLayout>(R.id.user_info).setOnClickListener { }
        //reditect to new post view, to add a new post to the personal feed
        rootView.findViewById<LinearLayout>(R.id.add_post).setOnClickListener {
            //check if user has permission to read local devices storage
            Utils.checkPhotoPermissions(this)
            //sets the view to perform to get a new screen to create a new post
            (activity as MainActivity).performTransaction(NewPost())
        }
        //case user is logged in show his name and photo
        if(App.getInstance().preferences.getInt("MYUSERID",-1)!=-1){
            //gets the user name from preferences (local storage)
            rootView.findViewById<TextView>(R.id.user_name).text = App.getInstance().preferences.getString("MYUSERNAME","")

            //get the dp size in pixels
            val sizeInPixelsInt = Utils.dpToPx (context, 35)

            //get an image view with user avatar / profile photo
            Picasso.with(context).load(Uri.parse(App.getInstance().preferences.getString("USER_PROFILE_IMG",""))).resize(sizeInPixelsInt, sizeInPixelsInt).centerCrop().into(rootView.findViewById<ImageView>(R.id.profile_image))
        }else{
            //not logged in, hide new post input field
            rootView.findViewById<LinearLayout>(R.id.add_post).visibility = View.GONE
        }
        //return main view
        return rootView
    }


    //on resume method called when this fragment is shown
    override fun onResume() {
        super.onResume()
        //case user is logged populate the list view with user feed
        if (checkUserHasSession()){
            // The feed is reloaded every time the fragment becomes visible, so returning from
            // NewPost or EditPost shows the changes. view is the root view returned by
            // onCreateView.
            updateFeedItems(view, null)
        }else{
            // Without a session, a login prompt is shown instead of loading the feed.
            var context = context as FragmentActivity?
            UserNeedsAuthenticationDialog(context!!)
        }
    }
    //updates the feed being called in many places
    fun updateFeedItems(rootView: View?, refreshCustom: SwipeRefreshCustom?){
        //get feed by current user
        App.getInstance().bo.getFeedByUser(Response.Listener { response : Any? ->
            //checks if there is a fragment loaded
            if(isAdded){
                //hide the swipe refresh animation
                if(refreshCustom!=null) {
                    // This only runs while the fragment is still added, so a response that arrives
                    // after leaving the screen does not touch its views. The spinner is stopped
                    // whatever the result.
                    refreshCustom.isRefreshing = false
                }
                //case response is sucessfull
                if(response!=null && response is Array<*>){
                    //get the response
                    val elements = response as Array<FeedElement>
                    //sets the list adapter with all posts made by this user
                    listAdapter = ListAdapter(elements, activity, this, rootView!!)
                    //case dont have any post created yet
                    if (elements.isEmpty()){
                        //set the text to display no posts on personal feed yet
                        rootView!!.findViewById<TextView>(R.id.status_message).setText(getString(R.string.no_publishes_yet))
                        //display the text
                        rootView.findViewById<TextView>(R.id.status_message).visibility = View.VISIBLE
                    }else{
                        //hide the text
                        rootView!!.findViewById<TextView>(R.id.status_message).visibility = View.GONE
                    }
                }else{
                    //display a status message with a simple text message to warrn the user
                    rootView!!.findViewById<TextView>(R.id.status_message).setText(getString(R.string.no_net_has_conection))
                    //show the textview with the text inside it
                    rootView.findViewById<TextView>(R.id.status_message).visibility = View.VISIBLE
                }
            }
        }, App.getInstance().preferences.getString("MYUSERNAME",""))
    }

    //on view created method invoked to inflate a new view
    override fun onViewCreated(createdView: View, savedInstanceState: Bundle?) {
        // The scroll and refresh listeners are set here because the ListFragment's listView exists
        // only after the view has been created.
        super.onViewCreated(createdView, savedInstanceState)

        //these are used to check if the swipe refresh animation should be active, it check the scroll on posts
        listView.setOnScrollListener(object : AbsListView.OnScrollListener {
            // Only scroll position matters here, not the scroll state.
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) { }
            // This runs on every scroll step, so it must stay cheap.
            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                // The top of the first visible child is 0 when it sits flush with the list's top
                // and negative once it scrolls partly out. An empty list counts as 0.
                val topRowVerticalPosition = if (listView.childCount == 0) 0 else listView.getChildAt(0).top
                // Refresh is allowed only when the first row is at position 0 and fully visible.
                // Anywhere else, a downward drag has to scroll the list instead of starting a
                // reload.
                val enable = firstVisibleItem == 0 && topRowVerticalPosition >= 0
                // This is re-evaluated on every scroll callback, so the swipe gesture follows the
                // list position continuously.
                createdView.findViewById<SwipeRefreshCustom>(R.id.refresh).isEnabled = enable
            }
        })

        //when user does the swipe refresh gesture reload the feed with the clients feed
        createdView.findViewById<SwipeRefreshCustom>(R.id.refresh).setOnRefreshListener {
            // The refresh view is passed along so the callback can stop its spinner when the
            // response comes back.
            updateFeedItems(createdView,createdView.findViewById<SwipeRefreshCustom>(R.id.refresh))
        }
    }

    /**
     * Callbacks change the rows' FeedElement objects in place (likes, liked, comments) and then
     * call notifyDataSetChanged to redraw. The fragment and its root view are kept so that options
     * on a row can reload the whole feed.
     */
    class ListAdapter(private val elements: Array<FeedElement>, private val context : FragmentActivity?, private val fragment : PersonalFeed, private val mainview : View): BaseAdapter() {
        //gets view sets the data inside the list items
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            //get view returns
            var rootView = convertView
            //case null create a new view item and assign it to rootview
            if (rootView==null){
                // Rows are recycled, so a reused view still carries the visibility, texts and
                // click listeners of the post it last showed. Each field set below overwrites that
                // state for the current post.
                rootView = LayoutInflater.from(this.context).inflate(R.layout.social_feed_item, parent, false)
            }
            //get a item at index position feed element
            val item = getItem(position)
            //show options button
            rootView.findViewById<ImageView>(R.id.options).visibility = View.VISIBLE
            //sets the text inside the text box
            rootView.findViewById<TextView>(R.id.text).text = item.text
            //sets the date to the created date in the feed element post
            rootView.findViewById<TextView>(R.id.post_date).text = item.date
            //get the number of likes from this element
            val likes = item.likes
            //get the text depending on number of likes
            val likesText = if (likes>0) "${likes} ${context!!.getString(R.string.likes)}" else context!!.getString(R.string.no_likes)
            //sets the text for the number of likes on each post
            rootView.findViewById<TextView>(R.id.likes).text = likesText
            //gets the user id
            val userId = App.getInstance().preferences.getInt("MYUSERID",-1)
            //case logged in show the like state of the post
            if(userId != -1)
            {
                //set like button and like functionality as already defined in other posts
                toggleLike(item.liked, rootView)
            }
            //only the posts of this user are filled in
            if(item.user_id == userId) {
                //loads the post image if any with the additional information of this post set on the feed item
                loadPostImage(item, rootView)
                //loads the users photo in this post
                loadPostUserPhoto(item, rootView)
                //show the users name followed by the shared text
                rootView.findViewById<TextView>(R.id.post_user_name).text = "${item.user_name} ${context!!.getString(R.string.shared)}"
                //shows the comments with each comment
                showComments(item,rootView)
                //handles the click in the like and comment button
                setLikeAndCommentButtons(rootView, item, userId)

                //show options to edit
                rootView.findViewById<ImageView>(R.id.options).setOnClickListener {
                    //gets a new listview with a drop down menu
                    this.OptionsDialog(it, context, item, mainview,fragment)
                }
            }
            //returns the list adapter of feed element view
            return rootView
        }

        //responsable to handle and setup comment and like button in social feed posts
        private fun setLikeAndCommentButtons(rootView: View, item: FeedElement, userId :Int) {
            //like button click listener
            rootView.findViewById<ImageView>(R.id.like_post).setOnClickListener(object :View.OnClickListener{
                // Whether this is a like or a dislike depends on item.liked at the moment of the
                // tap. A null response counts as success here, and only then are the local count
                // and flag changed. Any other value leaves the row as it was and shows the
                // connection toast.
                override fun onClick(it: View?) {
                    //if we are online perform functionality
                    if(Utils.isOnline(context)) {
                        //check if user has session (has an account)
                        if (checkUserHasSession()) {
                            //case liked remove the like on the server
                            if (item.liked) {
                                //perform a dislike action on bo layer to call the server
                                App.getInstance().bo.dislikePost(item.post_id, App.getInstance().preferences.getInt("MYUSERID",-1), Response.Listener { response : Any? ->
                                    //case response is null remove the like on the created view
                                    if (response == null && rootView != null) {
                                        //subctract 1 to the number of likes
                                        item.likes--
                                        //set the button as not liked
                                        item.liked = false
                                        //notify the change in the ui
                                        notifyDataSetChanged()
                                    }else{
                                        //let the user know there is and error in connection
                                        Toast.makeText(context,context!!.getString(R.string.no_net_has_conection), Toast.LENGTH_SHORT).show()
                                    }
                                })
                            } else {
                                //perform a like on the server
                                App.getInstance().bo.likePost(item.post_id, App.getInstance().preferences.getInt("MYUSERID",-1), Response.Listener { response : Any? ->
                                    //case response is null add the like on the created view
                                    if (response == null && rootView != null) {
                                        //adds a new like to the like button
                                        item.likes++
                                        //assigns the like to the item being liked
                                        item.liked = true
                                        //notify the changes on ui
                                        notifyDataSetChanged()
                                    }
                                    else{
                                        //display a warning of no internet connection
                                        Toast.makeText(context,context!!.getString(R.string.no_net_has_conection), Toast.LENGTH_SHORT).show()
                                    }
                                })
                            }
                        } else {
                            // A tap from a user without a session opens the login prompt instead
                            // of sending a request.
                            UserNeedsAuthenticationDialog(context!!)
                        }
                    }else {
                        //creates a dialog for the user to see the no internet connection message so he can turn in on
                        AlertDialog.Builder(context)
                            .setMessage(context!!.getString(R.string.no_internet))
                            .setNeutralButton(context.getString(R.string.ok), null)
                            .show()
                    }
                }
            })
            //comment button click listener
            //case user doesnt have an account (is not logged) alert him otherwise perform the functionality of allowing him to comment
            rootView.findViewById<ImageView>(R.id.comment_post).setOnClickListener(object :View.OnClickListener{
                override fun onClick(it: View?) {
                    // Connectivity is checked before the session, so an offline user sees the
                    // no-internet dialog even when not logged in.
                    if(Utils.isOnline(context))
                    {
                        //check if user has session (has an account)
                        if (checkUserHasSession()) {
                            //let the user write a new comment
                            //show the comment bar (like facebook comments)
                            val comment = LayoutInflater.from(context).inflate(R.layout.comment_box, rootView as ViewGroup, false)
                            //set a listener at the comment box and if has more than 300 characters this deletes the last character
                            comment.findViewById<EditText>(R.id.comment_box).addTextChangedListener(object : TextWatcher {
                                // Required by the TextWatcher interface; only afterTextChanged
                                // does any work.
                                override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) { }
                                // Required by the TextWatcher interface; only afterTextChanged
                                // does any work.
                                override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) { }
                                //after each change keep the limit and update the character count
                                override fun afterTextChanged(editable: Editable) {
                                    // 300 is the maximum length of a comment, and the same value
                                    // appears in the counter text.
                                    val maxCharactersDescription = 300
                                    // The limit is checked after the change, so the text can
                                    // briefly hold more than 300 characters before the trim runs.
                                    if (editable.length > maxCharactersDescription) {
                                        // Removing the final character edits the Editable again,
                                        // which runs afterTextChanged once more. A paste that
                                        // reaches 305 characters is therefore trimmed one
                                        // character per pass until it is back to 300, and only
                                        // that last pass reaches the counter branch.
                                        editable.delete(editable.length - 1, editable.length)
                                    } else {
                                        // The counter is refreshed only while the text is within
                                        // the limit, for example "42/300". After a trim, the
                                        // re-entered call lands here and shows "300/300".
                                        comment.findViewById<TextView>(R.id.character_count).text = "${editable.length}/${maxCharactersDescription}"
                                    }
                                }
                            })
                            //creates a new dialog builder to create a new dialog
                            AlertDialog.Builder(context)
                                .setTitle(context!!.getString(R.string.new_post))
                                .setView(comment)
                                .setPositiveButton(context.getString(R.string.comment),
                                    DialogInterface.OnClickListener { dialog, whichButton ->
                                        //get the comment box
                                        val comment_box = comment.findViewById<EditText>(R.id.comment_box)
                                        //gets the text inside the comment box to a new variable
                                        val textToComment = comment_box.text.toString()
                                        //case text to comment is empty doest make sense to move on and notifies the user that needs to write something to post (send the comment)
                                        if (textToComment.isEmpty()) {
                                            //create a builder to create a new dialog and set the empty message text "Write a message"
                                            AlertDialog.Builder(context)
                                                .setMessage(context.getString(R.string.write_something))
                                                .setNeutralButton(context.getString(R.string.close), null)
                                                .show()
                                        } else {
                                            //comment this post
                                            App.getInstance().bo.commentPost(item.post_id, userId, textToComment, Response.Listener { response: Any? ->
                                                //if response was sucesfull close it and update post coments
                                                if (response == null) {
                                                    //get my profile image from local storage
                                                    val pic = App.getInstance().preferences.getString("USER_PROFILE_IMG","")
                                                    //get my username from local storage
                                                    val userName = App.getInstance().preferences.getString("MYUSERNAME","")
                                                    //get the date now to appear in the new comment
                                                    val dateparsed = dateAndTimeFormat.format(Calendar.getInstance().time)
                                                    //add into the element list of comments this one, as the first comment
                                                    item.comments.add(0, FeedComment(0, pic, comment.findViewById<EditText>(R.id.comment_box).getText().toString(), userName, dateparsed))
                                                    //notify changes in comments to be shown
                                                    notifyDataSetChanged()
                                                } else {
                                                    //warn the user that there is an error in the connection
                                                    Toast.makeText(context,context.getString(R.string.no_net_has_conection), Toast.LENGTH_SHORT).show()
                                                }
                                                //finaly close it
                                                dialog.dismiss()
                                            })
                                        }
                                    })
                                .setNegativeButton(context.getString(R.string.cancelar), null)
                                .show()
                        } else {
                            // Commenting needs a session for the same reason as liking: the
                            // request carries the stored user id.
                            UserNeedsAuthenticationDialog(context)
                        }

                    }
                    else{
                        // When offline, the comment box is never built and no request is made.
                        AlertDialog.Builder(context)
                            .setMessage(context!!.getString(R.string.no_internet))
                            .setNeutralButton(context.getString(R.string.ok), null)
                            .show()
                    }
                }
            })
        }

        //shows the comments
        private fun showComments(item: FeedElement, rootView : View) {
            //if there are comments show the first one
            if (item.comments.isNotEmpty()) {
                //get the dp size
                val sizeInPixelsInt = Utils.dpToPx (context, 35)
                //display the first commment
                rootView.findViewById<LinearLayout>(R.id.comment1).visibility = View.VISIBLE
                //sets comment inner text
                rootView.findViewById<TextView>(R.id.comment1_text).text = item.comments[0].text
                //sets who made the comment
                rootView.findViewById<TextView>(R.id.comment1_username).text = item.comments[0].user_name + ":"
                //sets the date made on the comment
                rootView.findViewById<TextView>(R.id.comment1_date).text = item.comments[0].created
                //load the avatar of who made the comment
                Picasso.with(context).load(if (item.comments[0].user_photo.isNullOrEmpty()) null else Uri.parse(item.comments[0].user_photo)).resize(sizeInPixelsInt, sizeInPixelsInt).centerCrop().into(rootView.findViewById<ImageView>(R.id.comment1_userphoto))
                //if has more than 1 comment display 2 comments
                if (item.comments.size > 1){
                    //display the second commment
                    rootView.findViewById<LinearLayout>(R.id.comment2).visibility = View.VISIBLE
                    //sets comment inner text
                    rootView.findViewById<TextView>(R.id.comment2_text).text = item.comments[1].text
                    //sets who made the comment
                    rootView.findViewById<TextView>(R.id.comment2_username).text = item.comments[1].user_name + ":"
                    //sets the date made on the comment
                    rootView.findViewById<TextView>(R.id.comment2_date).text = item.comments[1].created
                    //load the avatar of who made the comment
                    Picasso.with(context).load(if (item.comments[1].user_photo.isNullOrEmpty()) null else Uri.parse(item.comments[1].user_photo)).resize(sizeInPixelsInt, sizeInPixelsInt).centerCrop().into(rootView.findViewById<ImageView>(R.id.comment2_userphoto))
                } else {
                    //hide the second comment
                    rootView.findViewById<LinearLayout>(R.id.comment2).visibility = View.GONE
                }

                //if there is more than 2 comments display "ver mais x" comentarios at the botom
                if (item.comments.size > 2){
                    //this activates if we have more than 2 comments on a post
                    rootView.findViewById<TextView>(R.id.ver_mais_text).text = context!!.getString(R.string.see_all_comments) + item.comments.size + ")"
                    //make vermais visible
                    rootView.findViewById<LinearLayout>(R.id.ver_mais).visibility = View.VISIBLE
                    //bind a click listener to ver mais button
                    //if click list all comments with user photo and text
                    rootView.findViewById<LinearLayout>(R.id.ver_mais).setOnClickListener {
                        // All comments, not only the two shown inline, are passed to PostComments
                        // as a Parcelable array under the key "Comments".
                        val bundle = Bundle()
                        // The list is copied into an array at tap time, so comments added later to
                        // item.comments are not in this bundle.
                        bundle.putParcelableArray("Comments", item.comments.toTypedArray())
                        val commentsFragment = PostComments()
                        // The arguments must be set before the transaction so PostComments can
                        // read them when it is created.
                        commentsFragment.arguments = bundle
                        (context as MainActivity).performTransaction(commentsFragment)
                    }
                } else {
                    //case we have less than 3 comments dont display the see all comments text button (no necessary to see all comments)
                    rootView.findViewById<LinearLayout>(R.id.ver_mais).visibility = View.GONE
                }
            }else{
                // Both comment slots are hidden, because a recycled row may still show comments
                // from another post.
                rootView.findViewById<LinearLayout>(R.id.comment1).visibility = View.GONE
                rootView.findViewById<LinearLayout>(R.id.comment2).visibility = View.GONE

                // With no comments, the "see more" row is reused as a plain "no comments" label.
                rootView.findViewById<LinearLayout>(R.id.ver_mais).visibility = View.VISIBLE
                rootView.findViewById<TextView>(R.id.ver_mais_text).text = context!!.getString(R.string.no_comments)
                // The empty listener replaces one a recycled row may still hold from a post with
                // more than two comments, so tapping the label does nothing.
                rootView.findViewById<LinearLayout>(R.id.ver_mais).setOnClickListener {  }
            }
        }

        //check if a element was liked
        private fun toggleLike(liked: Boolean, rootView: View) {
            //handle the like button state on ui, with heart or not
            if(liked){
                //show like
                rootView.findViewById<ImageView>(R.id.liked).visibility = View.VISIBLE
                //hide no like
                rootView.findViewById<ImageView>(R.id.not_liked).visibility = View.GONE
            }else{
                //hide like
                rootView.findViewById<ImageView>(R.id.liked).visibility = View.GONE
                //show no like
                rootView.findViewById<ImageView>(R.id.not_liked).visibility = View.VISIBLE
            }
        }

        //sets the user photo on post
        private fun loadPostUserPhoto(item: FeedElement, rootView: View) {
            //handle profile image
            if (!item.user_photo.isNullOrEmpty()){
                //get dp in pixels
                val sizeInPixelsInt = Utils.dpToPx(context,40)
                //load the image with picasso lib
                Picasso.with(context).load(Uri.parse(item.user_photo)).resize(sizeInPixelsInt, sizeInPixelsInt).centerCrop().into(rootView.findViewById<ImageView>(R.id.post_user_photo))

            }else{
                //if the post has no user photo hide the icon
                rootView.findViewById<ImageView>(R.id.post_user_photo).visibility = View.GONE
            }
        }

        //if the post has an image
        private fun loadPostImage(item: FeedElement, rootView: View) {
            //a recycled row cancels the load it started for its previous post
            (rootView.tag as? Target)?.let { Picasso.with(context).cancelRequest(it) }
            //if there is an image load it
            if (!item.photo.isNullOrEmpty())
            {
                //sets a target to load an image (good to handle callbacks in picasso)
                val theTarget = object: Target {
                    //if the image is loaded
                    override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                        //get an image view
                        rootView.findViewById<ImageView>(R.id.image)
                            //and set it as loaded
                            .setImageBitmap(bitmap)
                        //hides the loading icon
                        rootView.findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
                        //prints success in console
                        Log.e("image", "success")
                    }
                    //case image is not loaded
                    override fun onBitmapFailed(errorDrawable: Drawable?) {
                        //hide the image
                        rootView.findViewById<ImageView>(R.id.image).visibility = View.GONE
                        //dont show the progress bar
                        rootView.findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
                        //prints failed to log
                        Log.e("image", "failed")
                    }
                    //show the placeholder while loading the image
                    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                        //loads the drawable
                        rootView.findViewById<ImageView>(R.id.image).setImageDrawable(placeHolderDrawable)
                    }
                }
                //show the image view of the post
                rootView.findViewById<ImageView>(R.id.image).visibility=View.VISIBLE
                //display the progressbar
                rootView.findViewById<ProgressBar>(R.id.loading).visibility=View.VISIBLE
                //assign the tag to hold alive the target (picasso doesnt holds strong reference)
                rootView.tag = theTarget
                //loads the image post to the holder view from the uri provided in it
                Picasso.with(context).load(item.photo).placeholder(R.drawable.image_not_found).into(theTarget)
            } else {
                //hide image since its not available
                rootView.findViewById<ImageView>(R.id.image).visibility=View.GONE
                //hide the progress bar
                rootView.findViewById<ProgressBar>(R.id.loading).visibility=View.GONE
            }
        }

        //when this gets a item with specific position index it returns it as a feed element
        override fun getItem(position: Int): FeedElement {
            // Positions come from the ListView and are within 0 until getCount().
            return elements[position]
        }

        //just get the id of the element at the specified index in the array list as long
        override fun getItemId(position: Int): Long {
            // The row id is the post id, so adapter ids stay tied to posts rather than to list
            // positions.
            return elements[position].post_id.toLong()
        }

        //get the count of elements in loaded in the feed list
        override fun getCount(): Int {
            // The row count is fixed by the array passed in. New data arrives as a new adapter,
            // not by changing this one.
            return elements.size
        }

        //Create a drop down with relevant options to edit and delete posts
        fun OptionsDialog(view: View, activity : Activity, item: FeedElement, rootView: View, fragment: PersonalFeed) {
            //create a menu with three options
            val options = arrayOf("Editar", "Apagar", "Cancelar")
            //create a custom popup window view
            val viewdropdown = popupWindow(options, -1, activity, item, rootView, fragment)
            //show as dropdown
            viewdropdown.showAsDropDown(view, -4, 0)
        }

        //gets a new Popup Window with the array list set to be shown in a list view, this is shown when the icon is clicked
        fun popupWindow(popUpContents: Array<String>, colorId: Int,activity: Activity, item: FeedElement, rootView: View, fragment: PersonalFeed): PopupWindow {
            //Get screen width
            val display = activity.windowManager.defaultDisplay
            val size = Point()
            display.getSize(size)
            val width = size.x

            //initialize a pop up window type
            val popupWindow = PopupWindow(activity)

            //the drop down list is a list view
            val optionsList = ListView(activity)

            // set our adapter and pass our pop up window contents
            optionsList.adapter = popupAdapter(popUpContents,activity)

            // set the item click listener
            optionsList.onItemClickListener = DogsDropdownOnItemClickListener(popupWindow,activity,item,rootView,fragment)

            //some other visual settings
            popupWindow.isFocusable = true
            // The popup has a fixed width of 160dp, while its height wraps the three entries.
            popupWindow.width = Utils.dpToPx(activity, 160)
            // WRAP_CONTENT lets the popup height follow the number of options.
            popupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT

            //set the list view as pop up window content
            popupWindow.contentView = optionsList
            // The window is returned unshown, and the caller places it as a dropdown under the
            // options icon.
            return popupWindow
        }

        //shows the popup window, act like a adapter for the drop down
        private fun popupAdapter(contentArray: Array<String>, context: Context): ArrayAdapter<String> {
            //a simple adaptar
            return object : ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, contentArray) {
                /**
                 * A new TextView is built for every entry and convertView is not reused. That is
                 * acceptable for the three fixed options.
                 */
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    val item = getItem(position)
                    val listItem = TextView(context)
                    listItem.text = item
                    listItem.textSize = 18f
                    // Horizontal padding is 10 raw pixels, while vertical padding is 8dp converted
                    // to pixels.
                    listItem.setPadding(10, Utils.dpToPx(context,8), 10, Utils.dpToPx(context,8))
                    // White text is set explicitly rather than taken from the simple_list_item_1
                    // layout.
                    listItem.setTextColor(Color.WHITE)
                    return listItem
                }
            }
        }

        //nested class responsible to handle the clicks on the post options dropdown. gets notify in "onitemclick" when the objects on the dropdown list are clicked and respond accordingly to the click
        class DogsDropdownOnItemClickListener(private val popupWindow: PopupWindow, val activity: Activity, val item: FeedElement, val rootView: View, val fragment: PersonalFeed) : AdapterView.OnItemClickListener {
            /**
             * The log tag is kept as a property, so each listener instance holds its own copy.
             */
            var TAG = "DogsDropdownOnItemClickListener.java"

            //invoked when user clicks an item in dropdown (cancel, delete, or edit)
            override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                // Options are matched by their shown label. These strings must stay identical to
                // the entries of the array built in OptionsDialog, or a tap falls through every
                // branch and the popup stays open.
                val selectedItemText = (view as TextView).text
                //close the drop down window and do nothing
                if (selectedItemText == "Cancelar") {
                    //close drop down window
                    popupWindow.dismiss()
                }

                //delete the post
                if (selectedItemText == "Apagar") {
                    //close the drop down window options
                    popupWindow.dismiss()
                    //delete the selected post
                    deletePost(activity,item,rootView,fragment)
                }

                //edita o post
                if (selectedItemText == "Editar") {
                    //fecha o dropdownview
                    popupWindow.dismiss()
                    //put stuff in persistent memory to edit
                    editPost(activity,item)
                }
            }

            //stores the post to be edited and opens the edit view
            fun editPost(activity: Activity, item: FeedElement){
                //put the post data in preferences
                val sp_global_editor = App.getInstance().preferences.edit()
                //put the post text
                sp_global_editor.putString("PostComment", item.text)
                //put the post id
                sp_global_editor.putInt("PostId", item.post_id)
                // apply() writes to disk in the background, but the values are already in memory.
                // EditPost, opened on the next line, can read PostComment and PostId straight
                // away.
                sp_global_editor.apply()
                //now start the edit post fragment
                (activity as MainActivity).performTransaction(EditPost())
            }

            // deletes the post
            fun deletePost(activity : Activity, item : FeedElement, rootView : View, fragment: PersonalFeed){
                //shows a alert dialog to know what to do when user clicks in buttons
                AlertDialog.Builder(activity)
                    .setMessage(activity.getString(R.string.delete_post))
                    .setNegativeButton((activity.getString(R.string.nao)), null)
                    .setPositiveButton((activity.getString(R.string.sim)),
                        DialogInterface.OnClickListener { dialog, whichButton ->
                            //fecha o dialog caixa de confirmação
                            dialog.dismiss()

                            // The confirmation dialog is closed before the request is sent. A null
                            // response means success and leads to a full reload through the
                            // fragment, which replaces the adapter rather than removing one row.
                            App.getInstance().bo.deletePost(item.post_id,App.getInstance().preferences.getInt("MYUSERID",-1), Response.Listener { response : Any? ->
                                if (response == null && rootView != null){
                                    //if successfull reloads the feed without the deleted item
                                    fragment.updateFeedItems(rootView, null)
                                }else{
                                    // Any non-null response is reported as a connection problem
                                    // and the post stays in the list.
                                    Toast.makeText(activity, activity.getString(R.string.no_net_has_conection), Toast.LENGTH_SHORT).show()
                                }
                            })
                        })
                    .show()
            }
        }
    }

    /**
     * These helpers live in the companion so the nested adapter and listener classes can call them
     * without a fragment instance.
     */
    companion object {
        //shows a dialog requiring the login
        fun UserNeedsAuthenticationDialog(context: FragmentActivity?) {
            //create a dialog to know if user rather to log in or to stay
            val builder = AlertDialog.Builder(context)
            // The context is forced non-null here, so a null context throws before any dialog is
            // built.
            builder.setMessage(context!!.getString(R.string.login_needed))
                .setPositiveButton(context.getString(R.string.init), DialogInterface.OnClickListener{ dialog, id ->
                    //replace the current view with the main menu
                        (context as FragmentActivity).getSupportFragmentManager().beginTransaction().replace(R.id.layout_main, MenuXadrez()).commit()
                        //then open the login view
                        context.getSupportFragmentManager().beginTransaction().add(R.id.layout_main, Login())
                            //adiciona a login para quando fizer back voltar aqui
                            .addToBackStack(null).commit()
                }).setNegativeButton(context.getString(R.string.close), null)
                    .show()
        }

        //checks if the user is logged in
        fun checkUserHasSession(): Boolean{
            // -1 is the stored value when no user is logged in; any other id counts as a session.
            // The same check decides whether the post box and like state are shown.
            if (App.getInstance().preferences.getInt("MYUSERID",-1) != -1){
                // Only a stored user id is checked here; nothing is validated against the server.
                return true
            }else{
                return false
            }
        }
    }
}
