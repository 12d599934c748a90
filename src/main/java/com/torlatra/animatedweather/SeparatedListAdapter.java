package com.torlatra.animatedweather;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.torlatra.animatedweather.free.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A list made of titled sections: each section is one header row followed by the rows of its
 * adapter.
 */
public class SeparatedListAdapter extends BaseAdapter {
	private static final int TYPE_HEADER = 0;

	private final ArrayAdapter<String> headers;
	private final List<Adapter> sections = new ArrayList<Adapter>();

	public SeparatedListAdapter(Context context) {
		headers = new ArrayAdapter<String>(context, R.layout.list_header);
	}

	public void addSection(String title, Adapter adapter) {
		headers.add(title);
		sections.add(adapter);
	}

	public int getCount() {
		int count = 0;
		for (Adapter adapter : sections)
			count += adapter.getCount() + 1;
		return count;
	}

	/**
	 * The section row for position: -1 for the header, else the row within that section's
	 * adapter; the section's index is left in found[0].
	 */
	private int locate(int position, int[] found) {
		for (int section = 0; section < sections.size(); section++) {
			int size = sections.get(section).getCount() + 1;
			if (position < size) {
				found[0] = section;
				return position - 1;
			}
			position -= size;
		}
		throw new IndexOutOfBoundsException();
	}

	public Object getItem(int position) {
		int[] section = new int[1];
		int row = locate(position, section);
		return row < 0 ? headers.getItem(section[0]) : sections.get(section[0]).getItem(row);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		int count = 1;
		for (Adapter adapter : sections)
			count += adapter.getViewTypeCount();
		return count;
	}

	@Override
	public int getItemViewType(int position) {
		int[] section = new int[1];
		int row = locate(position, section);
		if (row < 0)
			return TYPE_HEADER;
		int type = 1;
		for (int i = 0; i < section[0]; i++)
			type += sections.get(i).getViewTypeCount();
		return type + sections.get(section[0]).getItemViewType(row);
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) != TYPE_HEADER;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		int[] section = new int[1];
		int row = locate(position, section);
		if (row < 0)
			return headers.getView(section[0], convertView, parent);
		return sections.get(section[0]).getView(row, convertView, parent);
	}
}
