/*
 * Builds its content from the shared MessageViews layout and places its dialog window in onStart,
 * once the window exists. Header banners go to the top and every other type to the bottom, full
 * width and wrapping their content. Both steps read the message action from the messageAction
 * argument, so the fragment must be created with it.
 */
package com.evdenor.manager.iam.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

import com.evdenor.manager.InAppManager;
import com.evdenor.manager.PushUtils;

import el.InAppMessageAction;
import ui.MessageDisplayType;

/**
 * Shows a banner in-app message at the top (header) or bottom (footer) of the foreground activity,
 * InAppManager's banner height high, with a close control.
 */
public class BannerFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        InAppMessageAction action = requireArguments().getParcelable("messageAction");
        // The configured height is in dp and is converted to pixels for the web view. The close
        // control dismisses only this dialog.
        int height = PushUtils.dpToPx(requireContext(), InAppManager.getInstance(requireContext()).getBannerHeight());
        return EvdeNorMessageViewActivity.MessageViews.create(requireActivity(), action.getHtml(), height,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
    }

    @Override
    public void onStart() {
        super.onStart();
        InAppMessageAction action = requireArguments().getParcelable("messageAction");
        Dialog dialog = getDialog();
        if (dialog == null || dialog.getWindow() == null) {
            return;
        }
        Window window = dialog.getWindow();
        window.setGravity(action.getType() == MessageDisplayType.BANNER_HEADER ? Gravity.TOP : Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Fullscreen follows the in-app setting, so a hidden status bar stays hidden while the
        // banner shows.
        if (InAppManager.getInstance(requireContext()).isStatusBarHidden()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
