package com.bravera.bravera.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bravera.bravera.R;

/**
 * A modal progress dialog with a message. The message is kept in the arguments, so a dialog the
 * system re-creates shows it again.
 */
public class ProgressDialogFragment extends DialogFragment {

    private static final String MESSAGE = "message";

    /**
     * Used by the system when it re-creates the dialog; the message comes from the arguments.
     */
    public ProgressDialogFragment() {
    }

    public ProgressDialogFragment(String message) {
        Bundle args = new Bundle();
        args.putString(MESSAGE, message);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog stays until the code dismisses it.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.progress_dialog_fragment_layout, container, false);
        TextView messageView = view.findViewById(R.id.progressMessage);
        if (getArguments() != null) {
            messageView.setText(getArguments().getString(MESSAGE));
        }
        return view;
    }
}
