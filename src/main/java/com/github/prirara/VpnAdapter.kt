/*
 * Shows a list of VPN servers in a RecyclerView, one row per VpnInfoEntity. refreshData replaces
 * the whole backing list and redraws every row. onBindViewHolder splits each entry's name and
 * share code into city, host and IP labels, colours them by the entry's selected flag, and picks a
 * flag image by country code. Tapping a row stores that entry in adApp.currentVpn before calling
 * the optional listener, so the listener gets no argument and reads the choice from there.
 */
package com.github.prirara

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.prirara.ad.adApp
import com.github.prirara.entity.VpnInfoEntity
import com.magic.vpn.plus.R
import de.hdodenhof.circleimageview.CircleImageView

class VpnAdapter :
            androidx.recyclerview.widget.RecyclerView.Adapter<VpnAdapter.VpnViewHolder>() {

      /**
       * The adapter owns this list; the caller's elements are copied in, so later changes to the
       * caller's list don't show until refreshData is called again.
       */
      private val vpnList by lazy { ArrayList<VpnInfoEntity>() }
      var onItemClickListener: OnItemClickListener? = null

      @SuppressLint("NotifyDataSetChanged")
      fun refreshData(data: List<VpnInfoEntity>) {
            vpnList.clear()
            vpnList.addAll(data)
            notifyDataSetChanged()
      }

      override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VpnViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.server_row_item, parent, false)
            return VpnViewHolder(view)
      }

      @SuppressLint("SetTextI18n")
      override fun onBindViewHolder(holder: VpnViewHolder, position: Int) {
            val info = vpnList[position]
            // name must be non-null and contain "-": "Tokyo-Node1" gives city "Tokyo" and host
            // "Node1", while a name with no "-" yields a single part and index 1 in the next line
            // throws.
            holder.city.text = info.name!!.split("-")[0]
            holder.hostName.text = info.name!!.split("-")[1]
            // host part between "@" and ":" of the share code
            holder.ip.text = info.shareCode!!.split("@")[1].split(":")[0]
            // Both branches set all three colours because holders are recycled; a row once bound
            // as selected would otherwise keep its green text when reused for another server.
            if (info.selected) {
                  holder.hostName.setTextColor(Color.parseColor("#48ef03"))
                  holder.city.setTextColor(Color.parseColor("#48ef03"))
                  holder.ip.setTextColor(Color.parseColor("#48ef03"))
            } else {
                  holder.hostName.setTextColor(Color.parseColor("#FFFFFF"))
                  holder.city.setTextColor(Color.parseColor("#FFFFFF"))
                  holder.ip.setTextColor(Color.parseColor("#FFFFFF"))
            }

            // Codes not listed here clear the image, so a reused row shows no other server's flag.
            when (info.countryCode) {
                  "DE" -> {
                        holder.icon.setImageResource(R.drawable.cnt_germany)
                  }
                  "AU" -> {
                        holder.icon.setImageResource(R.drawable.cnt_australia)
                  }
                  "JP" -> {
                        holder.icon.setImageResource(R.drawable.cnt_japan)
                  }
                  "SG" -> {
                        holder.icon.setImageResource(R.drawable.cnt_singapore)
                  }
                  "FR" -> {
                        holder.icon.setImageResource(R.drawable.cnt_france)
                  }
                  "US" -> {
                        holder.icon.setImageResource(R.drawable.cnt_unitedstates)
                  }
                  "GB" -> {
                        holder.icon.setImageResource(R.drawable.cnt_unitedkingdom)
                  }
                  else -> holder.icon.setImageDrawable(null)
            }
            // The click listener is set again on every bind, so it always captures the entry
            // currently shown in that row, not one it displayed before recycling.
            holder.itemView.setOnClickListener {
                  adApp.currentVpn = info
                  onItemClickListener?.onItemClick()
            }
      }

      override fun getItemCount(): Int {
            return vpnList.size
      }

      /**
       * Looks up the row's views once when the holder is created, so binding reuses these
       * references instead of searching the layout each time.
       */
      class VpnViewHolder(itemView: View) :
                  androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
            val city: TextView = itemView.findViewById(R.id.textCity)
            val hostName: TextView = itemView.findViewById(R.id.textHostName)
            val ip: TextView = itemView.findViewById(R.id.textIP)
            val item: LinearLayout = itemView.findViewById(R.id.item)
            val icon: CircleImageView = itemView.findViewById(R.id.imageFlag)
      }
}
