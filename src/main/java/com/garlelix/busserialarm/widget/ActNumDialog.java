/*
 * Dialog fragment that shows a NumberPicker from a lower bound up to 255 and passes the confirmed
 * number to a listener. create uses a fixed title and starts at 1, while subclasses call show with
 * their own title, bound and initial value. The fields must be set in show before the framework
 * builds the dialog in onCreateDialog, which reads them.
 */
package com.garlelix.busserialarm.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.NumberPicker;

import com.garlelix.busserialarm.R;

/**
 * 选择机械臂上的动作组编号(下载到该动作组)
 */
public class ActNumDialog extends DialogFragment {

    /**
     * 帧里动作组编号只占一个字节
     */
    public static final int MAX_ACTION_GROUP = 255;

    public interface OnSetActNumClickListener {
        void SetActNumClick(int id);
    }

    private String title;
    private int first = 1;
    private int selected = 1;
    private OnSetActNumClickListener listener;

    public static void create(Context context, FragmentManager fragmentManager, OnSetActNumClickListener listener) {
        new ActNumDialog().show(fragmentManager, context.getString(R.string.download_action_group), 1, 1, listener);
    }

    protected void show(FragmentManager fragmentManager, String title, int first, int selected, OnSetActNumClickListener listener) {
        this.title = title;
        this.first = first;
        this.selected = selected;
        this.listener = listener;
        // The tag is the runtime class name, so a DanceDialog is shown under its own tag.
        show(fragmentManager, getClass().getSimpleName());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final NumberPicker picker = new NumberPicker(getActivity());
        picker.setMinValue(first);
        picker.setMaxValue(MAX_ACTION_GROUP);
        picker.setValue(selected);
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(picker)
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reached only from the positive button; cancelling or dismissing sends
                        // nothing.
                        listener.SetActNumClick(picker.getValue());
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .create();
    }
}
