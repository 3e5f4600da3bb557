/*
 * Builds the documents page. Three entries each open WebActivity on one stored file named by a
 * WebActivity constant. The help entry hands its view to the OnButtonClick the host set, which
 * must be set before that tap.
 */
package com.ralrirex.als;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ralrirex.als.utils.OnButtonClick;

/**
 * Page 2: the licence, privacy policy and contact documents, and the way to the help page.
 */
public class MoreFragment extends Fragment {
    private OnButtonClick onButtonClick;

    public void setOnButtonClick(OnButtonClick onButtonClick) {
        this.onButtonClick = onButtonClick;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more, container, false);
        openOnClick(view.findViewById(R.id.tv_license), WebActivity.LT_LICENSE);
        openOnClick(view.findViewById(R.id.tv_privacy), WebActivity.PRIVACY_POLICY);
        openOnClick(view.findViewById(R.id.tv_contact), WebActivity.CONTACT_US);
        view.findViewById(R.id.tv_help).setOnClickListener(v -> onButtonClick.onClick(v));
        return view;
    }

    /**
     * Each entry's listener keeps its own file name. Every tap builds a fresh Intent, so the
     * activity is started again on each tap.
     */
    private void openOnClick(View entry, String file) {
        entry.setOnClickListener(v -> startActivity(
                new Intent(getActivity(), WebActivity.class).putExtra(WebActivity.EXTRA_FILE, file)));
    }
}
