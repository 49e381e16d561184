/*
 * Lets the user edit a Monday-to-Friday schedule of two times per day, choose a location source,
 * and rename the child on the server. Times are kept in the "kid" preferences as one "HH;MM;HH;MM"
 * string per weekday. initializationButtons splits each string into two button labels of the form
 * "HH：MM", selectTime rewrites a label, and onConfirm joins the labels back into strings and saves
 * them. Edits exist only as button text until onConfirm. The rename goes through
 * UpdateNetworkTask, which changes the stored name and the subtitle only on a reply of "1".
 */
package tw.com.belbevex.whereismybaby_child;

import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;

public class SetupActivity extends AppCompatActivity {

    /**
     * Comes from the "serial" intent extra; the rename request uses it to identify the child.
     */
    String serialNumber;
    SharedPreferences info;
    String[] offSchool;
    /**
     * Indexed as [weekday][slot]; weekday 0 is Monday and 4 is Friday, and slot 0 is the first
     * time of the day, slot 1 the second.
     */
    Button[][] bt_OnOff;
    String[][] timeString;
    ActionBar bar;
    RadioButton rb_gps, rb_hybrid, rb_network;
    /**
     * Location source code: 0 is GPS, 1 is hybrid and 2 is network, read and saved with the same
     * mapping.
     */
    int source;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);

        // Needs the launching intent to carry extras; without any, getExtras returns null and the
        // next call throws.
        Bundle bundle = getIntent().getExtras();
        serialNumber = bundle.getString("serial");
        bar = getSupportActionBar();

        offSchool = new String[5];
        bt_OnOff = new Button[5][2];
        timeString = new String[5][2];

        info = getSharedPreferences("kid", MODE_PRIVATE);
        // These defaults apply only when nothing has been saved yet; Tuesday's second default time
        // differs from the other days.
        offSchool[0] = info.getString("MonString", "07;00;12;00");
        offSchool[1] = info.getString("TueString", "07;00;16;00");
        offSchool[2] = info.getString("WedString", "07;00;12;00");
        offSchool[3] = info.getString("ThrString", "07;00;12;00");
        offSchool[4] = info.getString("FriString", "07;00;12;00");
        source = info.getInt("source", 1);
        bar.setSubtitle(info.getString("childName", ""));
        // Must run after offSchool and source are loaded, because the labels and the radio state
        // are built from them.
        initializationButtons();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.rename, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == R.id.menu_rename){

            final EditText input = new EditText(this);
            input.setText(info.getString("childName",""));

            AlertDialog dialog = new AlertDialog.Builder(SetupActivity.this)
                    .setTitle(getString(R.string.rename)).setView(input)
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String name = input.getText().toString();
                            // Spaces are removed before the check, so a name made only of spaces,
                            // such as "   ", is rejected.
                            if(name.replace(" ","").isEmpty()){
                                Toast.makeText(SetupActivity.this, getString(R.string.entername), Toast.LENGTH_SHORT).show();
                            }else {
                                // An unchanged name skips the server call entirely.
                                if(name.equals(info.getString("childName", ""))){
                                    Toast.makeText(SetupActivity.this, getString(R.string.namenotchange), Toast.LENGTH_SHORT).show();
                                }else{
                                    UpdateNetworkTask task = new UpdateNetworkTask();
                                    // The task keeps the unencoded name for display and storage,
                                    // while the URL gets the encoded copy; if encoding fails, the
                                    // raw name is sent.
                                    task.newName = name;

                                    try {
                                        name = URLEncoder.encode(name, "UTF-8");
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                    task.execute("http://server.example/whereismybaby/rename.php?name=" + name + "&serial=" + serialNumber);
                                }
                            }
                        }
                    }).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void initializationButtons(){
        bt_OnOff[0][0] = (Button)findViewById(R.id.bt_on_mon);
        bt_OnOff[0][1] = (Button)findViewById(R.id.bt_off_mon);
        bt_OnOff[1][0] = (Button)findViewById(R.id.bt_on_tue);
        bt_OnOff[1][1] = (Button)findViewById(R.id.bt_off_tue);
        bt_OnOff[2][0] = (Button)findViewById(R.id.bt_on_wed);
        bt_OnOff[2][1] = (Button)findViewById(R.id.bt_off_wed);
        bt_OnOff[3][0] = (Button)findViewById(R.id.bt_on_thr);
        bt_OnOff[3][1] = (Button)findViewById(R.id.bt_off_thr);
        bt_OnOff[4][0] = (Button)findViewById(R.id.bt_on_fri);
        bt_OnOff[4][1] = (Button)findViewById(R.id.bt_off_fri);

        for(int week=0; week < 5; week++){
            for(int off=0; off < 2; off++){
                // For "07;00;12;00", slot 0 takes parts 0 and 1 to give "07：00", and slot 1 takes
                // parts 2 and 3 to give "12：00"; a stored string with fewer than four parts throws
                // here.
                timeString[week][off] = offSchool[week].split(";")[off*2]
                        + "："
                        + offSchool[week].split(";")[off*2+1];
                bt_OnOff[week][off].setText(timeString[week][off]);

                // Final copies of the loop counters let the anonymous listener capture them, so
                // each button edits its own cell.
                final int finalWeek = week;
                final int finalOff = off;
                bt_OnOff[week][off].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectTime(finalWeek, finalOff);
                    }
                });
            }
        }

        rb_gps = (RadioButton)findViewById(R.id.rb_gps);
        rb_hybrid = (RadioButton)findViewById(R.id.rb_hybrid);
        rb_network = (RadioButton)findViewById(R.id.rb_network);
        // Any source value other than 1 or 0 selects network, matching the else branch in
        // onConfirm.
        if(source == 1)
            rb_hybrid.setChecked(true);
        else if(source == 0)
            rb_gps.setChecked(true);
        else
            rb_network.setChecked(true);
    }



    public void selectTime(final int week, final int off){
        // The picker opens at the current time in 24-hour mode, not at the time on the button.
        Calendar mcurrentTime = Calendar.getInstance();
        int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
        int minute = mcurrentTime.get(Calendar.MINUTE);
        TimePickerDialog mTimePicker = new TimePickerDialog(SetupActivity.this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                String hTemp = Integer.toString(selectedHour);
                String mTemp = Integer.toString(selectedMinute);
                // Zero padding keeps two digits, so 9:05 becomes "09：05" and the saved string
                // keeps its HH;MM shape.
                if(selectedHour < 10)    hTemp = "0" + hTemp;
                if(selectedMinute < 10)    mTemp = "0" + mTemp;
                // Only the label changes; nothing is saved until onConfirm.
                bt_OnOff[week][off].setText(hTemp + "：" + mTemp);
            }
        }, hour, minute, true);
        mTimePicker.show();
    }

    /**
     * Closes without saving, which discards any times picked on this screen.
     */
    public void onCancel(View view){
        finish();
    }

    public void onConfirm(View view){
        // Each full-width colon becomes ';', so the labels "07：30" and "12：00" are saved as
        // "07;30;12;00", the format that initializationButtons splits.
        info.edit().putString("MonString",
                bt_OnOff[0][0].getText().toString().replace("：", ";") + ";" + bt_OnOff[0][1].getText().toString().replace("：", ";")).commit();
        info.edit().putString("TueString",
                bt_OnOff[1][0].getText().toString().replace("：", ";") + ";" + bt_OnOff[1][1].getText().toString().replace("：", ";")).commit();
        info.edit().putString("WedString",
                bt_OnOff[2][0].getText().toString().replace("：", ";") + ";" + bt_OnOff[2][1].getText().toString().replace("：", ";")).commit();
        info.edit().putString("ThrString",
                bt_OnOff[3][0].getText().toString().replace("：", ";") + ";" + bt_OnOff[3][1].getText().toString().replace("：", ";")).commit();
        info.edit().putString("FriString",
                bt_OnOff[4][0].getText().toString().replace("：", ";") + ";" + bt_OnOff[4][1].getText().toString().replace("：", ";")).commit();
        // When neither hybrid nor GPS is checked, the value stored is 2.
        if(rb_hybrid.isChecked())
            info.edit().putInt("source",1).commit();
        else if(rb_gps.isChecked())
            info.edit().putInt("source",0).commit();
        else
            info.edit().putInt("source",2).commit();
        finish();
    }


    /**
     * Runs the rename request off the UI thread; doInBackground returns null, and the reply
     * reaches onPostExecute through resultString.
     */
    public class UpdateNetworkTask extends AsyncTask<String, Void, String>{

        ProgressDialog dialog;
        /**
         * resultString stays null when the request fails; newName must be set before execute is
         * called.
         */
        String resultString, newName;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, System.getProperty("http.agent"));
            HttpGet httpget = new HttpGet(params[0]);
            HttpResponse rp = null;
            HttpEntity entity = null;

            try {
                rp = httpClient.execute(httpget);
                entity = rp.getEntity();
                resultString = EntityUtils.toString(entity);

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Calling equals on the literal handles a null resultString after a failed request,
            // which then shows the failure toast.
            if("1".equals(resultString)) {
                // The subtitle and the stored name change together, so the next rename dialog and
                // the unchanged-name check see the new value.
                bar.setSubtitle(newName);
                info.edit().putString("childName", newName).commit();
            }else
                Toast.makeText(SetupActivity.this, getString(R.string.rename_fail), Toast.LENGTH_SHORT).show();
        }
    }


}
