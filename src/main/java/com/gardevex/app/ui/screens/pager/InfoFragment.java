/*
 * Shows one profile page for the pager: newInstance stores the Girl as a Serializable argument
 * under "girl", and once the view exists setupUI reads it back to fill the short info, the about
 * text and the avatar. Keeping the item in the arguments lets the framework recreate the fragment
 * with the same profile.
 */
package com.gardevex.app.ui.screens.pager;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardevex.app.R;
import com.gardevex.app.data.model.Girl;
import com.gardevex.app.util.UIUtil;

public class InfoFragment extends Fragment {

    private TextView tvShortInfo;
    private TextView tvAbout;
    private ImageView ivAvatar;

    public static Fragment newInstance(Girl item) {
        InfoFragment fragment = new InfoFragment();
        fragment.setArguments(new Bundle());
        fragment.getArguments().putSerializable("girl", item);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_info, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tvShortInfo = view.findViewById(R.id.tvShortInfo);
        tvAbout = view.findViewById(R.id.tvAbout);
        ivAvatar = view.findViewById(R.id.ivAvatar);
        setupUI();
    }

    private void setupUI() {
        // Needs the argument set by newInstance; without it, getArguments or the cast result is
        // null and the calls below throw.
        Girl girl = (Girl) getArguments().getSerializable("girl");
        tvShortInfo.setText(girl.getShortInfo());
        tvAbout.setText(girl.getAbout());
        UIUtil.loadImage(ivAvatar, girl.getPhoto());
    }

}
