package pt.aldalor.thesam.bd

import android.annotation.SuppressLint
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize
import pt.aldalor.thesam.services.BackOffice

@SuppressLint("ParcelCreator")
@Parcelize
class FeedElement: Parcelable {
    var text : String? = null
    var likes: Int = 0
    var liked: Boolean = false
    var user_id: Int = 0
    var user_photo: String? = null
    var user_name: String? = null
    var post_id: Int = 0
    var photo : String? = null
    /**
     * Fed from the JSON key "created". A null value makes parse throw, so null is returned
     * unchanged.
     */
    @SerializedName("created")
    var date: String? = ""
    get() {
        try {
            return pt.aldalor.thesam.bd.dateAndTimeFormat.format(BackOffice.dateFormat.parse(field))
        } catch (ex: Exception) {
            return field
        }
    }
    var comments : List<FeedComment> = ArrayList()
}
