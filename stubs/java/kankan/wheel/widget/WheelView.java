// Stand-in for the wheel widget (kankan.wheel.widget): a small replacement written for this app.
// It is a plain list: it shows the adapter's items as rows, the current one highlighted, and a tap
// on a row makes it the current item.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class WheelView extends ListView {
    private static final int ROW_DP = 40;

    private ArrayWheelAdapter<?> viewAdapter;
    private int currentItem = 0;
    private int visibleItems = 5;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

    private final BaseAdapter rows = new BaseAdapter() {
        @Override
        public int getCount() {
            return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
        }

        @Override
        public Object getItem(int position) {
            return viewAdapter.getItemText(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView text = (TextView) convertView;
            if (text == null) {
                text = new TextView(getContext());
                text.setGravity(Gravity.CENTER);
                text.setTextSize(18);
                text.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, rowHeight()));
            }
            text.setText(viewAdapter.getItemText(position));
            boolean current = position == currentItem;
            text.setTextColor(current ? Color.BLACK : Color.GRAY);
            text.setBackgroundColor(current ? 0xFFE8E8E8 : Color.TRANSPARENT);
            return text;
        }
    };

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(rows);
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setCurrentItem(position);
            }
        });
    }

    public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
        viewAdapter = adapter;
        rows.notifyDataSetChanged();
    }

    public ArrayWheelAdapter<?> getViewAdapter() {
        return viewAdapter;
    }

    /** The number of rows the wheel shows; longer lists scroll. */
    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        // No range check is made, so an index below 0 or past the last item is stored and passed
        // to the listeners, whereas the library's wheel ignores such an index when it is not
        // cyclic. Nor is the list scrolled to bring the new item into view, while the library's
        // wheel redraws with the current item centred.
        if (index == currentItem) {
            return;
        }
        int old = currentItem;
        currentItem = index;
        rows.notifyDataSetChanged();
        for (OnWheelChangedListener listener : changingListeners) {
            listener.onChanged(this, old, index);
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(visibleItems * rowHeight(), MeasureSpec.EXACTLY));
    }

    private int rowHeight() {
        return (int) (ROW_DP * getResources().getDisplayMetrics().density + 0.5f);
    }
}
