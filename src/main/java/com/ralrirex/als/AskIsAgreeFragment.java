/*
 * Builds the agreement page from fragment_agree. The privacy link opens WebActivity on the stored
 * privacy policy. The agree button hands its view to the OnButtonClick the host set, so the host
 * decides what agreeing does.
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
 * Page 0: asks the user to agree to the privacy policy.
 */
public class AskIsAgreeFragment extends Fragment {
    private OnButtonClick onButtonClick;

    /**
     * Must be called before the agree button is tapped, because the click lambda reads this field
     * only when the tap happens.
     */
    public void setOnButtonClick(OnButtonClick onButtonClick) {
        this.onButtonClick = onButtonClick;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_agree, container, false);
        view.findViewById(R.id.tv_privacy).setOnClickListener(v -> startActivity(
                new Intent(getActivity(), WebActivity.class).putExtra(WebActivity.EXTRA_FILE, WebActivity.PRIVACY_POLICY)));
        view.findViewById(R.id.btn_agree).setOnClickListener(v -> onButtonClick.onClick(v));
        return view;
    }
}
