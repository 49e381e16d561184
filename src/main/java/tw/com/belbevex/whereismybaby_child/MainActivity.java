/*
 * Registers a child device with the server, then hands off to KidActivity once a serial is stored.
 * At start, a serial saved in the "kid" preferences skips straight to KidActivity. Otherwise
 * NetworkTask fetches a new serial by HTTP GET and keeps it only in childSerialNumber. onRegister
 * checks the name and password fields, then RegisterNetworkTask sends the name, serial and
 * password as query parameters. Only a reply of exactly "1" saves the serial and name, so a serial
 * that was fetched but never registered is lost, and the next launch fetches another.
 */
package tw.com.belbevex.whereismybaby_child;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;

public class MainActivity extends AppCompatActivity {

    TextView tv_serial;
    Button bt_register;
    EditText et_name, et_password, et_password2;
    /**
     * Holds the literal text "null" until a serial arrives, matching the preference default;
     * onRegister treats that text, or a blank value, as having no serial.
     */
    String childSerialNumber;
    SharedPreferences info;
    /**
     * Kept as fields so RegisterNetworkTask.onPostExecute can store the name that was submitted.
     */
    String nameString, password1, password2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        tv_serial = (TextView)findViewById(R.id.tv_serial);
        bt_register = (Button)findViewById(R.id.bt_register);
        bt_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRegister();
            }
        });

        et_name = (EditText)findViewById(R.id.et_name);
        et_password = (EditText)findViewById(R.id.et_password);
        et_password2 = (EditText)findViewById(R.id.et_password2);

        info = getSharedPreferences("kid", MODE_PRIVATE);
        // The default is the four-letter string "null", not a Java null, so the check below
        // compares text.
        childSerialNumber = info.getString("childSerial", "null");
        if(childSerialNumber.equals("null"))
            new NetworkTask().execute("http://server.example/whereismybaby/createKid.php");
        else{
            // A stored serial means registration already succeeded; finish removes this screen so
            // Back does not return to it.
            startActivity(new Intent(MainActivity.this, KidActivity.class));
            finish();
        }
    }

    public void onRegister(){
        nameString = et_name.getText().toString();
        password1 = et_password.getText().toString();
        password2 = et_password2.getText().toString();
        // These copies start as the raw input, so if encoding throws, the unencoded text is sent.
        String nameURL = nameString;
        String passwordURL = password1;

        try {
            // Encoding turns, for example, "Amy Lin" into "Amy+Lin", so spaces and non-ASCII text
            // survive the query string.
            nameURL = URLEncoder.encode(nameString, "UTF-8");
            passwordURL = URLEncoder.encode(password1, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Checks run in order: empty fields, then mismatched passwords, then a missing serial;
        // only the first check that fails shows its toast.
        if(nameString.equals("") || password1.equals("") || password2.equals("")){
            Toast.makeText(MainActivity.this, getString(R.string.input_incomplete), Toast.LENGTH_SHORT).show();
        }else {
            if(!password1.equals(password2))
                Toast.makeText(MainActivity.this, getString(R.string.password_not_match), Toast.LENGTH_SHORT).show();
            else {
                // Catches both the unfetched placeholder and a serial made only of spaces, and
                // shows a fixed message instead of sending the request.
                if(childSerialNumber.equals("null") || childSerialNumber.replace(" ", "").equals(""))
                    Toast.makeText(MainActivity.this, "尚未取得兒童編號，請關掉app後重新開啟。", Toast.LENGTH_SHORT).show();
                else
                    new RegisterNetworkTask().execute("http://server.example/whereismybaby/registerKid.php?name=" + nameURL + "&serial=" + childSerialNumber + "&password=" + passwordURL);
            }
        }
    }



    /**
     * Runs the registration request off the UI thread; doInBackground always returns null, so the
     * reply reaches onPostExecute through the resultString field.
     */
    public class RegisterNetworkTask extends AsyncTask<String, Void, String>{

        ProgressDialog dialog;
        /**
         * Starts as "[]" and is reset to it on failure; "[]" never equals "1", so any network
         * error ends in the failure toast.
         */
        String resultString = "[]";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(MainActivity.this);
            dialog.setCancelable(false);
            dialog = ProgressDialog.show(MainActivity.this, getString(R.string.connecting), getString(R.string.waitplease));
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
                resultString = "[]";
                e.printStackTrace();
            } catch (IOException e) {
                resultString = "[]";
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            dialog.dismiss();
            Log.d("result", resultString);

            // The body must match exactly with no trimming, so a reply such as "1\n" counts as a
            // failure.
            if(resultString.equals("1")) {
                // The serial and name are saved only here, so the check in onCreate skips
                // registration from then on; commit writes synchronously before the next screen
                // starts.
                info.edit().putString("childSerial", childSerialNumber)
                        .putString("childName", nameString).commit();

                Intent intent = new Intent(MainActivity.this, KidActivity.class);
                startActivity(intent);
                finish();
            }else{
                Toast.makeText(MainActivity.this, getString(R.string.registration_fail), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fetches a new serial; doInBackground returns the body on success and null on any failure,
     * and onPostExecute branches on that return value.
     */
    public class NetworkTask extends AsyncTask<String, Void, String>{

        ProgressDialog dialog;
        String resultString = "[]";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(MainActivity.this);
            dialog.setCancelable(false);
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
                return resultString;
            } catch (ClientProtocolException e) {
                // A protocol error leaves "[]" as the label text, while an I/O error shows the
                // network-issue text; in both cases null is returned.
                resultString = "[]";
                e.printStackTrace();
            } catch (IOException e) {
                resultString = getString(R.string.network_issue);
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Only a successful fetch replaces the "null" placeholder; for example, a body "K42"
            // becomes the serial. The label shows the body or the error text either way.
            if(s != null)
                childSerialNumber = s;
            tv_serial.setText(resultString);
        }
    }

}
