// Stand-in for the wheel widget (kankan.wheel.widget): a small replacement written for this app.
package kankan.wheel.widget.adapters;

import android.content.Context;

/** The items of a wheel, each shown by its text. */
public class ArrayWheelAdapter<T> {
    private final T[] items;

    public ArrayWheelAdapter(Context context, T[] items) {
        this.items = items;
    }

    public int getItemsCount() {
        return items.length;
    }

    public CharSequence getItemText(int index) {
        T item = items[index];
        return item == null ? "" : item.toString();
    }
}
