/*
 * Backs a SlideSelectorView carousel with a plain list whose indexes wrap, so the carousel can ask
 * for any slot. getCount reports the real number of items, while getItemAt and getSelectedPosition
 * fold any index back into range.
 */
package lorrevel.megaplay;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of a SlideSelectorView, and the index of the first one that its carousel shows
 * (position). A carousel asks for the slot before the first item (-1) and for slots past the
 * last, so every index wraps around the items.
 */
public abstract class ItemAdapter<T> extends BaseAdapter {
	private List<T> items = new ArrayList<>();
	private int position;
	private SlideSelectorView<T> view;

	public void setItems(List<T> items) {
		// The list is kept as given, so later changes to it show through this adapter.
		this.items = items;
	}

	public void attachTo(SlideSelectorView<T> view) {
		this.view = view;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	/** The index of the item selected in the view that shows them. */
	public int getSelectedPosition() {
		// attachTo must be called first; with no view set, this throws NullPointerException.
		return wrap(view.getAdapterSelectedIndex());
	}

	public T getItemAt(int index) {
		return items.get(wrap(index));
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int index) {
		return getItemAt(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	private int wrap(int index) {
		// With 5 items, -1 gives (-1 + 5) % 5 = 4 and 7 gives 2. The extra + size undoes Java's
		// negative remainder. An empty list makes this divide by zero and throw
		// ArithmeticException.
		return (index % items.size() + items.size()) % items.size();
	}
}
