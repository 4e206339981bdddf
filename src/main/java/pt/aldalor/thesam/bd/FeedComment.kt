package pt.aldalor.thesam.bd

import android.annotation.SuppressLint
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize
import pt.aldalor.thesam.services.BackOffice

@SuppressLint("ParcelCreator")
@Parcelize
class FeedComment(internal val user_id: Int = 0,
                  internal val user_photo: String?,
                  internal val text: String,
                  internal val user_name: String?,
                  // The raw string (JSON key "created"); a primary-constructor property, so it is parcelled
                  @SerializedName("created") private val createdRaw: String? = "") : Parcelable
    {
        // Formatted for display; the raw value is returned when it can't be parsed
        internal val created: String?
            get() {
                try {
                    // Parsed with the backend pattern, then reformatted for display on every read.
                    return dateAndTimeFormat.format(BackOffice.dateFormat.parse(createdRaw))
                } catch (e: Exception) {
                    return createdRaw
                }
            }
    }
