/*
 * Builds the help page from fragment_help. Both ways of leaving it, the back control and the Back
 * key, go to the same OnButtonClick set by the host.
 */
package com.ralrirex.als;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ralrirex.als.utils.OnButtonClick;

/**
 * Page 3: help text. The back control and the Back key leave it.
 */
public class HelpFeedBackFragment extends Fragment {
    private OnButtonClick onButtonClick;

    public void setOnButtonClick(OnButtonClick onButtonClick) {
        this.onButtonClick = onButtonClick;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_help, container, false);
        view.findViewById(R.id.tv_back).setOnClickListener(v -> onButtonClick.onClick(v));
        return view;
    }

    /**
     * Not a Fragment callback, so the host must forward its key events here. On Back it passes the
     * fragment's root view, which is null before onCreateView has run; other keys do nothing.
     */
    public void onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onButtonClick.onClick(getView());
        }
    }
}
