/*
 * Shows the child's name and serial saved in the "kid" preferences and opens the setup, history
 * and add screens from three buttons. The labels are filled only in onCreate, so a name or serial
 * saved later appears only once the activity is created again, while the setup button reads the
 * serial afresh at each click.
 */
package tw.com.belbevex.whereismybaby_child;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class KidActivity extends AppCompatActivity {

    TextView tv_name, tv_serial;
    Button bt_setup, bt_history, bt_add;
    SharedPreferences info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kid);

        // Registration stores childSerial and childName in this file; a missing key gives an empty
        // label rather than null.
        info = getSharedPreferences("kid", MODE_PRIVATE);
        tv_name = (TextView)findViewById(R.id.tv_name);
        tv_serial = (TextView)findViewById(R.id.tv_serial);
        tv_name.setText(info.getString("childName", ""));
        tv_serial.setText(info.getString("childSerial", ""));

        bt_setup = (Button)findViewById(R.id.bt_setup);
        bt_setup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(KidActivity.this, SetupActivity.class);
                // The serial is read from preferences, not from the label, and goes out under the
                // "serial" extra; with none saved, SetupActivity gets an empty string.
                intent.putExtra("serial", info.getString("childSerial", ""));
                startActivity(intent);
            }
        });

        bt_history = (Button)findViewById(R.id.bt_history);
        bt_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(KidActivity.this, HistoryActivity.class));
            }
        });

        bt_add = (Button)findViewById(R.id.bt_add);
        bt_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(KidActivity.this, AddActivity.class));
            }
        });
    }
}
