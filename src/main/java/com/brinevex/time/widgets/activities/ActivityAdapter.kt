/*
 * Supplies the rows of a RecyclerView of Activity items, each showing a title and a circle tinted
 * with that activity's colour on a rounded, theme-dependent background. setItems replaces the
 * whole list and rebinds every row. On each bind, the holder picks dark or light styling from
 * AuthPreferences and the system night mode, then derives the row colours. A tap hands the bound
 * Activity to the listener given to the constructor.
 */
package com.brinevex.time.widgets.activities

import android.content.Context
import android.content.res.Configuration
import android.graphics.PorterDuff
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.brinevex.time.R
import com.brinevex.time.data.db.models.Activity
import com.brinevex.time.data.preferences.AuthPreferences
import com.brinevex.time.utils.AppTheme
import com.brinevex.time.utils.Env

class ActivityAdapter(context: Context, listener: (data: Activity?) -> Unit) : RecyclerView.Adapter<ActivityAdapter.ViewHolder>() {

    private val context: Context
    private val dataList: ArrayList<Activity>
    private val listener: (data: Activity?) -> Unit

    init {
        this.context = context
        this.listener = listener
        this.dataList = ArrayList()
    }

    /**
     * Copies the items into the adapter's own list, so the caller's list can change later without
     * affecting what is shown.
     */
    fun setItems(items: List<Activity>) {
        dataList.clear()
        dataList.addAll(items)
        this.notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater
                .from(context)
                .inflate(R.layout.list_item_pick_activity, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.onBind(position)

    }

    override fun getItemCount() = dataList.size


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var itemContainer: LinearLayout = itemView.findViewById(R.id.item_container)
        var circleView: ImageView = itemView.findViewById(R.id.circle_view)
        var activityNameView: TextView = itemView.findViewById(R.id.activity_name)
        var activity: Activity? = null

        /**
         * Rows are recycled, so the old title and click handler are removed before a new item is
         * bound.
         */
        private fun clear() {
            activityNameView.text = null
            itemContainer.setOnClickListener(null)
        }

        fun onBind(position: Int) {
            clear()
            activity = dataList[position]

            // A new AuthPreferences is built on every bind.
            val authPreferences = AuthPreferences(context, Gson())

            // Dark if getTheme returns 3, or if system night mode is on and getTheme is not 2; for
            // example, theme 2 with night mode on gives light styling. Any exception falls back to
            // dark.
            val isDarkMode: Boolean = try {
                val currentNightMode = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
                authPreferences.getTheme() == 3L || (currentNightMode == Configuration.UI_MODE_NIGHT_YES && authPreferences.getTheme() != 2L)
            } catch (e: Exception) {
                true
            }
            val themeColor = AppTheme.getThemeColorId(context, isDarkMode, activity!!.color)
            val roundRadius: Float = Env.dpToPixels(context, 13)
            // RoundRectShape takes eight radii, an x and a y for each of the four corners, so all
            // corners get the same 13dp rounding.
            val shape = RoundRectShape(FloatArray(8) { roundRadius }, null, null)
            val drawable = ShapeDrawable(shape)
            val backgroundDrawable: InsetDrawable = InsetDrawable(drawable, 0, 0, 0, 0)
            val paint = drawable.paint

            if (!isDarkMode) {
                activityNameView.setTextColor(ContextCompat.getColor(context, R.color.black))
                circleView.setColorFilter(themeColor, PorterDuff.Mode.MULTIPLY)
                val bgRgbInt = ContextCompat.getColor(context, R.color.white)
                // Blends 70% toward white with alpha 0xE6 (230); for an opaque theme colour the
                // alpha becomes (int)(255*0.3 + 230*0.7) = 237.
                paint.color = ColorUtils.blendARGB(
                        themeColor,
                        (bgRgbInt and 0x00FFFFFF) or (0xE6 shl 24),
                        0.7f
                )
            } else {
                activityNameView.setTextColor(ContextCompat.getColor(context, R.color.white))
                // MULTIPLY tints the circle image with the theme colour.
                circleView.setColorFilter(themeColor, PorterDuff.Mode.MULTIPLY)
                // Blends 65% toward primaryDark with alpha 0xCC (204); for an opaque theme colour
                // the alpha becomes (int)(255*0.35 + 204*0.65) = 221.
                paint.color = ColorUtils.blendARGB(
                        themeColor,
                        (ContextCompat.getColor(context, R.color.primaryDark) and 0x00FFFFFF) or (0xCC shl 24),
                        0.65f
                )
            }

            itemContainer.background = backgroundDrawable

            // The lambda reads the holder's activity property when clicked, so it always reports
            // the item most recently bound to this row.
            itemContainer.setOnClickListener { listener(activity) }
            activityNameView.text = activity?.title
        }
    }

}
