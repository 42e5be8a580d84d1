/*
 * Row holder for one internal video room. The name is set directly. The description is parsed as
 * HTML with Jsoup and shown as plain text, or hidden when no text remains.
 */
package com.zalviren.carbon.view.home.pages.events.customdetail.videoRoomList.adapter

import android.view.View
import android.widget.TextView

import butterknife.BindView

import com.zalviren.carbon.R
import com.zalviren.carbon.model.entity.VideoRoom
import com.zalviren.carbon.view.base.adapter.CommonItemViewHolder
import com.drarerex.frame.provider.utils.TextUtilsFrame
import com.drarerex.frame.provider.widget.swipe.SwipeViewHelper

import org.jsoup.Jsoup

class InternalVideoRoomViewHolder(itemView: View) : CommonItemViewHolder(itemView) {
    @BindView(R.id.textDescription)
    lateinit var textDescription: TextView

    /**
     * The field is hidden when the description is null, empty, or has no text once tags are
     * stripped; for example "<p></p>" gives "" and ends as GONE.
     */
    private fun setDescriptionText(videoRoom: VideoRoom) {
        val description = videoRoom.description
        var isDescriptionSet = false

        if (description != null && TextUtilsFrame.isNotEmpty(description)) {
            val document = Jsoup.parse(description)

            if (document != null) {
                val cleanText = document.text()
                if (TextUtilsFrame.isNotEmpty(cleanText)) {
                    textDescription.text = cleanText
                    textDescription.visibility = View.VISIBLE
                    isDescriptionSet = true
                }
            }
        }

        // The explicit GONE is needed because RecyclerView reuses holders, so a VISIBLE left by an
        // earlier row would otherwise stay.
        if (isDescriptionSet.not())
            textDescription.visibility = View.GONE
    }

    fun onBind(videoRoom: VideoRoom) {
        // textName is inherited from CommonItemViewHolder.
        textName.setText(videoRoom.name)
        setDescriptionText(videoRoom)
    }

    override fun getSwipeView(): View {
        return SwipeViewHelper.getSwipeView(this)
    }
}
