/*
 * Shows a server-supplied captcha image, lets the user pick an entry from a spinner and type the
 * captcha, then posts an availability query and shows the answer in a dialog. GetCaptchaImage runs
 * getBitmap off the main thread, and getBitmap stores the reply's Set-Cookie value in the shared
 * cookie field. getData sends that cookie back with the typed text, so a captcha fetch has to
 * finish before a check can match its image. Both paths show mainActivity.dialog while they work
 * and hide it when they finish. Rows of a good answer go to AutoAdapter as one JSON string each.
 */
package com.sysania;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.HttpGet;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.entity.BufferedHttpEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class ApointFragment extends Fragment {
    FancyButton btnCheck, btnRefresh;
    EditText captcha;
    ImageView imgCaptcha;
    Context context;
    public static List<String> cookies;
    /**
     * Holds the whole Set-Cookie value; getBitmap writes it on a background thread and getData
     * reads it on the main thread.
     */
    String cookie;
    Spinner spinner;
    MainActivity mainActivity;
    public ApointFragment() {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_apoint, container, false);
        context = rootView.getContext();
        // The host activity must be MainActivity, because its dialog is the shared progress
        // indicator; any other host throws ClassCastException here.
        mainActivity = (MainActivity) context;
        captcha = (EditText) rootView.findViewById(R.id.editText);
        btnCheck = (FancyButton) rootView.findViewById(R.id.btnCheck);

        btnRefresh = (FancyButton) rootView.findViewById(R.id.imgRefresh);
        imgCaptcha = (ImageView)rootView. findViewById(R.id.captcha);
        spinner = (Spinner) rootView.findViewById(R.id.spinner9);
        // Entries come from the psklist string array, and the text of each before " -" is the id
        // sent with a check.
        ArrayAdapter<String> pskAdapter = new ArrayAdapter<String>(context,android.R.layout.simple_spinner_item,getResources().getStringArray(R.array.psklist));
        pskAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(pskAdapter);
        // The first captcha is fetched as soon as the view exists, so an image and a cookie are
        // ready before the user can press check.
        new GetCaptchaImage(context).execute();

        btnCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validate()) {
                    // The PSK id is the spinner text before the first " -"; an entry without that
                    // separator is sent whole. The captcha only matches the image fetched under
                    // the session cookie, so both travel together.
                    getData("online/mobApptAvailStatusGrid?pboId=" + spinner.getSelectedItem().toString().split(" -")[0] + "&captcha=" + captcha.getText().toString());
                }
            }
        });
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This gives a new image and cookie and, through onPreExecute, clears the typed
                // text.
                new GetCaptchaImage(context).execute();

            }
        });
        return rootView;
    }


    /**
     * url is a path and query appended to the murl base string; it is sent as a POST with no body,
     * so every parameter rides in the query string.
     */
    public void getData(String url)

    {
        AsyncHttpClient client = new AsyncHttpClient();
        // Only the first name=value pair of the Set-Cookie header is sent back; its attributes
        // after ";" are dropped. cookie stays null until a captcha fetch has returned; a check
        // before that goes without a cookie, and the server's answer says so.
        if (cookie != null) {
            client.addHeader("Cookie", cookie.split(";")[0]);
        }
        mainActivity.dialog.show();

        client.post(getResources().getString(R.string.murl) + url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                mainActivity. dialog.hide();
                Log.d("responce", new String(responseBody));
                LayoutInflater factory = LayoutInflater.from(context);
                final View dialogView = factory.inflate(R.layout.listlayout, null);
                ListView listView = (ListView)dialogView.findViewById(R.id.listView);

                try {

                    // getString on a JSON null yields the text "null", so that literal means
                    // success; any other value is the server's message and is shown as a toast.
                    if (new JSONObject(new String(responseBody)).getString("errorString").equals("null")) {
                        JSONArray array = new JSONObject(new String(responseBody)).getJSONArray("listOfEarliestApptDateAndCapacity");
                        ArrayList<String> arr = new ArrayList<String>();
                        for (int i = 0; i < array.length(); i++) {
                            // Each object is turned back into a string because AutoAdapter holds
                            // strings and parses one per row; three objects give three rows.
                            arr.add(array.getJSONObject(i).toString());
                        }
                        AutoAdapter autoAdapter = new AutoAdapter(context, R.layout.textlayout, arr);
                        listView.setAdapter(autoAdapter);

                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ApointFragment.this.getContext())
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // After a check the captcha is used up, so OK and cancel
                                        // fetch a new image and cookie before the next try.
                                        new GetCaptchaImage(context).execute();
                                    }
                                })
                                .setTitle("Appointment Availability").setView(dialogView)
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        new GetCaptchaImage(context).execute();
                                    }
                                });
                        alertDialog.show();
                    } else {
                        Toast.makeText(context, new JSONObject(new String(responseBody)).getString("errorString"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Reached when the body is not JSON or lacks errorString or the list key.
                    Toast.makeText(context, "Request failed, please try again", Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failed request hides the progress dialog and tells the user; the captcha stays
                // as it was.
                mainActivity. dialog.hide();
                Toast.makeText(context, "Request failed, please try again", Toast.LENGTH_LONG).show();


            }

        });
    }

    /**
     * Only an empty captcha fails; the error text and focus point the user at that field.
     */
    public boolean validate() {
        boolean valid = true;


        if (TextUtils.isEmpty(captcha.getText().toString())) {
            captcha.setError("Please enter above captcha");
            captcha.requestFocus();
            valid = false;
        } 

        return valid;
    }


    /**
     * Fetches a new captcha image off the main thread and, through getBitmap, replaces cookie with
     * the session that image belongs to.
     */
    public class GetCaptchaImage extends AsyncTask<Void, Void, Void> {

        private Context context;
        /**
         * Carries the result from doInBackground to onPostExecute; it stays null when the fetch or
         * decode fails.
         */
        Bitmap bmp;

        public GetCaptchaImage(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // The old text cannot match the new image, so it is cleared first.
            captcha.setText("");
            mainActivity.dialog.show();

        }

        @Override
        protected Void doInBackground(Void... params) {
            // The current time in milliseconds makes each request URL different, so a response
            // cached for an earlier URL cannot be reused.
            bmp = getBitmap(getResources().getString(R.string.murl) + "PspTest01Captcha09S.awsti?x=" + Calendar.getInstance().getTimeInMillis());
            return null;
        }

        protected void onPostExecute(Void result) {
            // A null bitmap clears the image, which leaves the user a blank captcha to refresh.
            imgCaptcha.setImageBitmap(bmp);
            mainActivity. dialog.hide();
        }

    }

    /**
     * Blocks on a plain GET, so it runs only from doInBackground. It returns null on an
     * IOException or on bytes that do not decode, and in both cases the cookie field may already
     * hold the new value.
     */
    public Bitmap getBitmap(String url) {
        Bitmap bitmap = null;
        HttpGet httpRequest = new HttpGet(url);

        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response = httpclient.execute(httpRequest);
            HttpEntity entity = response.getEntity();
            // keep the session cookie that belongs to this captcha; null when the reply has none
            Header setCookie = response.getFirstHeader("Set-Cookie");
            cookie = setCookie == null ? null : setCookie.getValue();

            // The whole body is read into memory before it is decoded.
            BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
            InputStream instream = bufHttpEntity.getContent();
            bitmap = BitmapFactory.decodeStream(instream);
            httpclient.getConnectionManager().shutdown();


        } catch (IOException e) {
            e.printStackTrace();
        }


        return bitmap;
    }
}
