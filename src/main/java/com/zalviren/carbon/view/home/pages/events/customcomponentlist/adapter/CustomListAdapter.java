/*
 * Shows a filterable list of items in one of two row layouts: a plain one, and a premium one that
 * also shows a plain-text overview. A row is either clickable (view type 1, with a ripple
 * background, a click listener and a chevron) or static (type 2, with a white background). In
 * premium mode every row is type 1. Filtering combines a text match with the track and bookmark
 * state that a filter screen sets through the callback setters, so those setters must run before
 * the filter is applied if they are to take effect.
 */
package com.zalviren.carbon.view.home.pages.events.customcomponentlist.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.zalviren.carbon.R;
import com.zalviren.carbon.model.base.TrackFilterAdapterCallback;
import com.zalviren.carbon.model.entity.Item;
import com.zalviren.carbon.model.entity.ItemExchange;
import com.zalviren.carbon.model.entity.Track;
import com.zalviren.carbon.provider.helper.ListItemHelper;
import com.zalviren.carbon.view.home.pages.events.customcomponentlist.adapter.premium.PremiumCustomListViewHolder;
import com.bumptech.glide.request.RequestOptions;
import com.drarerex.frame.provider.adapter.BaseFilterRecyclerAdapter;
import com.drarerex.frame.provider.adapter.BaseRecyclerAdapter;
import com.drarerex.frame.provider.helper.Logger;
import com.drarerex.frame.provider.helper.ResourceHelper;
import com.drarerex.frame.provider.manager.GlideProvider;
import com.drarerex.frame.provider.utils.ListUtils;
import com.drarerex.frame.provider.utils.TextUtilsFrame;
import com.drarerex.frame.provider.widget.swipe.SwipePolicy;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class CustomListAdapter extends BaseFilterRecyclerAdapter<Item, CustomListItemViewHolder>
        implements TrackFilterAdapterCallback<Item, Track> {

    /**
     * Receives clicks only for type 1 rows; it is attached to each such row in initViewHolder.
     */
    private final BaseRecyclerAdapter.ItemClickListener<Item> itemClickListener;

    @Override
    public int getItemViewType(int position) {
        // Premium rows are always clickable. In plain mode ListItemHelper decides for each item,
        // giving 1 for clickable and 2 otherwise.
        if (!isSimpleList()) {
            return 1;
        }
        return ListItemHelper.isItemClickable(itemList.get(position)) ? 1 : 2;
    }

    private boolean isTrackAvailable;
    /**
     * Read when each holder is created and bound, so a change made through setSimpleList only
     * affects holders created after it.
     */
    private boolean isSimpleList;

    /**
     * Begin: Track filter callback related members
     */
    private boolean isAllTracksActive;
    /**
     * Starts true, so items without tracks pass the track filter until a caller turns this off.
     */
    private boolean isNoTrackActive;
    /**
     * When true, the track rules are skipped and only bookmarked items pass.
     */
    private boolean isFavoriteEnabled;
    /**
     * Holds only the selected tracks. The same instance is kept for the adapter's lifetime and
     * refilled by setTrackList.
     */
    private final ArrayList<Track> trackList;
    /**
     * End: Track filter callback related members
     */

    public CustomListAdapter(BaseRecyclerAdapter.ItemClickListener<Item> itemClickListener) {
        // Defaults to the plain layout.
        this(itemClickListener, true);
    }

    public CustomListAdapter(BaseRecyclerAdapter.ItemClickListener<Item> itemClickListener, boolean isSimpleList) {
        this.itemClickListener = itemClickListener;
        this.isSimpleList = isSimpleList;

        trackList = new ArrayList<>();
        // While isTrackAvailable is false, checkTrackCondition passes every item, until track data
        // is announced.
        isTrackAvailable = false;
        isNoTrackActive = true;
    }

    @Override
    protected synchronized boolean filterCondition(Item item, String filter) {
        // An item passes when the filter matches its name, info or note and it also passes the
        // track condition. For example, a filter that matches only the note still needs the track
        // check to return true.
        return (TextUtilsFrame.matchesFilter(item.getName(), filter)
                || TextUtilsFrame.matchesFilter(item.getInfo(), filter)
                || TextUtilsFrame.matchesFilter(ListItemHelper.getItemNote(item), filter))
                && checkTrackCondition(item);
    }

    @Override
    protected CustomListItemViewHolder initViewHolder(ViewGroup parent, int type) {
        CustomListItemViewHolder customListItemViewHolder;
        if (isSimpleList()) {
            View itemView1 = inflateHolderView(parent, R.layout.item_custom_list);
            customListItemViewHolder = new CustomListItemViewHolder(itemView1);
            // The chevron view may be absent from the layout, hence the null check; it is shown
            // only on clickable rows.
            if (customListItemViewHolder.imageChevronEnd != null) {
                customListItemViewHolder.imageChevronEnd.setVisibility(type == 1 ? View.VISIBLE : View.GONE);
            }
        } else {
            View itemView2 = inflateHolderView(parent, R.layout.item_custom_list_premium);
            customListItemViewHolder = new PremiumCustomListViewHolder(itemView2);
        }

        // Both branches set the listener and the background explicitly, so a holder's look always
        // follows its view type.
        if (type == 1) {
            ListUtils.setItemClickListener(customListItemViewHolder.itemView, customListItemViewHolder, itemClickListener, itemList);
            customListItemViewHolder.itemView.setBackground(ResourceHelper.getDrawable(R.drawable.ripple_white));
        } else {
            customListItemViewHolder.itemView.setOnClickListener(null);
            customListItemViewHolder.itemView.setBackgroundColor(ResourceHelper.getColor(R.color.white));
        }
        return customListItemViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull CustomListItemViewHolder holder, int position) {
        Logger.debug(TAG, "onBindViewHolder() called with: holder = [" + holder + "], position = [" + position + "]");

        Item item = itemList.get(position);

        GlideProvider.loadImage(holder.imageIcon.getContext(),
                item.getPictureUrl(), holder.imageIcon,
                RequestOptions.placeholderOf(R.drawable.ic_placeholder_event_small),
                GlideProvider.getDefaultOptions());

        // Name
        holder.textName.setText(item.getName());

        // Info
        TextUtilsFrame.fillText(item.getInfo(), holder.textInfo);

        // Tags
        holder.swapTags(item.getTracks());

        // Both icons are reset first because holders are reused; without this, a recycled row
        // could keep another item's bookmark or note icon.
        holder.imageFavorite.setVisibility(View.GONE);
        holder.imageNote.setVisibility(View.GONE);
        ItemExchange itemExchange = item.getItemExchange();
        if (itemExchange != null) {
            if (itemExchange.isBookmark()) {
                holder.imageFavorite.setVisibility(View.VISIBLE);
            }
            if (TextUtilsFrame.isNotBlank(itemExchange.getNote())) {
                holder.imageNote.setVisibility(View.VISIBLE);
            }
        }

        // The instanceof check keeps a plain holder from being cast when the flag says premium.
        if (!isSimpleList() && holder instanceof PremiumCustomListViewHolder) {
            PremiumCustomListViewHolder premiumCustomListViewHolder = (PremiumCustomListViewHolder) holder;
            premiumCustomListViewHolder.textDescription.setVisibility(View.GONE);
            String overview = item.getOverview();
            if (TextUtilsFrame.isNotEmpty(overview)) {
                // The overview is HTML, and Jsoup reduces it to its text. The description stays
                // hidden when that text is empty, e.g. "<p></p>" yields "" and nothing is shown.
                Element element = Jsoup.parse(overview);
                if (element != null) {
                    String overviewText = element.text();
                    if (TextUtilsFrame.isNotEmpty(overviewText)) {
                        premiumCustomListViewHolder.textDescription.setText(overviewText);
                        premiumCustomListViewHolder.textDescription.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    @Override
    public boolean onItemDismiss(int fromPosition, int toPosition) {
        // Whether a row may be swiped away is decided by SwipePolicy for the given positions.
        return SwipePolicy.canSwipe(this, fromPosition, toPosition);
    }

    public boolean isSimpleList() {
        return isSimpleList;
    }

    public void setSimpleList(boolean simpleList) {
        isSimpleList = simpleList;
    }

    @Override
    public boolean isTrackAvailable() {
        return isTrackAvailable;
    }

    @Override
    public void setTrackAvailable(boolean trackAvailable) {
        isTrackAvailable = trackAvailable;
    }

    @Override
    public boolean isSelectAllActive() {
        return isAllTracksActive;
    }

    @Override
    public void setSelectAllActive(boolean allTracksActive) {
        isAllTracksActive = allTracksActive;
    }

    @Override
    public boolean isNoTrackActive() {
        return isNoTrackActive;
    }

    @Override
    public void setNoTrackActive(boolean noTrackActive) {
        isNoTrackActive = noTrackActive;
    }

    @Override
    public boolean isFavoriteEnabled() {
        return isFavoriteEnabled;
    }

    @Override
    public void setFavoriteEnabled(boolean favoriteEnabled) {
        isFavoriteEnabled = favoriteEnabled;
    }

    @Override
    public ArrayList<Track> getTrackList() {
        return trackList;
    }

    @Override
    public void setTrackList(ArrayList<Track> trackList) {
        // The existing list is cleared in place rather than replaced, so references obtained from
        // getTrackList stay valid; a null argument leaves it empty.
        this.trackList.clear();

        if (trackList != null) {
            for (int size = trackList.size(), i = 0; i < size; i++) {
                Track track = trackList.get(i);
                // Only tracks not flagged as unselected are kept, e.g. an input of [A selected, B
                // unselected] leaves [A].
                if (!track.isNotSelected()) {
                    this.trackList.add(track);
                }
            }
        }
    }

    @Override
    public boolean checkTrackCondition(Item item) {
        // Bookmark mode takes precedence over every track setting.
        if (isFavoriteEnabled) {
            ItemExchange itemExchange = item.getItemExchange();
            return itemExchange != null && itemExchange.isBookmark();
        }

        // Track rules apply only when tracks exist and "all tracks" is not chosen; otherwise every
        // item passes.
        if (isTrackAvailable && !isAllTracksActive) {
            List<Track> tracks = item.getTracks();
            if (ListUtils.isEmptyCollection(tracks)) {
                // An item without tracks passes only when the "no track" option is active.
                return isNoTrackActive;
            }
            for (int length = tracks.size(), j = 0; j < length; j++) {
                Track track = tracks.get(j);
                // One shared track is enough, and matching relies on Track equality. For example,
                // selected tracks [A] and item tracks [B, A] return true when A is reached.
                if (trackList.contains(track)) {
                    return true;
                }
            }
            return false;
        }

        return true;
    }
}
