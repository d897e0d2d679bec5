/*
 * Keeps one lotto board's picks as an int array, one slot per wheel, and mirrors them into the
 * comma-separated value string that is shown, saved and validated. createView inflates the drawer
 * and one LottoWheelView per number, and the board listens to each wheel. A wheel's resting number
 * lands in numbers, value is rejoined, the selection text and drawer tag are refreshed, and the
 * callback is told. Header, done and clear taps open, close or reset the drawer. saveState and
 * restoreState keep value, visibility and the open flag in a Bundle under keys built from id.
 * createView must run before any tap or wheel event, since those use drawer and wheels.
 */
package za.co.selvevo.connect.ghana.gui.widget.lotto;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.entity.Template.TemplateElement;
import za.co.selvevo.connect.ghana.util.StringUtils;

/**
 * One lotto board: "numbers" numbers (6 unless the lotto control says), each picked on a wheel of
 * its own, the last a power ball when the control says powerball="true". Its value is the numbers
 * in order, comma-separated, 0 for one not picked yet. Its drawer opens on a tap of its header;
 * "done" closes it, "clear" clears it.
 */
public final class LottoBoard implements WheelListener, View.OnClickListener {

    /**
     * Told when a board changes; force when it closed, so the boards are counted again.
     */
    public interface Callback {
        /**
         * force is true only when done closes an open drawer; header opens, clears and wheel picks
         * all pass false.
         */
        void onChanged(boolean force);
    }

    /**
     * Builds the Bundle keys in saveState and restoreState, e.g. "lotto-" + id + "-value", so two
     * boards sharing an id would overwrite each other's state.
     */
    public final String id;
    /**
     * Either "" (the board was created with no value) or exactly numbers.length comma-joined
     * items, e.g. "3,0,12" for three wheels with the middle one unpicked.
     */
    public String value;
    public final int index;
    private final Callback callback;
    private final String game;
    private final boolean powerBall;
    /**
     * Slot i belongs to the i-th child of wheels; 0 means not picked.
     */
    private final int[] numbers;
    /**
     * Gates the taps: the header opens only while this is false, and done closes only while it is
     * true.
     */
    private boolean open;
    /**
     * When false, header taps no longer open the drawer; done and clear still work.
     */
    private boolean active = true;
    private LottoDrawer drawer;
    private ViewGroup wheels;

    /**
     * Missing or unparsable items become 0 and items beyond count are dropped, e.g. value "5,x"
     * with count 3 gives numbers {5,0,0} and value "5,0,0".
     */
    private LottoBoard(Callback callback, String id, String value, int index, int count, String game, boolean powerBall) {
        this.callback = callback;
        this.id = id;
        this.index = index;
        this.game = game;
        this.powerBall = powerBall;
        this.numbers = new int[count];
        String[] picked = StringUtils.nullToEmpty(value).split(",");
        for (int i = 0; i < count && i < picked.length; i++) {
            numbers[i] = StringUtils.parseIntOrDefault(picked[i], 0);
        }
        // An empty or null value stays "" rather than "0,0,...", so isValid keeps treating the
        // untouched board as not valid even when partial is true.
        this.value = StringUtils.isEmpty(value) ? "" : join();
    }

    /**
     * count comes from the control's "numbers" attribute with 6 as the default; a count below 1
     * yields null, which callers must handle.
     */
    public static LottoBoard create(TemplateElement control, Callback callback, String id, String value, int index, LottoRefresher refresher) {
        int count = StringUtils.parseIntOrDefault(control.getAttribute("numbers"), 6);
        return count < 1 ? null : new LottoBoard(callback, id, value, index, count, StringUtils.nullToEmpty(control.getAttribute("game")),
                "true".equals(control.getAttribute("powerball")));
    }

