/*
 * Lets a dynamic proxy stand in for a SpinnerAdapter: invoke sends every call through reflection
 * to the wrapped adapter, except a getView for a negative position, which gets a fresh
 * simple_spinner_item inflated with the spinner's context.
 */
package za.co.selvevo.connect.ghana.gui.widget.controls;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Passes each adapter call on, except the view for "no selection" (position -1), which shows the
 * spinner's prompt.
 */
final class AdapterInvocationHandler implements InvocationHandler {

    private final NoDefaultSpinner spinner;
    private final SpinnerAdapter adapter;

    AdapterInvocationHandler(NoDefaultSpinner spinner, SpinnerAdapter adapter) {
        this.spinner = spinner;
        this.adapter = adapter;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // args[0] is getView's position and args[2] its parent; the method name alone identifies
        // getView.
        if ("getView".equals(method.getName()) && (Integer) args[0] < 0) {
            final TextView view = (TextView) LayoutInflater.from(spinner.getContext())
                    .inflate(android.R.layout.simple_spinner_item, (ViewGroup) args[2], false);
            view.setText(spinner.getPrompt());
            return view;
        }
        try {
            return method.invoke(adapter, args);
        } catch (InvocationTargetException e) {
            // Rethrows the adapter's own exception instead of the reflective wrapper.
            throw e.getTargetException();
        }
    }
}
