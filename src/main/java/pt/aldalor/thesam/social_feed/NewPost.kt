/*
 * Builds a text post with an optional photo and sends it. onCreateView fills the header from
 * stored preferences and wires the close, photo, submit and character-limit handlers. A photo
 * comes from the picker dialog, goes through a camera or gallery intent, is decoded in
 * onActivityResult and is shown in the chosen_photo ImageView. That ImageView is also where submit
 * reads the photo back, so showing an image is what attaches it to the post. The uri field links
 * the camera launch to its result: dispatchTakePictureIntent must set it before onActivityResult
 * reads it.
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

import java.io.FileNotFoundException
import java.io.InputStream
import java.util.Calendar

import org.json.JSONObject

import pt.aldalor.thesam.App
import pt.aldalor.thesam.R
import pt.aldalor.thesam.zcustoms.Utils

class NewPost : Fragment() {
    /**
     * Request codes let onActivityResult tell a gallery result from a camera result;
     * MAX_CHARACTERS caps the post text.
     */
    private val IMAGE_FROM_GALLERY = 2
    private val REQUEST_IMAGE_CAPTURE = 1
    private val MAX_CHARACTERS = 300

    /**
     * MediaStore entry the camera writes its full image to, read back when REQUEST_IMAGE_CAPTURE
     * returns; null until the camera path has run.
     */
    internal var uri: Uri? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView: View = inflater.inflate(R.layout.new_post, container, false)
        Utils.navigationBar(rootView, getString(R.string.app_name), activity)
        val size = Utils.dpToPx(context, 35)
        // The avatar comes from a URI string in preferences, with an empty string parsed when none
        // is stored.
        Picasso.with(context).load(Uri.parse(App.getInstance().preferences.getString("USER_PROFILE_IMG", ""))).resize(size, size).centerCrop().into((rootView.findViewById<ImageView>(R.id.profile_image)))
        (rootView.findViewById<TextView>(R.id.user_name)).text = App.getInstance().preferences.getString("MYUSERNAME", getString(R.string.no_session))

        (rootView.findViewById<TextView>(R.id.add_photo)).setOnClickListener {
            showPhotoPickMethodDialog()
        }

        (rootView.findViewById<ImageView>(R.id.close)).setOnClickListener {
            AlertDialog.Builder(activity)
                    .setMessage(getString(R.string.cancel_post))
                    .setNegativeButton(getString(R.string.nao), null)
                    .setPositiveButton(getString(R.string.sim), { d, _ ->
                        d.dismiss()
                        // Leaving goes through the activity's back handling once the user
                        // confirms, so the post is dropped.
                        activity!!.onBackPressed()
                    })
                    .show()
        }

        setSubmitButton(rootView)

        (rootView.findViewById<EditText>(R.id.comment_text)).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Deleting inside this callback calls it again, so text pushed past the limit is
            // trimmed from the end one character per pass. For example, pasting up to 303
            // characters runs three deletions, and the counter is set to 300/300 on the last pass.
            override fun afterTextChanged(editable: Editable) {
                // Drop the last typed character once the limit is exceeded, otherwise update the counter
                if (editable.length > MAX_CHARACTERS) editable.delete(editable.length - 1, editable.length) else (rootView.findViewById<TextView>(R.id.character_count)).text = "${editable.length}/${MAX_CHARACTERS}"
            }
        })

        return rootView
    }

    /**
     * The anonymous AsyncTask below holds the fragment's views, which is what this lint
     * suppression covers.
     */
    @SuppressLint("StaticFieldLeak")
    private fun setSubmitButton(rootView: View) {
        (rootView.findViewById<ImageView>(R.id.add_post)).setOnClickListener { v ->
            Log.e("BO", "POST click no bot\u00e3o")

            val commentText = (rootView.findViewById<EditText>(R.id.comment_text)).text
            // A post needs at least 5 characters; shorter or empty text shows the minimum-length
            // dialog instead of sending.
            if (commentText.isNotEmpty() && commentText.length >= 5) {
                Toast.makeText(activity, getString(R.string.submiting_new_post), Toast.LENGTH_SHORT).show()

                // The button, text field and photo picker stay disabled while the request is in
                // flight, so the post can't be sent twice or edited mid-send. The response
                // listener turns them back on.
                v.isEnabled = false
                (rootView.findViewById<EditText>(R.id.comment_text)).isEnabled = false
                (rootView.findViewById<TextView>(R.id.add_photo)).isEnabled = false

                object : AsyncTask<Unit, Unit, Unit>() {
                    override fun doInBackground(vararg p0: Unit?) {
                        val jobj = JSONObject()
                        // The photo is taken from what the ImageView currently shows; with no
                        // drawable the "photo" key is left out and only text is sent.
                        val drawable = (rootView.findViewById<ImageView>(R.id.chosen_photo)).drawable
                        jobj.put("text", commentText)
                        if (drawable != null) jobj.put("photo", Utils.getImageBase64((drawable as BitmapDrawable).bitmap))

                        // A null response counts as success and anything else as failure. The
                        // isAdded check skips all UI work if the fragment has been detached
                        // meanwhile.
                        App.getInstance().bo.addNewPost(Response.Listener<Any?> { response ->
                            if (isAdded) {
                                // The views can only be touched on the main thread, so re-enabling
                                // them is posted there.
                                activity!!.runOnUiThread {
                                    v.isEnabled = true
                                    (rootView.findViewById<EditText>(R.id.comment_text)).isEnabled = true
                                    (rootView.findViewById<TextView>(R.id.add_photo)).isEnabled = true
                                }

                                // On success it shows a toast and goes back, closing this screen.
                                if (response == null) {
                                    if (activity != null) Toast.makeText(activity, context!!.getString(R.string.success_post), Toast.LENGTH_SHORT).show()
                                    activity!!.onBackPressed()
                                } else {
                                    AlertDialog.Builder(activity)
                                            .setMessage(getString(R.string.error_message))
                                            .setNeutralButton(getString(R.string.ok), null)
                                            .show()
                                }
                            }
                        }, jobj)
                    }
                }.execute()
            } else {
                AlertDialog.Builder(activity)
                        .setMessage(getString(R.string.minimum_caracthers))
                        .setNeutralButton(getString(R.string.ok), null)
                        .show()
            }
        }
    }

    /**
     * The item index matches the menu array built below: 0 opens the camera and 1 opens the
     * gallery.
     */
    private fun showPhotoPickMethodDialog() {
        val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                0 -> {
                    dispatchTakePictureIntent()
                }

                1 -> {
                    val photoPickerIntent = Intent(Intent.ACTION_PICK)
                    photoPickerIntent.type = "image/*"
                    try {
                        // A SecurityException here means the picker could not be opened for lack
                        // of permission, so a dialog explains that instead.
                        startActivityForResult(photoPickerIntent, IMAGE_FROM_GALLERY)
                    } catch (e: SecurityException) {
                        e.printStackTrace()
                        AlertDialog.Builder(activity)
                                .setMessage(getString(R.string.no_permissions_camera))
                                .setNeutralButton(getString(R.string.close), null)
                                .show()
                    }
                }
            }

            dialog.dismiss()
        }

        val menu = arrayOf<CharSequence>(getString(R.string.take_picture), getString(R.string.choose_from_gallery))

        val builder = AlertDialog.Builder(activity)
        builder.setItems(menu, dialogClickListener).show()
    }

    /**
     * A MediaStore row is inserted first so the camera saves its full-size image to a known URI.
     * That URI is kept in the field because the result intent is not relied on to carry it.
     */
    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val values = ContentValues()
        values.put(MediaStore.Images.Media.TITLE, getString(R.string.app_name) + Calendar.getInstance().timeInMillis)
        try {
            uri = activity!!.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            // The camera is launched only if some app can handle the capture intent; otherwise
            // nothing visible happens.
            if (takePictureIntent.resolveActivity(activity!!.packageManager) != null) {
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
            }
        } catch (e: SecurityException) {
            e.printStackTrace()
            AlertDialog.Builder(activity)
                    .setMessage(getString(R.string.no_permissions_camera))
                    .setNeutralButton(getString(R.string.close), null)
                    .show()
        }
    }

    /**
     * A gallery pick returns its image URI in data. A camera result, with or without data, reads
     * the saved uri instead.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == IMAGE_FROM_GALLERY) {
            if (data != null && resultCode == Activity.RESULT_OK) {
                val imageUri = data.data
                var imageStream: InputStream?
                try {
                    // decodeStream returns null for data it can't decode, and such a pick is
                    // ignored.
                    imageStream = activity!!.contentResolver.openInputStream(imageUri!!)
                    val selectedImage = BitmapFactory.decodeStream(imageStream)
                    if (selectedImage != null) addChosenPhoto(selectedImage)
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                }

            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_IMAGE_CAPTURE) {
            try {
                // The saved uri is turned into a file path and decoded. Any failure, such as the
                // field being null, is logged and no photo is shown.
                val bitmap = BitmapFactory.decodeFile(Utils.getRealPathFromURI(uri, activity))
                addChosenPhoto(bitmap)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    private fun addChosenPhoto(selectedImage: Bitmap) {
        // The result may arrive when the view no longer exists, so the photo is set only if the
        // view and its ImageView are present.
        if (view != null && view!!.findViewById<View>(R.id.chosen_photo) != null) (view!!.findViewById<ImageView>(R.id.chosen_photo)).setImageBitmap(selectedImage)
    }

    /**
     * The soft keyboard opened for the text field is hidden before the view goes away, so it does
     * not stay on screen over the next one.
     */
    override fun onDestroyView() {
        (view?.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view?.windowToken, 0)
        super.onDestroyView()
    }
}
