/*
 * Hosts a swipe pager with two pages built by an anonymous FragmentPagerAdapter: position 0 is the
 * centre search and every other position the appointment page. The activity keeps one
 * ProgressDialog, which the pages reach through its public field.
 */
package com.sysania;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
    // The loading indicator that both pages show and hide around their requests.
    public ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialog = new ProgressDialog(this);
        dialog.setMessage("Loading...");
        setContentView(R.layout.activity_main);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // FragmentPagerAdapter calls getItem only when its fragment manager holds no
                // fragment for that position, so returning a new instance each time is expected.
                return position == 0 ? new CentreFragment() : new ApointFragment();
            }

            @Override
            public int getCount() {
                // The count has to stay in step with the two cases that getItem and getPageTitle
                // tell apart.
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return position == 0 ? "Find Centre" : "Appointment";
            }
        });
    }
}
