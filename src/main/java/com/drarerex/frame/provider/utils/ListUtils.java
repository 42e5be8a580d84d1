package com.drarerex.frame.provider.utils;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.drarerex.frame.core.FrameApp;
import com.drarerex.frame.provider.adapter.BaseRecyclerAdapter;
import com.drarerex.frame.provider.helper.Logger;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.commons.beanutils.BeanUtils;

public class ListUtils {
    public static final String TAG = "ListUtils";

    //region Creation

    public static <T> ArrayList<T> copyList(final List<T> oldList, Class<T> clazz) {
        // A null or empty input gives a new empty list, never null.
        final ArrayList<T> temList = new ArrayList<>();
        if (isNotEmptyCollection(oldList)) {
            int listSize = oldList.size();
            for (int i = 0; i < listSize; i++) {
                final T toCopy = oldList.get(i);
                // Each element is deep-copied through a JSON round trip, so fields Gson does not
                // serialize are not carried over.
                final T copy = copyBean(toCopy, clazz);
                temList.add(copy);
            }
        }
        return temList;
    }

    public static <T> T copyBean(T oldBean, Class<T> clazz) {
        Gson gson = FrameApp.getInstance().getGsonInstance();
        return copyBeanWithGson(oldBean, clazz, gson);
    }

    public static <T> T copyBeanWithGson(T oldBean, Class<T> clazz, Gson gson) {
        // A null Gson falls back to a plain instance without the app's configuration.
        gson = (gson != null) ? gson : new Gson();
        // Serializing with clazz as the declared type drops fields of subclasses.
        String oldJson = gson.toJson(oldBean, clazz);
        return gson.fromJson(oldJson, clazz);
    }

    public static <T> T copyProperties(T pojo, Class<T> clazz) throws InvocationTargetException, IllegalAccessException, InstantiationException {
        // Needs an accessible no-argument constructor. The copy is shallow, and BeanUtils takes
        // the destination first.
        final T copy = clazz.newInstance();
        BeanUtils.copyProperties(copy, pojo);
        return copy;
    }

    /**
     * Works in place. The first occurrence of each element is kept in its original order, decided
     * by equals and hashCode.
     */
    public synchronized static <T> void removeDuplicates(List<T> listWithDuplicates) {
        if (isNotEmptyCollection(listWithDuplicates)) {
            Set<T> set = new LinkedHashSet<>(listWithDuplicates);
            listWithDuplicates.clear();
            listWithDuplicates.addAll(set);
        }
    }

    //endregion

    //region Access && Utils

    public static <T> boolean equalsAsString(T obj1, T obj2) {
        if (obj1 != null && obj2 != null) {
            return TextUtilsFrame.areEqual(obj1.toString(), obj2.toString());
        }
        // Two nulls count as equal, while one null does not.
        return (obj1 == null && obj2 == null);
    }

