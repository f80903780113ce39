/*
 * Dialog with a numeric field prefilled with the current time in milliseconds; confirming a
 * non-empty value passes it to the listener as an int.
 */
package com.garlelix.busserialarm.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;

import com.garlelix.busserialarm.R;

/**
 * 设置动作时间(ms)
 */
public class TimeSetDialog extends DialogFragment {

    public interface OnSetTimeClickListener {
        void SetTimeClick(int time);
    }

    private int current;
    private OnSetTimeClickListener listener;

    public static void create(Context context, FragmentManager fragmentManager, int current, OnSetTimeClickListener listener) {
        TimeSetDialog dialog = new TimeSetDialog();
        dialog.current = current;
        dialog.listener = listener;
        dialog.show(fragmentManager, "TimeSetDialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText timeEdit = new EditText(getActivity());
        // The number input type keeps the keyboard to digits, so the parse below sees a plain
        // non-negative number.
        timeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Confirming without edits keeps the old value, e.g. 1000 stays 1000.
        timeEdit.setText(String.valueOf(current));
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.set_time_title)
                .setView(timeEdit)
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String time = timeEdit.getText().toString();
                        // An empty field confirms nothing: the listener is not called and the old
                        // time stays.
                        if (!TextUtils.isEmpty(time)) {
                            listener.SetTimeClick(Integer.parseInt(time));
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .create();
    }
}
