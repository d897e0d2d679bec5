/*
 * Shows a password login screen driven by its template: the password field feeds getForms, an
 * optional extra button is set up from the template's extrabutton element, and the instruction
 * HTML is loaded into a web view on each resume. Tapping the clickable area focuses the password
 * field and opens the soft keyboard; all other clicks go to the base activity. The password text
 * is saved to and restored from instance state under a key built from the class name. Errors open
 * a separate error page showing fixed texts.
 */
package za.co.selvevo.connect.ghana.gui.templates;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.entity.Form;
import za.co.selvevo.connect.ghana.entity.Template;
import za.co.selvevo.connect.ghana.gui.EditorActionHandler;
import za.co.selvevo.connect.ghana.gui.ZoneActivity;
import za.co.selvevo.connect.ghana.gui.ZoneErrorPage;
import za.co.selvevo.connect.ghana.gui.widget.ColoredIconDrawable;
import za.co.selvevo.connect.ghana.util.StringUtils;
import za.co.selvevo.connect.ghana.util.WebViewUtils;

public class TemplateLoginViewActivity extends ZoneActivity
{
    // PRIVATE FIELDS
    private final static String TAG =
            TemplateLoginViewActivity.class.getSimpleName();

    private EditText passwordField;
    private WebView instructionView;

    // OVERRIDDEN ACTIONS
    @Override
    protected final int getLayoutId()
    {
        return R.layout.zone_template_login_view;
    }

    @Override
    protected final boolean hasDrawer()
    {
        return true;
    }

    @Override
    protected final boolean hasMenu()
    {
        return false;
    }

    @Override
    protected final ZoneActivity getRootActivity()
    {
        return this;
    }

    /**
     * Relies on passwordField having been found in onCreate; the single form is named password and
     * carries the current text.
     */
    @Override
    protected final Form[] getForms()
    {
        return new Form[]
                {
                        new Form("password", passwordField.getText().toString())
                };
    }

    @Override
    public void onClick(View view)
    {
        // Only the R.id.clickable view is handled here; every other id goes to ZoneActivity's
        // click handling.
        if(view.getId() == R.id.clickable)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            TextView passwordText = (TextView) findViewById(R.id.password);
            if (passwordText != null)
            {
                passwordText.requestFocus();
                if (imm != null)
                {
                    imm.showSoftInput(passwordText, 0);
                }
            }
        }
        else
        {
            super.onClick(view);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        instructionView = (WebView) findViewById(R.id.instruction);
        StringUtils.configureWebView(instructionView);

        passwordField =
                (EditText) findViewById(R.id.password);

        if (passwordField != null)
        {
            // The field's left drawable is the password label drawn as a coloured icon.
            passwordField.setCompoundDrawablesWithIntrinsicBounds(new ColoredIconDrawable(this,
                            getResources().getString(R.string.label_password),
                            getResources().getColor(R.color.teal)),
                    null,
                    null,
                    null);
        }

        passwordField = (EditText) findViewById(R.id.password);

        if ( passwordField != null )
        {
            // Keyboard editor actions from the password field are handled by an
            // EditorActionHandler bound to this activity.
            passwordField.setOnEditorActionListener(
                    new EditorActionHandler ( this ) );
        }

        // always show the soft keyboard
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // set up the extra button
        final Template.TemplateElement extraButtonElements =
                template.getElement("extrabutton");
        // The extra button appears only when the template has an extrabutton element with a
        // non-empty uiid; otherwise its container keeps the layout's visibility.
        if ( extraButtonElements != null )
        {
            final String uiid =
                    extraButtonElements.getAttribute("uiid");
            if ( !StringUtils.isEmpty ( uiid ) )
            {
                findViewById( R.id.extra_button_container ).
                        setVisibility ( View.VISIBLE );
                final View extraButton =
                        findViewById ( R.id.extra_button );

                final String type =
                        extraButtonElements.getAttribute("type");
                final String parent =
                        extraButtonElements.getAttribute("parent");
                final String text =
                        extraButtonElements.getAttribute("text");

                // uiid, type and parent are kept as tags on the button view, so the values travel
                // with it.
                extraButton.setTag(R.string.UIID, uiid);
                extraButton.setTag(R.string.TYPE, type);
                extraButton.setTag(R.string.PARENT, parent);

                TextView label = (TextView) extraButton.findViewById(R.id.label);
                label.setText(text);
            }
        }

        final SharedPreferences prefs =
                getSharedPreferences ( "clientsettings",
                        Context.MODE_PRIVATE );

        final String copyright = prefs.getString (
                "copyright", getResources().getString ( R.string.copyright ) );

        final TextView prompt = (TextView) findViewById ( R.id.copyright );
        if ( ( prompt != null ) && ( !StringUtils.isEmpty ( copyright ) ) )
        {
            prompt.setText(Html.fromHtml(copyright));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState( final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // The key is TAG plus -password, matching onSaveInstanceState; a bundle without it leaves
        // the field as it is.
        if ( ( passwordField != null ) &&
                ( savedInstanceState.containsKey ( TAG + "-password" ) ) )
        {
            passwordField.setText(savedInstanceState.getString( TAG + "-password" ) );
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The instruction is reloaded on every resume, with a transparent background and zoom off;
        // a missing instruction loads an empty string.
        if ( template != null )
        {
            String instruction = template.getValueOr("instruction", "text", "");
            instructionView.setBackgroundColor(Color.TRANSPARENT);
            instructionView.getSettings().setSupportZoom(false);

            WebViewUtils.loadContent(instructionView, instruction);
        }
    }

    @Override
    protected void onSaveInstanceState( final Bundle outState)
    {
        // Written before the base call, so outState holds the password alongside the base state.
        if ( passwordField != null )
        {
            outState.putString( TAG + "-password",
                    passwordField.getText().toString() );
        }

        super.onSaveInstanceState(outState);
    }

    // OVERRIDDEN ACTIONS
    @Override
    protected final void showErrorPage(final String message)
    {
        // The message argument is not shown: the page always gets the welcome error heading and
        // text, the logo and the template id. FLAG_ACTIVITY_CLEAR_TOP closes any activities above
        // an error page already in the task.
        startActivity ( new Intent ( this, ZoneErrorPage.class )
                .setFlags ( Intent.FLAG_ACTIVITY_CLEAR_TOP )
                .putExtra ( "id", ( (FNBZone) getApplication() ).getTemplateHandler().getTemplateId ( template ) )
                .putExtra ( "logo", true )
                .putExtra ( "heading",
                        getResources().getString (
                                R.string.ZoneWelcomeActivityErrorHeading ) )
                .putExtra ( "message",
                        getResources().getString (
                                R.string.ZoneWelcomeActivityError ) ) );
    }
}
