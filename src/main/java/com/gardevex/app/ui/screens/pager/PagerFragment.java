/*
 * Shows profiles one page at a time in a ViewPager that cannot be swiped, moved only by the like
 * and dislike buttons. fetchGirls asks the repository for the next batch at an offset equal to the
 * number already held; results reach showGirls, which appends them to both the local list and the
 * adapter. The loading flag, cleared on completion or error, keeps at most one request in flight.
 */
package com.gardevex.app.ui.screens.pager;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.gardevex.app.App;
import com.gardevex.app.R;
import com.gardevex.app.data.model.Girl;
import com.gardevex.app.ui.screens.pager.adapter.Pager;

import java.util.ArrayList;
import java.util.List;

public class PagerFragment extends Fragment {

    /**
     * Every profile loaded so far, in order; its size is the offset for the next request and must
     * stay in step with the adapter's pages.
     */
    final List<Girl> girls = new ArrayList<>();

    private ViewPager pager;
    private ProgressBar progress;
    private FloatingActionButton btnLike;
    private FloatingActionButton btnDislike;
    private Pager adapter;
    private boolean loading;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pager, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pager = view.findViewById(R.id.pager);
        progress = view.findViewById(R.id.progress);
        btnLike = view.findViewById(R.id.btnLike);
        btnDislike = view.findViewById(R.id.btnDislike);
        setupUI();
    }

    private void setupUI() {
        adapter = new Pager(getChildFragmentManager());
        pager.setAdapter(adapter);
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming every touch stops swiping, so pages change only through the buttons.
                return true;
            }
        });
        fetchGirls();
    }

    private void fetchGirls() {
        // One page at a time: taps before it arrives would ask for the same offset again.
        if (loading) {
            return;
        }
        loading = true;
        App.getRepository().girls(girls.size(), new Girl.GirlsResponseListener() {
            @Override
            public void onStart() {
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onComplete() {
                loading = false;
                progress.setVisibility(View.GONE);
            }

            @Override
            public void onError() {
                loading = false;
                progress.setVisibility(View.GONE);
            }

            @Override
            public void onProceedGirls(List<Girl> girls) {
                showGirls(girls);
            }
        });
    }

    private void showGirls(final List<Girl> list) {
        girls.addAll(list);
        adapter.addGirls(list);
        // The listeners are set again after each batch, replacing the earlier ones; before the
        // first batch arrives the buttons do nothing.
        btnLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(pager.getCurrentItem() + 1);
                // Prefetches when fewer than three profiles remain: with 10 loaded, moving to
                // index 8 gives 10 - 8 = 2 and asks for offset 10, while index 7 gives 3 and does
                // not.
                if ((girls.size() - pager.getCurrentItem()) < 3) {
                    fetchGirls();
                }
            }
        });
        btnDislike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dislike does exactly what like does: it advances one page and prefetches by the
                // same rule.
                pager.setCurrentItem(pager.getCurrentItem() + 1);
                if ((girls.size() - pager.getCurrentItem()) < 3) {
                    fetchGirls();
                }
            }
        });

    }
}
