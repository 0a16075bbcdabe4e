/*
 * Shows a list of VPN servers, one row per entry, and highlights the row whose shareCode matches
 * adApp.currentVpn. Rows enter through refreshData. Each bind splits the entry's name and
 * shareCode into the row's texts and picks signal and flag images. A tap stores the entry as
 * adApp.currentVpn and then calls onItemClickListener.
 */
package com.github.prirara.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.prirara.OnItemClickListener
import com.github.prirara.ad.adApp
import com.github.prirara.entity.VpnInfoEntity
import com.magic.vpn.plus.R
import de.hdodenhof.circleimageview.CircleImageView

class VpnAdapter : RecyclerView.Adapter<VpnAdapter.VpnViewHolder>() {

    private val vpnList: MutableList<VpnInfoEntity> by lazy { mutableListOf() }

    /**
     * Clears before adding, so data replaces the old rows rather than appending to them. The
     * elements are copied into vpnList, so later edits to the caller's list aren't seen until the
     * next call.
     */
    fun refreshData(data: MutableList<VpnInfoEntity>) {
        vpnList.clear()
        vpnList.addAll(data)
        notifyDataSetChanged()
    }

    /**
     * Calls go through a safe call, so a tap still updates adApp.currentVpn when no listener is
     * set.
     */
    var onItemClickListener: OnItemClickListener? = null

    class VpnViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val city: TextView = itemView.findViewById(R.id.textCity)
        val hostName: TextView = itemView.findViewById(R.id.textHostName)
        val ip: TextView = itemView.findViewById(R.id.textIP)
        val item: LinearLayout = itemView.findViewById(R.id.item)
        val icon: CircleImageView = itemView.findViewById(R.id.imageFlag)
        val excellent: ImageView = itemView.findViewById(R.id.imageExcellent)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VpnViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because the RecyclerView attaches the row itself.
        val view = inflater.inflate(R.layout.server_row_item, parent, false)
        return VpnViewHolder(view)
    }

    override fun onBindViewHolder(holder: VpnViewHolder, position: Int) {
        val item = vpnList[position]
        // Expects name as "<city>-<host>": "Tokyo-jp1" gives city "Tokyo" and host "jp1". Only the
        // segment between the first and second '-' becomes the host.
        holder.city.text = item.name?.split("-")!![0]
        holder.hostName.text = item.name?.split("-")!![1]
        holder.ip.text = item.shareCode?.split("@")!![1]?.split(":")!![0]
        // Every branch sets all three colours because recycled rows keep the colour of whatever
        // they showed before.
        if (adApp.currentVpn != null) {
            if (item.shareCode == adApp.currentVpn!!.shareCode) {
                holder.hostName.setTextColor(Color.parseColor("#48ef03"))
                holder.city.setTextColor(Color.parseColor("#48ef03"))
                holder.ip.setTextColor(Color.parseColor("#48ef03"))
            } else {
                holder.hostName.setTextColor(Color.parseColor("#FFFFFF"))
                holder.city.setTextColor(Color.parseColor("#FFFFFF"))
                holder.ip.setTextColor(Color.parseColor("#FFFFFF"))
            }
        } else {
            holder.hostName.setTextColor(Color.parseColor("#FFFFFF"))
            holder.city.setTextColor(Color.parseColor("#FFFFFF"))
            holder.ip.setTextColor(Color.parseColor("#FFFFFF"))
        }

        // Weight 1 shows slow, and 5 or more shows fast. Everything else shows mid, including 0,
        // negatives and 2 to 4.
        if (item.weight == 1) {
            holder.excellent.setImageResource(R.drawable.ic_connect_excellent_slow)
        } else if (item.weight >= 5) {
            holder.excellent.setImageResource(R.drawable.ic_connect_excellent_fast)
        } else {
            holder.excellent.setImageResource(R.drawable.ic_connect_excellent_mid)
        }

        // Codes not listed show no flag, so a recycled row drops the flag it showed before.
        when (item.countryCode) {
            "GB" -> holder.icon.setImageResource(R.drawable.cnt_unitedkingdom)
            "US" -> holder.icon.setImageResource(R.drawable.cnt_unitedstates)
            "AU" -> holder.icon.setImageResource(R.drawable.cnt_australia)
            "SG" -> holder.icon.setImageResource(R.drawable.cnt_singapore)
            "FR" -> holder.icon.setImageResource(R.drawable.cnt_france)
            "DE" -> holder.icon.setImageResource(R.drawable.cnt_germany)
            "JP" -> holder.icon.setImageResource(R.drawable.cnt_japan)
            else -> holder.icon.setImageDrawable(null)
        }

        // The adapter doesn't rebind here, so the new highlight appears only once rows are bound
        // again.
        holder.itemView.setOnClickListener {
            adApp.currentVpn = item
            onItemClickListener?.onItemClick()
        }
    }

    override fun getItemCount(): Int {
        return vpnList.size
    }
}
