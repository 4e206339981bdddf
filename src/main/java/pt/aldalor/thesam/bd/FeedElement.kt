/*
 * Holds one feed post and its comments as a parcelable model that Gson fills from JSON. The raw
 * creation timestamp is kept private and is read only through the display-formatted date.
 */
package pt.aldalor.thesam.bd

import android.annotation.SuppressLint
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize
import pt.aldalor.thesam.services.BackOffice
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Also used by FeedComment. The pattern yields output like " 14:05, 03 Mar", with a leading space
 * and month names from the default locale.
 */
val dateAndTimeFormat = SimpleDateFormat(" HH:mm, dd MMM",Locale.getDefault())

// Only primary-constructor properties are parcelled, so every field is one.
@SuppressLint("ParcelCreator")
@Parcelize
class FeedElement(
    var text : String? = null,
    var likes: Int = 0,
    var liked: Boolean = false,
    var user_id: Int = 0,
    var user_photo: String? = null,
    var user_name: String? = null,
    var post_id: Int = 0,
    var photo : String? = null,
    @SerializedName("created")
    private val created: String? = "",
    var comments : MutableList<FeedComment> = ArrayList()): Parcelable {
    // Parses created with BackOffice.dateFormat and re-renders it with dateAndTimeFormat. Any
    // exception while parsing makes it return the raw string unchanged.
    val date: String?
    get() {
        try {
            return dateAndTimeFormat.format(BackOffice.dateFormat.parse(created))
        } catch (ex: Exception) {
            return created
        }
    }
}
