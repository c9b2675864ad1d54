/*
 * Gives subclasses a toolbar that is set up every time content is set, because both setContentView
 * overloads call setupToolbar after inflation. setupToolbar finds the toolbar view and blanks its
 * built-in title in favour of a separate title text view. It also enables up navigation when the
 * subclass asks for it. setTitle copies titles into that text view, and up clicks are routed to
 * onBackPressed. Subclasses also supply the container id that showFragment places fragments into.
 */
package app.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import common.ViewIds;

abstract public class BaseToolbarActivity extends AppCompatActivity
{
    private Toolbar toolbar;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    abstract public int getLayoutId();

    abstract protected boolean showHomeAsUp();

    public void showFragment(Fragment fragment, Boolean backStack)
    {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        if (backStack)
        {
            ft.addToBackStack(null);
        }

        // The fragment goes into the container with the id from getLayoutId; backStack is a
        // Boolean object, so passing null throws NullPointerException when it is unboxed above.
        ft.add(getLayoutId(), fragment).commit();
    }

    public void enableHomeUp(boolean isEnabled)
    {
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(isEnabled);
        }

        if (toolbar != null)
        {
            // The listener is attached whenever a toolbar exists, even when isEnabled is false.
            toolbar.setNavigationOnClickListener(v -> onNavigateUp(v));
        }
    }

    public void setupToolbar()
    {
        toolbar = findViewById(ViewIds.toolbar);

        // Layouts without a toolbar view are allowed; titleView then stays null and setTitle
        // updates only the window title.
        if (toolbar == null)
        {
            return;
        }

        titleView = toolbar.findViewById(ViewIds.toolbarTitle);
        // Blanks the toolbar's own title so that only titleView shows the text given to setTitle.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        if (showHomeAsUp())
        {
            enableHomeUp(true);
        }
    }

    @Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);
        setupToolbar();
    }

    @Override
    public void setTitle(CharSequence title)
    {
        super.setTitle(title);

        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    @Override
    public void setContentView(View view)
    {
        super.setContentView(view);
        setupToolbar();
    }

    private void onNavigateUp(View view)
    {
        onBackPressed();
    }
}
