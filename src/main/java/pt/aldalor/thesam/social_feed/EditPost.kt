/*
 * Lets the user edit an existing feed post: it shows the stored avatar, user name and previous
 * post text, and keeps a live character counter under a 300-character limit. On submit it disables
 * the inputs and builds a JSON body on a background task. That body holds the text and, if an
 * image is shown in chosen_photo, a base64 copy of it. It sends the body through bo.editPost with
 * the post and user ids read from preferences. A camera or gallery pick puts a bitmap into
 * chosen_photo, which is where submit reads the photo from. The uri field carries the camera's
 * target entry from the capture request to onActivityResult.
 */
package pt.aldalor.thesam.social_feed

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.app.Fragment
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.android.volley.Response
import com.squareup.picasso.Picasso

import org.json.JSONObject

import java.io.FileNotFoundException
import java.util.Calendar

import pt.aldalor.thesam.App
import pt.aldalor.thesam.R
import pt.aldalor.thesam.zcustoms.Utils

class EditPost : Fragment() {
    /**
     * Set by dispatchTakePictureIntent to the MediaStore entry the camera writes into, then read
     * back in onActivityResult to locate the captured file.
     */
    internal var uri: Uri? = null
    /**
     * Request codes passed to startActivityForResult, so onActivityResult can tell a gallery pick
     * from a camera capture.
     */
    private val IMAGE_FROM_GALLERY = 2
    private val REQUEST_IMAGE_CAPTURE = 1
    /**
     * Upper bound on the post length, enforced in afterTextChanged.
     */
    private val MAX_CHARACTERS = 300

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.new_post, container, false)

        Utils.navigationBar(rootView, this.getString(R.string.app_name), this.activity as Activity)

        // Set Profile Image
        val size = Utils.dpToPx(this.context, 35)
        // The avatar is cropped to a square 35 dp wide, converted to pixels for the current screen
        // density.
        Picasso.with(this.context)
                .load(Uri.parse(App.getInstance().preferences.getString("USER_PROFILE_IMG","")))
                .resize(size, size)
                .centerCrop()
                .into(rootView.findViewById<ImageView>(R.id.profile_image))


        // Set User Name
        (rootView.findViewById<View>(R.id.user_name) as TextView).text = App.getInstance().preferences.getString("MYUSERNAME", this.getString(R.string.no_session))

        // Hide Add Photo
        (rootView.findViewById<TextView>(R.id.add_photo)).visibility = View.INVISIBLE

        (rootView.findViewById<EditText>(R.id.comment_text)).setText(App.getInstance().preferences.getString("PostComment",""))
        (rootView.findViewById<EditText>(R.id.comment_text)).setSelection(App.getInstance().preferences.getString("PostComment","").length)

        rootView.findViewById<TextView>(R.id.add_photo).setOnClickListener {
            showPhotoPickMethodDialog()
        }

        // Close Post
        (rootView.findViewById<ImageView>(R.id.close)).setOnClickListener {
            // Asks before leaving; confirming only goes back, so nothing typed here is sent.
            AlertDialog.Builder(activity)
                    .setMessage(this.getString(R.string.edit_post))
                    .setNegativeButton(this.getString(R.string.nao),null)
                    .setPositiveButton(this.getString(R.string.sim)){ dialog, _->
                        dialog.dismiss()
                        this.activity!!.onBackPressed()
                    }.show()
        }

        // Add Post
        setSubmitButton(rootView)

        (rootView.findViewById<EditText>(R.id.comment_text)).addTextChangedListener(object :
                TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable) {
                // Trim text over the limit, otherwise update the character counter
                if (editable.length > MAX_CHARACTERS) {
                    // Removes only the last character, but editing the Editable fires
                    // afterTextChanged again, so the text is trimmed one character at a time. For
                    // example, a paste reaching 305 characters is cut five times from the end, and
                    // the final pass shows 300/300.
                    editable.delete(editable.length - 1, editable.length)
                } else {
                    val charTextView = rootView.findViewById<TextView>(R.id.character_count)
                    // Shows the count against the limit, for example 42/300.
                    charTextView.text = editable.length.toString() + "/" + MAX_CHARACTERS
                }
            }
        })

        return rootView
    }

    @SuppressLint("StaticFieldLeak")
    private fun setSubmitButton(rootView: View){
        (rootView.findViewById<ImageView>(R.id.add_post)).setOnClickListener { v ->
            Log.e("BO", "POST click no botão")

                val commentText = (rootView.findViewById<EditText>(R.id.comment_text)).text
                // Requires at least 5 characters, so "abcd" gets the minimum-characters dialog
                // instead of being sent.
                if (commentText.isNotEmpty() && commentText.length >= 5) {

                    Toast.makeText(this.activity, this.getString(R.string.submiting_new_post_edit), Toast.LENGTH_SHORT).show()

                    // The button, text box and photo link stay disabled while the request is in
                    // flight, blocking a second submit or further edits. Only the response
                    // listener re-enables them.
                    v.isEnabled = false
                    (rootView.findViewById<EditText>(R.id.comment_text)).isEnabled = false
                    (rootView.findViewById<TextView>(R.id.add_photo)).isEnabled = false

                    // Building the JSON and base64-encoding the photo run on a background thread
                    // to keep that work off the main thread.
                    object : AsyncTask<Void, Void, Unit>() {
                        override fun doInBackground(vararg params: Void) {
                            val post = JSONObject()
                            post.put("text", commentText)

                            val imageDrawable = (rootView.findViewById<ImageView>(R.id.chosen_photo)).drawable
                            if (imageDrawable != null) {
                                // The cast relies on chosen_photo being filled only through
                                // setImageBitmap in addChosenPhoto, which gives it a
                                // BitmapDrawable.
                                post.put("photo", Utils.getImageBase64((imageDrawable as BitmapDrawable).bitmap))
                            }

                            // The post id falls back to 0 and the user id to -1 when preferences
                            // lack them.
                            App.getInstance().bo.editPost(App.getInstance().preferences.getInt("PostId", 0), App.getInstance().preferences.getInt("MYUSERID",-1), Response.Listener<Any> { response ->

                                if (isAdded == true) {
                                    // Re-enabling the inputs is posted to the UI thread. It is
                                    // skipped entirely if the fragment is no longer added, because
                                    // the whole listener body is guarded by isAdded.
                                    this@EditPost.activity!!.runOnUiThread {
                                        v.isEnabled = true
                                        (rootView.findViewById<EditText>(R.id.comment_text)).isEnabled = true
                                        (rootView.findViewById<TextView>(R.id.add_photo)).isEnabled = true
                                    }
                                    // A null response counts as success. Any non-null response
                                    // shows the generic error dialog and keeps the user on this
                                    // screen.
                                    if (response == null) {
                                        if (this@EditPost.activity != null) {
                                            Toast.makeText(this@EditPost.activity , this@EditPost.context!!.getString(R.string.success_post_edit), Toast.LENGTH_SHORT).show()
                                        }

                                        // After a successful edit the fragment leaves by going
                                        // back.
                                        this@EditPost.activity!!.onBackPressed()

                                    } else {
                                        AlertDialog.Builder(this@EditPost.activity)
                                                .setMessage(this@EditPost.getString(R.string.error_message))
                                                .setNeutralButton(this@EditPost.getString(R.string.ok), null)
                                                .show()
                                    }
                                }
                            }, post)
                        }
                    }.execute()
                } else {
                    AlertDialog.Builder(this@EditPost.activity)
                            .setMessage(this.getString(R.string.minimum_caracthers))
                            .setNeutralButton(this.getString(R.string.ok), null)
                            .show()
                }
        }
    }

    /**
     * Offers two choices, and the list order decides the index: 0 opens the camera and 1 opens the
     * gallery.
     */
    private fun showPhotoPickMethodDialog() {
        val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
            // which is the index of the chosen item
            when (which) {
                0 -> dispatchTakePictureIntent()

                1 -> {
                    val iPhoto = Intent(Intent.ACTION_PICK)
                    iPhoto.type = "image/*"
                    try {
                        // Lack of permission surfaces as a SecurityException, which is shown to
                        // the user instead of crashing.
                        startActivityForResult(iPhoto, IMAGE_FROM_GALLERY)
                    } catch (e: SecurityException) {
                        e.printStackTrace()
                        AlertDialog.Builder(this@EditPost.activity)
                                .setMessage(this@EditPost.getString(R.string.no_permissions_camera))
                                .setNeutralButton(this@EditPost.getString(R.string.close), null)
                                .show()
                    }
                }
            }
            dialog.dismiss()
        }

        val items = arrayOf<CharSequence>(
                this@EditPost.getString(R.string.take_picture),
                this@EditPost.getString(R.string.choose_from_gallery))

        val builder = AlertDialog.Builder(this@EditPost.activity)
        builder.setItems(items, dialogClickListener).show()
    }

    /**
     * Inserts an empty MediaStore image row first and passes its uri as EXTRA_OUTPUT, so the
     * camera saves the full image there rather than returning it in the result intent. Appending
     * the current milliseconds to the title keeps titles distinct between captures.
     */
    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val values = ContentValues()
        values.put(MediaStore.Images.Media.TITLE, this.getString(R.string.app_name) + Calendar.getInstance().timeInMillis)
        try {
            uri = this.activity!!.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            // The capture starts only if some app can handle it. Otherwise nothing visible
            // happens, but the inserted row is still in MediaStore.
            if (takePictureIntent.resolveActivity(this.activity!!.packageManager) != null) {
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
            }
        } catch (e: SecurityException) {
            e.printStackTrace()
            AlertDialog.Builder(this@EditPost.activity)
                    .setMessage(this@EditPost.getString(R.string.no_permissions_camera))
                    .setNeutralButton(this@EditPost.getString(R.string.close), null)
                    .show()
        }

    }

    /**
     * A gallery result carries the picked image's uri in data. A camera result is read from the
     * saved uri field instead, so it does not need data.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == IMAGE_FROM_GALLERY) {
            if (data != null && resultCode == Activity.RESULT_OK) {
                val imageUri = data.data
                try {
                    // BitmapFactory.decodeStream returns null when the stream is not a decodable
                    // image, hence the null check before showing it.
                    val imageStream = this.activity!!.contentResolver.openInputStream(imageUri!!)
                    val selectedImage = BitmapFactory.decodeStream(imageStream)
                    if (selectedImage != null) addChosenPhoto(selectedImage)
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                }

            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_IMAGE_CAPTURE) {
            try {
                // Turns the stored content uri into a file path so the captured image can be
                // decoded from disk.
                val photoPath = Utils.getRealPathFromURI(uri, this.activity as Activity)

                val bitmap = BitmapFactory.decodeFile(photoPath)

                addChosenPhoto(bitmap)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

    }

    private fun addChosenPhoto(selectedImage: Bitmap) {
        // A result can arrive after the view was destroyed, so the image is set only while a view
        // and its chosen_photo exist.
        if (this.view != null) {
            val chosenPhoto = view!!.findViewById<ImageView>(R.id.chosen_photo)
            if (chosenPhoto != null) {
                chosenPhoto.setImageBitmap(selectedImage)
            }
        }
    }

    override fun onDestroyView() {
        // Hides the soft keyboard while the window token is still available, before the superclass
        // tears down the view.
        val imm = this.view?.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(this.view?.windowToken, 0)
        super.onDestroyView()
    }

}
