/*
 * Pages through the tutorial images held in MySingleton.bitmapList, one MyFragment per entry, with
 * previous, skip and next buttons. The adapter keeps a reference to that same list, so its page
 * count is always the list's current size. Skip finishes the activity at once.
 */
package timer.call.callback.redialer.redailer;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import java.util.ArrayList;

public class SelfAdActivity extends ActionBarActivity {

    private ViewPager pager;
    private Button previousButton;
    private Button skipButton;
    private Button nextButton;
    private MyPagerAdapter adapter;
    private MySingleton mySingleton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_self_ad);
        // If the singleton does not exist yet, it is built here, which also starts the downloads
        // when the tutorial has not been read.
        mySingleton = MySingleton.getInstance(this);
        pager = (ViewPager) findViewById(R.id.pager);
        adapter = new MyPagerAdapter(getSupportFragmentManager(), mySingleton.bitmapList);
        pager.setAdapter(adapter);
        previousButton = (Button) findViewById(R.id.left_button);
        skipButton = (Button) findViewById(R.id.mid_button);
        nextButton = (Button) findViewById(R.id.right_button);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops at the first page: at item 0 nothing happens.
                if (pager.getCurrentItem() > 0) {
                    pager.setCurrentItem(pager.getCurrentItem()-1);
                }
            }
        });
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelfAdActivity.this.finish();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops at the last page. With 4 entries and item 3 shown, 3 + 1 < 4 is false, so
                // the pager stays where it is.
                if (pager.getCurrentItem() + 1< adapter.getCount()) {
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_self_ad, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is handled by returning true, with no further action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * getItem sets downloadEntity and the page's position. A fragment that the system recreates
     * finds its entity again by that position, and stays empty if the list no longer holds it.
     */
    public static class MyFragment extends Fragment {
        ImageView imageView;
        public MySingleton.DownloadEntity downloadEntity;

        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_my, container, false);
            imageView = (ImageView) view.findViewById(R.id.imageview_myfragment);
            // getActivity supplies a context only if the singleton has to be created; otherwise
            // the existing list is read.
            ArrayList<MySingleton.DownloadEntity> list = MySingleton.getInstance(getActivity()).bitmapList;
            int position = getArguments().getInt("position");
            // Example: after a process restart with the tutorial already marked read, the rebuilt
            // list has size 0, so position 2 is skipped instead of read.
            if (downloadEntity == null && position < list.size()) { downloadEntity = list.get(position); }
            // A placeholder entry whose download has not finished carries a null bitmap, which
            // leaves the ImageView blank.
            if (downloadEntity != null) { imageView.setImageBitmap(downloadEntity.b); }
            return view;
        }
    }

    /**
     * FragmentStatePagerAdapter keeps only nearby fragments and saves the state of the others. As
     * the user pages, fragments are either built again through getItem or recreated by the system.
     */
    class MyPagerAdapter extends FragmentStatePagerAdapter {

        ArrayList<MySingleton.DownloadEntity> list;

        public MyPagerAdapter(FragmentManager fm, ArrayList<MySingleton.DownloadEntity> mList) {
            super(fm);
            this.list = mList;
        }

        @Override
        public Fragment getItem(int position) {
            MyFragment fragment = new MyFragment();
            // Set directly on the normal path; the position argument is what survives when the
            // system recreates the fragment.
            fragment.downloadEntity = list.get(position);
            Bundle arguments = new Bundle();
            arguments.putInt("position", position);
            fragment.setArguments(arguments);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "notitle";
        }

        @Override
        public int getCount() {
            return list.size();
        }
    }
}
