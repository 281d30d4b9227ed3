// Stand-in for the wheel widget (kankan.wheel.widget): a small replacement written for this app.
package kankan.wheel.widget;

public interface OnWheelChangedListener {
    /** Called whenever the wheel's current item changes, with the old and the new index. */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
