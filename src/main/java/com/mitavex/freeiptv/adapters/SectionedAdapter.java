/*
 * Wraps a base adapter and inserts header rows at positions computed from a sorted array of
 * SectionItem. Positions are mapped both ways. A header sits at its firstPosition plus the number
 * of earlier headers, and any other row maps back by subtracting the headers before it. The base
 * adapter's view types, holders and binding serve its own rows, and a full data change in it
 * triggers a full refresh here.
 */
package com.mitavex.freeiptv.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Puts section headers into another adapter's list: each SectionItem names the row of the inner
 * adapter before which its header shows. Rows that are not headers are the inner adapter's own.
 */
public class SectionedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * A view type reserved for headers; the base adapter's own view types must not use this value.
     */
    private static final int SECTION_TYPE = Integer.MIN_VALUE;

    public static class SectionItem {
        final int firstPosition;
        final CharSequence title;
        /**
         * Position in the combined list, written by setSections.
         */
        int sectionedPosition;

        public SectionItem(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }
    }

    private final Context context;
    private final int sectionLayout;
    private final int textId;
    @SuppressWarnings("rawtypes")
    private final RecyclerView.Adapter baseAdapter;
    private SectionItem[] sections = new SectionItem[0];

    @SuppressWarnings("rawtypes")
    public SectionedAdapter(Context context, int sectionLayout, int textId, RecyclerView.Adapter baseAdapter) {
        this.context = context;
        this.sectionLayout = sectionLayout;
        this.textId = textId;
        this.baseAdapter = baseAdapter;
        baseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
    }

    public void setSections(SectionItem[] sections) {
        // Sorting a clone leaves the order of the caller's array alone. The SectionItem objects
        // themselves are shared, so their sectionedPosition is written into the caller's items.
        this.sections = sections.clone();
        Arrays.sort(this.sections, new Comparator<SectionItem>() {
            @Override
            public int compare(SectionItem a, SectionItem b) {
                return Integer.compare(a.firstPosition, b.firstPosition);
            }
        });
        for (int i = 0; i < this.sections.length; i++) {
            // Example: sections at base rows 0 and 3 get positions 0 and 4, because the first
            // header shifts row 3 down by one. Two sections with the same firstPosition get
            // consecutive header positions.
            this.sections[i].sectionedPosition = this.sections[i].firstPosition + i;
        }
        notifyDataSetChanged();
    }

    private SectionItem sectionAt(int position) {
        for (SectionItem section : sections) {
            if (section.sectionedPosition == position) return section;
        }
        return null;
    }

    /** The inner adapter's row shown at a position that is not a header. */
    private int basePosition(int position) {
        // Counts the headers strictly before the position. With headers at 0 and 4, position 5
        // maps to base row 5 - 2 = 3.
        int headers = 0;
        for (SectionItem section : sections) {
            if (section.sectionedPosition < position) headers++;
        }
        return position - headers;
    }

    @Override
    public int getItemCount() {
        // Each section adds exactly one header row to the base adapter's count.
        return baseAdapter.getItemCount() + sections.length;
    }

    @Override
    public int getItemViewType(int position) {
        // Both lookups scan every section, so each call takes time linear in the number of
        // sections.
        return sectionAt(position) != null ? SECTION_TYPE : baseAdapter.getItemViewType(basePosition(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == SECTION_TYPE) {
            // Headers use an anonymous holder because they need only the text view, found again at
            // bind time.
            return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(sectionLayout, parent, false)) {
            };
        }
        return baseAdapter.onCreateViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SectionItem section = sectionAt(position);
        if (section != null) {
            ((TextView) holder.itemView.findViewById(textId)).setText(section.title);
        } else {
            // The base adapter binds a holder it created itself, since the view type for this
            // position was mapped through basePosition in the same way.
            baseAdapter.onBindViewHolder(holder, basePosition(position));
        }
    }
}
