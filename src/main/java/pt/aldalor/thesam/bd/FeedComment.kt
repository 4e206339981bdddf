package pt.aldalor.thesam.bd

import android.annotation.SuppressLint
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import pt.aldalor.thesam.services.BackOffice

@SuppressLint("ParcelCreator")
@Parcelize
class FeedComment(internal val user_id: Int = 0,
                  internal val user_photo: String?,
                  internal val text: String,
                  internal val user_name: String?) : Parcelable
    {
        // Formatted for display; the raw value is returned when it can't be parsed
        internal var created: String = ""
            get() {
                try {
                    // Parsed with the backend pattern, then reformatted for display on every read.
                    return dateAndTimeFormat.format(BackOffice.dateFormat.parse(field))
                } catch (e: Exception) {
                    return field
                }
            }

        // The field stores the raw string, and the getter formats it on each read.
        constructor(user_id: Int, user_photo: String?, text: String, user_name: String?, created: String)
                : this(user_id, user_photo, text, user_name) {
            this.created = created
        }
    }
