/*
 * Caches a row's child views in a SparseArray stored as the row's tag, so each id goes through
 * findViewById once and later binds read it from the cache. The row's tag must hold nothing else,
 * or the cast fails.
 */
package com.weldetia.znsj.adapters;

import android.util.SparseArray;
import android.view.View;

public class ViewHolder {

    @SuppressWarnings("unchecked")
    public static<T extends View> T findViewById(View view, int id) {
        SparseArray<View> holder = (SparseArray<View>) view.getTag();
        if(holder == null){
            holder = new SparseArray<View>();
            view.setTag(holder);
        }
        View childView = holder.get(id);
        if(childView == null){
            childView = view.findViewById(id);
            holder.put(id, childView);
        }
        return (T) childView;
    }
}
