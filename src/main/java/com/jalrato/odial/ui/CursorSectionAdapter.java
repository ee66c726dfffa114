package com.jalrato.odial.ui;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.TreeMap;

/**
 * List adapter over a cursor with section headers between its rows. Header keys are adapter
 * positions; the sections are computed once, from the cursor given to the constructor.
 */
public abstract class CursorSectionAdapter extends BaseAdapter {
	private static final int TYPE_SECTION = 0;
	private static final int TYPE_ITEM = 1;

	private Context context;
	private Cursor cursor;
	/**
	 * Keys are adapter positions and values are handed to the separator binder. The TreeMap keeps
	 * the keys sorted, which headMap relies on.
	 */
	private TreeMap<Integer, Object> sections;

	public CursorSectionAdapter(Context context, Cursor c) {
		this.context = context;
		this.cursor = c;
		// The sections are not recomputed later, so new cursor data needs a new adapter.
		this.sections = initializeSections(c);
		// Closing the cursor empties the list, as a CursorAdapter's does.
		c.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	protected abstract TreeMap<Integer, Object> initializeSections(Cursor cursor);

	protected abstract void bindSeparatorView(View v, Context context, Object item);

	protected abstract View newSeparatorView(Context context, Object item, ViewGroup parent);

	public abstract View newView(Context context, Cursor cursor, ViewGroup parent);

	public abstract void bindView(View view, Context context, Cursor cursor);

	public TreeMap<Integer, Object> getSections() {
		return sections;
	}

	protected boolean isSection(int position) {
		return sections.containsKey(position);
	}

	/**
	 * Cursor row of a non-header position: the position less the headers before it.
	 */
	private int getCursorPosition(int position) {
		// headMap excludes the position itself. With headers at 0 and 3, position 4 maps to cursor
		// row 4 - 2 = 2.
		return position - sections.headMap(position).size();
	}

	@Override
	public int getCount() {
		// The caller closes the cursor on reload and may keep this adapter when no rows are left.
		if (cursor == null || cursor.isClosed())
			return 0;
		// The section keys must lie below this total, or their headers are never shown.
		return cursor.getCount() + sections.size();
	}

	@Override
	public Object getItem(int position) {
		if (isSection(position))
			return sections.get(position);
		cursor.moveToPosition(getCursorPosition(position));
		// Returns the shared cursor, so the next move changes what the caller holds.
		return cursor;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they are not stable across data changes.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// ListView recycles views per type, so a convertView is always of the kind this position
		// needs.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return isSection(position) ? TYPE_SECTION : TYPE_ITEM;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows cannot be tapped or selected.
		return !isSection(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (isSection(position)) {
			Object item = sections.get(position);
			// With two view types, a reused view was made by newSeparatorView and only needs
			// rebinding.
			if (v == null)
				v = newSeparatorView(context, item, parent);
			bindSeparatorView(v, context, item);
		} else {
			cursor.moveToPosition(getCursorPosition(position));
			if (v == null)
				v = newView(context, cursor, parent);
			bindView(v, context, cursor);
		}
		return v;
	}
}