    /**
     * Whether a board's value has all its numbers picked (unless partial), none twice.
     */
    public static boolean isValid(String value, boolean partial) {
        if (StringUtils.isEmpty(value)) {
            return false;
        }
        String[] numbers = value.split(",");
        for (int i = 0; i < numbers.length; i++) {
            int number = StringUtils.parseIntOrDefault(numbers[i], -1);
            if (number < 0 || (number == 0 && !partial)) {
                return false;
            }
            // Zeros skip the duplicate check, so in partial mode several unpicked slots pass:
            // "3,0,0" is valid, but "3,0,3" fails when i reaches the second 3.
            for (int j = 0; j < i && number != 0; j++) {
                if (numbers[j].trim().equals(numbers[i].trim())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Always writes every slot, zeros included, so the result has numbers.length items.
     */
    private String join() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < numbers.length; i++) {
            text.append(i == 0 ? "" : ",").append(numbers[i]);
        }
        return text.toString();
    }

    public View createView(Activity activity, ViewGroup parent, LayoutInflater inflater) {
        drawer = (LottoDrawer) inflater.inflate(R.layout.control_lotto_board, parent, false);
        TextView header = (TextView) drawer.findViewById(R.id.header);
        header.setText(activity.getString(R.string.lotto_board, index));
        header.setOnClickListener(this);
        drawer.findViewById(R.id.done).setOnClickListener(this);
        drawer.findViewById(R.id.clear).setOnClickListener(this);
        ((TextView) drawer.findViewById(R.id.footer)).setText(game);
        wheels = (ViewGroup) drawer.findViewById(R.id.wheels);
        for (int i = 0; i < numbers.length; i++) {
            LottoWheelView wheel = (LottoWheelView) inflater.inflate(R.layout.lotto_wheel, wheels, false);
            // Only the last wheel gets the power-ball face, and only when the control asked for
            // one.
            wheel.setImageDrawable(new WheelDrawable(activity.getResources(), wheel.segmentCount, wheel.segmentSize,
                    powerBall && i == numbers.length - 1, game));
            wheel.setListener(this);
            wheels.addView(wheel);
            // Jumping after addView shows the pick parsed from the initial value on each wheel.
            wheel.jumpTo(numbers[i]);
        }
        showSelection();
        return drawer;
    }

    /**
     * Shows the value with commas turned into two spaces, and stores it as the drawer's tag under
     * R.string.VALUE for code that reads the drawer; drawer must already exist.
     */
    private void showSelection() {
        ((TextView) drawer.findViewById(R.id.selection)).setText(value.replace(",", "  "));
        drawer.setTag(R.string.VALUE, value);
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * True while the board is shown with numbers still to pick: the screen waits for it.
     */
    public boolean isFinished() {
        // For a visible drawer with value "1,2,0,4,5,6", this returns true because one slot is
        // still 0.
        return drawer != null && drawer.getVisibility() == View.VISIBLE && !isValid(value, false);
    }

    public void clearSelection() {
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = 0;
            if (wheels != null) {
                ((LottoWheelView) wheels.getChildAt(i)).jumpTo(0);
            }
        }
        // Clearing yields all zeros, such as "0,0,0,0,0,0", not "", unlike a board created with no
        // value.
        value = join();
        if (drawer != null) {
            showSelection();
        }
    }

    /**
     * Shows the drawer open (its wheels) or closed, and scrolls it into view while it is open.
     */
    public void updateDrawer(LottoDrawer drawer, boolean open) {
        // showSelection writes to the board's own drawer field, while the state and scrolling use
        // the drawer argument.
        this.open = open;
        showSelection();
        // The second flag is true only when the picks are partially valid and at least one is
        // non-zero: "4,0,0" gives true, while "0,0,0" and "" match the pattern and give false.
        drawer.applyState(open, isValid(value, true) && !value.matches("[0,]*"));
        View scroll = drawer.getRootView().findViewById(R.id.scroll);
        if (scroll instanceof LottoScrollView) {
            ((LottoScrollView) scroll).scrollToChild(drawer, open);
        }
    }

    public void saveState(View drawer, Bundle state) {
        state.putBoolean("lotto-" + id + "-selected", drawer != null && drawer.getVisibility() == View.VISIBLE);
        state.putBoolean("lotto-" + id + "-expanded", open);
        state.putString("lotto-" + id + "-value", value);
    }

    public void restoreState(LottoDrawer drawer, Bundle state) {
        // Slots beyond the saved items keep their current numbers, and a missing key keeps the
        // current value.
        value = state.getString("lotto-" + id + "-value", value);
        String[] picked = value.split(",");
        for (int i = 0; i < numbers.length && i < picked.length; i++) {
            numbers[i] = StringUtils.parseIntOrDefault(picked[i], 0);
        }
        if (drawer != null) {
            // The drawer is shown if it was visible or expanded when saved.
            boolean shown = state.getBoolean("lotto-" + id + "-selected", false) || state.getBoolean("lotto-" + id + "-expanded", false);
            drawer.setVisibility(shown ? View.VISIBLE : View.GONE);
            for (int i = 0; wheels != null && i < numbers.length; i++) {
                ((LottoWheelView) wheels.getChildAt(i)).jumpTo(numbers[i]);
            }
            // The wheels are set before updateDrawer, so the drawer opens with the restored picks
            // in place.
            updateDrawer(drawer, state.getBoolean("lotto-" + id + "-expanded", false));
        }
    }

    @Override
    public void onClick(View view) {
        // Clear is honoured whether or not the drawer is open.
        if (view.getId() == R.id.header && active && !open) {
            updateDrawer(drawer, true);
            callback.onChanged(false);
        } else if (view.getId() == R.id.done && open) {
            updateDrawer(drawer, false);
            callback.onChanged(true);
        } else if (view.getId() == R.id.clear) {
            clearSelection();
            callback.onChanged(false);
        }
    }

    /**
     * Spin start and stop change nothing here; only the resting number reported to onValueSelected
     * updates the board.
     */
    @Override
    public void onStateChanged(LottoWheelView wheel, boolean spinning) {
    }

    @Override
    public void onValueSelected(LottoWheelView wheel, int number) {
        // The slot is the wheel's position among the wheels children, which matches the order used
        // in createView.
        numbers[wheels.indexOfChild(wheel)] = number;
        value = join();
        showSelection();
        callback.onChanged(false);
    }

    @Override
    public int[] getSelection(LottoWheelView wheel) {
        // Works on a clone so that the asking wheel's own slot reads 0 without touching the
        // board's array; with {4,9,0}, wheel 1 gets {4,0,0} and passes over 4 only.
        int[] taken = numbers.clone();
        taken[wheels.indexOfChild(wheel)] = 0;
        return taken;
    }
}
