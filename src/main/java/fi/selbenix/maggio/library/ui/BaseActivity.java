package fi.selbenix.maggio.library.ui;

import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * The app's screens with an action bar; its up button goes back.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up button. It goes back rather than to a parent activity.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
