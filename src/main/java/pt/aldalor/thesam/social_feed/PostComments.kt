/*
 * Shows, as a list, the comments handed to this fragment in its arguments. onCreateView reads them
 * as a Parcelable array under "Comments" and gives them to ListAdapter. The adapter binds each
 * FeedComment to a row with its text, user name, date and a small avatar.
 */
package pt.aldalor.thesam.social_feed

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.ListFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.squareup.picasso.Picasso

import pt.aldalor.thesam.R
import pt.aldalor.thesam.bd.FeedComment
import pt.aldalor.thesam.zcustoms.Utils

class PostComments : ListFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView: View = inflater.inflate(R.layout.post_comments, container, false)
        Utils.navigationBar(rootView, "Comentários", activity)
        // The "Comments" array must be present in the arguments, since a missing one throws here;
        // each element is cast to FeedComment.
        listAdapter = ListAdapter(arguments!!.getParcelableArray("Comments")!!.map { it as FeedComment }, context!!)
        return rootView
    }

    class ListAdapter(private val elements: List<FeedComment>, private val context: Context) : BaseAdapter() {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Recycled rows are reused, and every field is rebound below, so no old values are
            // left over.
            val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.comment, parent, false)
            val comment = getItem(position)

            (view.findViewById<TextView>(R.id.comment_text)).text = comment.text
            (view.findViewById<TextView>(R.id.comment_username)).text = comment.user_name + ":"
            (view.findViewById<TextView>(R.id.comment_date)).text = comment.created

            val size = Utils.dpToPx(context, 35)
            // A null or empty photo string loads a null URI, which starts no download for that
            // row.
            Picasso.with(context).load(if (comment.user_photo.isNullOrEmpty()) null else Uri.parse(comment.user_photo)).resize(size, size).centerCrop().into(view.findViewById<ImageView>(R.id.comment_userphoto))
            return view
        }

        override fun getItem(position: Int): FeedComment = elements[position]
        /**
         * Row ids are just positions, because comments carry no id used here.
         */
        override fun getItemId(position: Int): Long = position.toLong()
        override fun getCount(): Int = elements.size
    }
}
