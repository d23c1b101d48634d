/*
 * Flexible adapter that supplies fast-scroll bubble text from the string form of each item.
 */
package net.ralbero.mchat.adapter;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.List;

public class MyFlexibleAdapter<T> extends FlexibleAdapter {

    public MyFlexibleAdapter(List items) {
        super(items);
    }

    @Override
    public IFlexible getItem(int position) {
        return super.getItem(position);
    }

    /**
     * Header and footer positions get an empty bubble; any other item shows the first character of
     * its toString in upper case, e.g. "alice" gives "A".
     */
    @Override
    public String onCreateBubbleText(int position) {
        if (position < this.getScrollableHeaders().size()) return "";

        if (position >= this.getItemCount()-(this.getScrollableFooters().size())){
            return "";
        }

        return this.getItem(position).toString().substring(0, 1).toUpperCase();
    }
}