    public synchronized static <T> int indexOfItem(List<T> itemList, T filterItem) {
        if (filterItem != null && isNotEmptyCollection(itemList)) {
            int listSize = itemList.size();
            for (int i = 0; i < listSize; i++) {
                T item = itemList.get(i);
                if (item.equals(filterItem)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * @param inputAdapterPosition adapter position to convert
     * @param numCol column number in the grid
     * @param numInputItems how many items you take in to calculate the position
     */
    public synchronized static int getItemPositionFromSpanIndex2(int inputAdapterPosition, int numCol,
                                                                 int numInputItems) {
        // Maps a row-major adapter position to a column-major item index. With numCol 2 and
        // numInputItems 3, positions 0-5 map to 0,3,1,4,2,5, and 6 starts the next block. A zero
        // argument divides by zero.
        int numSpanItems = numCol * numInputItems;
        int position = inputAdapterPosition + 1;
        // Start of the current block of numCol * numInputItems positions
        int sourceInitialPosition = position / numSpanItems * numSpanItems;

        if (sourceInitialPosition > 0) {
            position -= sourceInitialPosition;
            // The last position of a block maps to the item just before the block start
            if (position == 0) {
                sourceInitialPosition--;
                Logger.debug(TAG, "getItemPositionFromSpanIndex() called with: inputSpanIndex = [" + inputAdapterPosition + "]," +
                        " itemPosition = [" + sourceInitialPosition + "]");
                return sourceInitialPosition;
            }
        }

        int cols = position / numCol;
        int indexInLine = position % numCol;
        // A remainder of 0 means the last column of the previous row.
        if (indexInLine == 0) {
            cols--;
            indexInLine = numCol;
        }
        indexInLine--;

        int itemPosition = numInputItems * indexInLine + cols + sourceInitialPosition;

        Logger.debug(TAG, "getItemPositionFromSpanIndex() called with: inputSpanIndex = [" + inputAdapterPosition + "]," +
                " itemPosition = [" + itemPosition + "]");
        return itemPosition;
    }

    //endregion

    //region Validations

    /**
     * Get whether the collections are all non-empty.
     *
     * @return true if the array and every collection in it are not empty
     */
    public static boolean areNotEmpty(Collection<?>... collections) {
        // Also returns false when no collections are passed.
        if (!isNotEmptyArray(collections)) return false;
        for (Collection<?> collection : collections) {
            if (!isNotEmptyCollection(collection)) return false;
        }
        return true;
    }

    /**
     * Get whether the collection is empty or not.
     *
     * @return true if the collection is null or empty
     */
    public static boolean isEmptyCollection(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * Get whether the array is empty or not.
     *
     * @return true if the array is null or empty
     */
    public static boolean isArrayEmpty(Object[] items) {
        return items == null || items.length <= 0;
    }

    /**
     * Get whether the collection is empty or not.
     *
     * @return true if the collection is not empty
     */
    public static boolean isNotEmptyCollection(Collection<?> collection) {
        return !isEmptyCollection(collection);
    }

    /**
     * Get whether the array is empty or not.
     *
     * @return true if the array is not empty
     */
    public static boolean isNotEmpty(Collection<?> collection) {
        return isNotEmptyCollection(collection);
    }

    public static boolean isListNotEmpty(Collection<?> collection) {
        return isNotEmptyCollection(collection);
    }

    /** A deep copy of the object, like copyBean. */
    public static <T> T cloneObject(T object, Class<T> clazz) {
        return copyBean(object, clazz);
    }

    public static boolean isNotEmptyArray(Object[] items) {
        return !isArrayEmpty(items);
    }

    public static boolean isMapNotEmpty(Map<?, ?> map) {
        return map != null && !map.isEmpty();
    }

    //endregion

    //region Item Click methods

    public synchronized static <T> void notifyItemClickedAt(int position, final BaseRecyclerAdapter.ItemClickListener<T> clickListener, List<T> itemList) {
        // The position is checked against a snapshot, so the item fetched matches the bounds
        // check.
        List<T> clonedList = new ArrayList<>(itemList);
        // -1 is RecyclerView.NO_POSITION. Both listener overloads are called, index first, then
        // item.
        if (position != -1 && clonedList.size() > position) {
            clickListener.onItemClicked(position);
            clickListener.onItemClicked(clonedList.get(position));
        }
    }

    public synchronized static <T> void setItemClickListener(View itemView, final RecyclerView.ViewHolder holder,
                                                             final BaseRecyclerAdapter.ItemClickListener<T> itemClickListener, final List<T> list) {
        // With a null listener the view's click listener is left unchanged.
        if (null != itemClickListener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The list is read at click time, so changes made after binding are seen.
                    dispatchItemClick(holder, itemClickListener, list);
                }
            });
        }
    }

    public synchronized static <T> void dispatchItemClick(RecyclerView.ViewHolder holder, final BaseRecyclerAdapter.ItemClickListener<T> itemClickListener, List<T> list) {
        // The position is read when clicked, not when bound, so moves and removals are reflected.
        final int position = holder.getBindingAdapterPosition();
        notifyItemClickedAt(position, itemClickListener, list);
    }

    //endregion

    //region Add & Remove

    /**
     * Move the item to the new to index
     *
     * @param list     data list
     * @param item     item to move
     * @param newIndex new pos to set the item
     * @return true if the item has moved false otherwise
     */
    public synchronized static <T> boolean moveItem(List<T> list, T item, int newIndex) {
        if (isNotEmptyCollection(list)) {
            final int initialIndex = indexOfItem(list, item);
            // Returns false when the item is absent or already at newIndex, leaving the list
            // untouched.
            if (initialIndex == -1 || initialIndex == newIndex) {
                return false;
            }
            final T itemToMove = list.remove(initialIndex);
            // newIndex is the item's position afterwards. Example: in [A,B,C,D], moving A to 3
            // gives [B,C,D,A].
            list.add(newIndex, itemToMove);
            return true;
        }
        return false;
    }

    //endregion

    //region Sorting & Shuffling

    /**
     * Sorts the specified list into ascending order.
     *
     * @param list input list
     */
    public static <T extends Comparable<? super T>> void sortList(List<T> list) {
        if (isNotEmptyCollection(list) && list.size() > 1) {
            Collections.sort(list);
        }
    }

    public static <T> void shuffleList(List<T> list) {
        // The time-based seed gives a different order on each call.
        long seed = System.nanoTime();
        shuffleListWithSeed(list, seed);
    }

    /**
     * Shuffles the list with a seed, so applying the same seed to lists of the same size gives the same order.
     *
     * @param listToShuffle list with content you want to shuffle
     * @param seed          the seed that will randomly order the content of the list
     */
    public static <T> void shuffleListWithSeed(List<T> listToShuffle, long seed) {
        Collections.shuffle(listToShuffle, new Random(seed));
    }

    //endregion

    //region parsers

    public static List<Long> parseLongArray(String[] stringArray) {
        List<Long> longList = new ArrayList<>();
        if (isNotEmptyArray(stringArray)) {
            for (String item : stringArray) {
                // A non-numeric entry throws NumberFormatException, and no partial list is
                // returned.
                longList.add(Long.parseLong(item));
            }
        }
        return longList;
    }

    //endregion

    //region arrays

    @SafeVarargs
    public static <T> T[] arrayOf(T... items) {
        // When the caller passes an existing array, that same array is returned, not a copy.
        return items;
    }

    //endregion

}
