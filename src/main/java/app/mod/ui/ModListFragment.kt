/*
 * Lists every catalog entry in a RecyclerView; each row shows an image, a title and a lock icon
 * when the entry is flagged locked. Tapping a row records the index with ModActivity. A locked
 * entry then opens a RewardedDialogFragment, and an unlocked one calls ModActivity.showAd. The
 * three catalog lists are read once, when the fragment is constructed.
 */
package app.mod.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.min
import org.minecraftmods.modaddo.AppX
import org.minecraftmods.modaddo.ModActivity
import org.minecraftmods.modaddo.R

class ModListFragment : Fragment(R.layout.fragment_main) {
    /**
     * These lists run parallel: the same index picks an image, a title and a lock flag.
     */
    private val imageResIds = AppX.catalog.imageResIds()
    private val titles = AppX.catalog.titleResIds()
    private val lockedFlags = AppX.catalog.lockedFlags()
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<RecyclerView>(R.id.modItemsView).
            layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.modItemsView).
            adapter = ModAdapter()
    }





    private inner class ModViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        val imageView: ImageView = view.findViewById(R.id.modMainImageView)
        val titleView : TextView = view.findViewById(R.id.modMainTextView)
        val lockView : ImageView = view.findViewById(R.id.lockRewardedImageView)
        var modIndex: Int = 0
        init {
            view.setOnClickListener(this)
        }
        override fun onClick(view: View) {
            ModActivity.setCurrentIndex(modIndex)
            // If an entry is locked but there is no fragmentManager, the tap only records the
            // index.
            if (fragmentManager != null && lockedFlags[modIndex]) {
                RewardedDialogFragment(modIndex).show(fragmentManager as FragmentManager, "Rewarded dialog")
                return
            }
            if (!lockedFlags[modIndex]) {
                ModActivity.showAd(activity as FragmentActivity, modIndex)
            }
        }
    }
    override fun onDestroyView() {
        super.onDestroyView()
    }
    private inner class ModAdapter : RecyclerView.Adapter<ModViewHolder>() {
        override fun getItemCount(): Int {
            // The count is the shorter of the image and title lists. lockedFlags needs at least
            // that many entries, or binding throws.
            return min(imageResIds.size, titles.size)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ModViewHolder {
            return ModViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_mod, parent, false)
            )
        }

        override fun onBindViewHolder(holder: ModViewHolder, position: Int) {
            // The adapter position doubles as the catalog index and is stored for onClick.
            holder.modIndex = position
            holder.imageView.setImageResource(imageResIds[position])
            holder.titleView.setText(titles[position])
            // Recycled holders can move between locked and unlocked entries, so visibility is set
            // in both cases.
            holder.lockView.visibility = if (lockedFlags[position]) View.VISIBLE else View.GONE
        }
    }
}
