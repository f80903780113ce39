/*
 * Text-entry dialog for an action group name that closes on confirm only when the trimmed text is
 * non-empty, then hands that name to the listener; the title depends on whether a new group is
 * saved or an existing one renamed.
 */
package com.garlelix.busserialarm.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.garlelix.busserialarm.R;

/**
 * 输入动作组文件名：saveNew 为 true 时是保存新动作组，false 时是重命名
 */
public class NameSetDialog extends DialogFragment {

    public interface OnSetNameClickListener {
        void SetNameClick(String filename);
    }

    private boolean saveNew;
    private OnSetNameClickListener listener;

    public static void create(Context context, boolean saveNew, FragmentManager fragmentManager, OnSetNameClickListener listener) {
        NameSetDialog dialog = new NameSetDialog();
        dialog.saveNew = saveNew;
        dialog.listener = listener;
        dialog.show(fragmentManager, "NameSetDialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText nameEdit = new EditText(getActivity());
        nameEdit.setSingleLine();
        // A null positive handler would still let AlertDialog dismiss on click, so the real
        // handler is attached once the dialog shows.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(saveNew ? R.string.save_name_title : R.string.rename_title)
                .setView(nameEdit)
                .setPositiveButton(R.string.dialog_yes, null)
                .setNegativeButton(R.string.dialog_cancel, null)
                .create();
        // getButton returns the button only after the dialog is shown, and a listener set on the
        // button itself replaces the built-in one that always dismisses.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // 名字为空时提示，对话框不关闭
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Trimming makes an all-space name count as empty.
                        String name = nameEdit.getText().toString().trim();
                        if (TextUtils.isEmpty(name)) {
                            Toast.makeText(getActivity(), R.string.name_empty, Toast.LENGTH_SHORT).show();
                        } else {
                            // The listener receives the trimmed name after the dialog has closed.
                            dialog.dismiss();
                            listener.SetNameClick(name);
                        }
                    }
                });
            }
        });
        return dialog;
    }
}
