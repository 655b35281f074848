/*
 * Shows two pages of saved results in a ViewPager under two tab areas, each with its own underline
 * view. Cropped audio comes first and audio taken from video second. Swiping and tapping a tab
 * both end with the chosen page's line visible and the other line hidden. The back view closes the
 * screen. The fragments list built in initViews is the only source the pager adapter reads, so its
 * order decides which tab owns which page.
 */
package org.ixvoro.slideshow.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.mp3.editor.cut.music.video.audio.ringtone.R;

import java.util.ArrayList;

import org.ixvoro.mediautils.audio.CroppedAudioFragment;
import org.ixvoro.mediautils.audio.VideoAudioFragment;

public class CreationsActivity
        extends AppCompatActivity {
    private ViewPager viewPager;
    private CreationsPagerAdapter pagerAdapter;
    private View line1View, line2View;
    /**
     * Filled once in initViews. Index 0 and 1 here must match the tab and line views wired to
     * pages 0 and 1.
     */
    private ArrayList<Fragment> fragments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_creations);
        doNothing();
        initViews();
    }

    private void initViews() {
        findViewById(R.id.vTopBack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        this.viewPager = (ViewPager) findViewById(R.id.view_pager);
        this.line1View = findViewById(R.id.view_line1);
        this.line2View = findViewById(R.id.view_line2);
        // The list is built before the adapter is set, because the adapter reads its size and
        // items straight from this field.
        this.fragments = new ArrayList<>();
        this.fragments.add(new CroppedAudioFragment());
        this.fragments.add(new VideoAudioFragment());
        this.pagerAdapter = new CreationsPagerAdapter(getSupportFragmentManager());
        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.setCurrentItem(0);
        this.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int i, float v, int i1) {
            }

            
            // Only positions 0 and 1 have lines; any other position leaves both lines as they
            // were.
            public void onPageSelected(int position) {
                if (position == 0) {
                    // Invisible keeps the line's space, so the tab row does not shift.
                    CreationsActivity.this.line1View.setVisibility(View.VISIBLE);
                    CreationsActivity.this.line2View.setVisibility(View.INVISIBLE);
                    Log.e("====0==", "");
                } else if (position == 1) {
                    CreationsActivity.this.line1View.setVisibility(View.INVISIBLE);
                    CreationsActivity.this.line2View.setVisibility(View.VISIBLE);
                    Log.e("====1==", "");
                }
            }

            
            public void onPageScrollStateChanged(int i) {
            }
        });
        findViewById(R.id.rl_main_item1).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The lines are set here directly as well as by onPageSelected, so a tap gives the
                // same result as a swipe to that page.
                CreationsActivity.this.line1View.setVisibility(View.VISIBLE);
                CreationsActivity.this.line2View.setVisibility(View.INVISIBLE);
                CreationsActivity.this.viewPager.setCurrentItem(0);
            }
        });
        findViewById(R.id.rl_main_item2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CreationsActivity.this.line1View.setVisibility(View.INVISIBLE);
                CreationsActivity.this.line2View.setVisibility(View.VISIBLE);
                CreationsActivity.this.viewPager.setCurrentItem(1);
            }
        });
    }

    private void doNothing() {
    }

    class CreationsPagerAdapter
            extends FragmentPagerAdapter {
        public CreationsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Returns the instance already created for this position. FragmentPagerAdapter calls this
         * only when the fragment manager holds no fragment for that page yet.
         */
        public Fragment getItem(int position) {
            return CreationsActivity.this.fragments.get(position);
        }

        
        public int getCount() {
            // The page count follows the list size, which bounds the positions passed to getItem.
            return CreationsActivity.this.fragments.size();
        }
    }
}
