/*
 * Shows the history screen by inflating its layout; the activity keeps no state and has no other
 * logic.
 */
package tw.com.belbevex.whereismybaby_child;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class HistoryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
    }
}
