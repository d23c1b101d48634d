/*
 * A list row for one channel user, built from the nick as shown, including its mode prefix.
 * Equality and hashing use the nick with prefix symbols removed, while the row text and the filter
 * use the raw form. On bind, the row colors the nick by gender and shows age and province parsed
 * from the real name that the IRC client holds for that nick. It also loads the avatar whose URL
 * AvatarCache has for the nick.
 */
package net.ralbero.mchat.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFilterable;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.io.Serializable;
import java.util.List;

import net.ralbero.mchat.R;
import net.ralbero.mchat.irc.Client;
import net.ralbero.mchat.util.RealnameParser;

public class UserRecyclerItem extends AbstractFlexibleItem<UserRecyclerItem.MyViewHolder> implements Serializable, IFilterable<String> {

    private String mUserNickWithSymbol;
    /**
     * Stripped nick, computed once in the constructor. equals reads this field directly from the
     * other item.
     */
    private String mUserNick;

    public UserRecyclerItem(String mUserNickWithSymbol) {
        this.mUserNickWithSymbol = mUserNickWithSymbol;
        this.mUserNick = getNick();
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof UserRecyclerItem) {
            UserRecyclerItem inItem = (UserRecyclerItem) object;
            // The comparison is case-sensitive, so "@Bob" and "+Bob" are equal but "bob" and "Bob"
            // are not. hashCode uses the same stripped nick, so equal items hash alike.
            return this.getNick().equals(inItem.mUserNick);
        }
        return false;
    }

    public String getNick() {
        if (mUserNick==null) {
            // Removes every occurrence of ~ & @ % +, not only a leading one, so "@Bob" and "+Bob"
            // both give "Bob".
            mUserNick = mUserNickWithSymbol.replace("~", "")
                    .replace("&", "").replace("@", "").replace("%", "")
                    .replace("+", "");
        }
        return mUserNick;
    }

    @Override
    public int hashCode() {
        return getNick().hashCode();
    }

    @Override
    public String toString() {
        return mUserNickWithSymbol;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.recycler_item_user;
    }

    @Override
    public MyViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new MyViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, MyViewHolder holder, int position, List payloads) {
        holder.Nickname.setText(mUserNickWithSymbol);
        holder.Nickname.setEnabled(isEnabled());

        String realname = Client.getInstance().getUserRealName(getNick());
        RealnameParser.ParsedRealname parsed = RealnameParser.parse(realname);

        // A color of 0 is treated as no gender color.
        int genderColor = RealnameParser.getGenderColor(holder.itemView.getContext(),
                parsed != null ? parsed.gender : null);
        // Falls back to the holder's default color, because a recycled holder may still carry the
        // color set for a previous row.
        holder.Nickname.setTextColor(genderColor != 0
                ? genderColor : holder.defaultNickColor);

        // The info line reads "age · province", or just the part that is present. It is hidden when
        // both are absent.
        if (parsed != null && (parsed.age != null || parsed.province != null)) {
            StringBuilder sb = new StringBuilder();
            if (parsed.age != null) sb.append(parsed.age);
            if (parsed.age != null && parsed.province != null) sb.append(" · ");
            if (parsed.province != null) sb.append(parsed.province);
            holder.Info.setText(sb.toString());
            holder.Info.setVisibility(View.VISIBLE);
        } else {
            holder.Info.setVisibility(View.GONE);
        }

        // The URL is null when the cache has not loaded or has no entry for the nick. The
        // placeholder and the error image are the same icon, so loading and failure both show the
        // generic avatar.
        String avatarUrl = AvatarCache.getInstance().getAvatarUrl(getNick());
        Glide.with(holder.itemView.getContext())
             .load(avatarUrl)
             .apply(new RequestOptions().circleCrop().placeholder(R.drawable.ic_avatar_black_24dp).error(R.drawable.ic_avatar_black_24dp))
             .into(holder.Avatar);
    }

    class MyViewHolder extends FlexibleViewHolder {

        TextView Nickname;
        TextView Info;
        ImageView Avatar;
        int defaultNickColor;

        MyViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            Nickname = view.findViewById(R.id.nickTextView);
            Info = view.findViewById(R.id.userinfoView);
            Avatar = view.findViewById(R.id.userAvatarView);
            // Captured from the layout before any bind changes it, so bind can restore it later.
            defaultNickColor = Nickname.getCurrentTextColor();
        }

        @Override
        public void onClick(View view) {
            super.onClick(view);
            // Keeps the tapped row marked as selected after the adapter has handled the click.
            view.setSelected(true);
        }
    }

    @Override
    public boolean filter(String constraint) {
        // Case-insensitive substring match on the raw form, so the constraint "bo" matches "@Bob",
        // and "@" matches any row whose raw nick contains @.
        return mUserNickWithSymbol.toLowerCase().contains(constraint.toLowerCase());
    }
}
