/*
 * Shows a list of strings as rows that each pair a text label with an icon picked by the row's
 * position. The list view asks for rows through getCount, getItem and getView. getView inflates a
 * row only when no recycled view is passed in, and keeps an ItemHolder in the view's tag so later
 * calls reuse it. It then hands the position and string to ItemHolder.bind. The holder sets the
 * font once, when the row is created, and sets the text and icon on every bind.
 */
package com.welrelio.reader.reader.ui.component.training.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.welrelio.reader.reader.R
import com.welrelio.reader.reader.util.Fonts

import kotterknife.bindView

/**
 * The list may be null, in which case the adapter reports zero rows.
 */
class TrainingAdapter(private val list:List<String>? = null):BaseAdapter(){
    override fun getCount(): Int {
        return list?.size?:0
    }

    override fun getItem(position: Int): String? {
        // Returns null only for a null list; a position outside a non-null list throws from the
        // list itself.
        return  list?.get(position)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder:ItemHolder
        val view = if(convertView==null){
            // Inflating with the parent but attachToRoot false applies the parent's layout params
            // while returning the row unattached, which the list view requires.
            val v = LayoutInflater.from(parent?.context).inflate(R.layout.abc_training_item,parent,false)
            holder = ItemHolder(v)
            // Storing the holder in the tag lets a recycled view skip the view lookups in the else
            // branch.
            v.tag = holder
            v
        } else{
            holder = convertView.tag as ItemHolder
            convertView
        }
        // Binding runs for fresh and recycled rows alike, so a reused row never keeps the previous
        // item's text or icon.
        holder.bind(position,list!![position])
        return view
    }
    /**
     * The holder lives as long as its view, so anything set in init applies to every item shown in
     * that row.
     */
    class ItemHolder(itemView: View):RecyclerView.ViewHolder(itemView) {
        private val tvItem:TextView by bindView(R.id.tvItem)
        private val ivItem:ImageView by bindView(R.id.ivItem)
        init {
            val context = itemView.context
            // The typeface is set once per inflated row rather than on every bind, because it does
            // not depend on the item.
            tvItem.typeface = Fonts.Roboto.regular(context)
        }
        // Each training position has its own icon
        fun bind(position:Int, item: String){
            tvItem.text = item
            // The icon depends only on position, not on the string, so the list order must match
            // this table; for example, whatever text sits at position 1 gets the Schulte table
            // icon.
            when(position){
                0->{
                    ivItem.setImageResource(R.drawable.ic_neural_ic)
                }
                1->{
                    ivItem.setImageResource(R.drawable.ic_shulte_table)
                }
                2->{
                    ivItem.setImageResource(R.drawable.ic_remember)
                }
                3->{
                    ivItem.setImageResource(R.drawable.ic_line_of_sight)
                }
                4->{
                    ivItem.setImageResource(R.drawable.ic_speed_reading)
                }
                5->{
                    ivItem.setImageResource(R.drawable.ic_word_pairs   )
                }
                6->{
                    ivItem.setImageResource(R.drawable.ic_even_numbers_ic)
                }
                7->{
                    ivItem.setImageResource(R.drawable.ic_green_dot_ic)
                }
                8->{
                    ivItem.setImageResource(R.drawable.ic_concentration)
                }
                9->{
                    ivItem.setImageResource(R.drawable.ic_no_vowels)
                }
                10->{
                    ivItem.setImageResource(R.drawable.ic_shooting_reading)
                }
                11->{
                    ivItem.setImageResource(R.drawable.ic_shuffled_letters)
                }
                12->{
                    ivItem.setImageResource(R.drawable.ic_mirrored_words)
                }
                13->{
                    ivItem.setImageResource(R.drawable.ic_sight_field)
                }
                14->{
                    ivItem.setImageResource(R.drawable.ic_storm_method)
                }
                15->{
                    ivItem.setImageResource(R.drawable.ic_riddance_of_pronouncing)
                }
                16->{
                    ivItem.setImageResource(R.drawable.ic_3d_reading)
                }
                else->{
                    // Positions 17 and above reuse the same icon as position 8.
                    ivItem.setImageResource(R.drawable.ic_concentration)

                }

            }

        }
    }

}
