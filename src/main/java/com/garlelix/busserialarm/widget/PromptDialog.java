/*
 * Yes/no dialog with a caller-supplied title and message; both buttons call the same listener,
 * which tells them apart by its which argument (BUTTON_POSITIVE or BUTTON_NEGATIVE).
 */
package com.garlelix.busserialarm.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.garlelix.busserialarm.R;

/**
 * 提示对话框：标题、内容，确定和取消都交给调用者的监听器
 */
public class PromptDialog extends DialogFragment {

    private String title;
    private String content;
    private DialogInterface.OnClickListener listener;

    public static PromptDialog create(Context context, FragmentManager fragmentManager, String title, String content,
                                      DialogInterface.OnClickListener listener) {
        PromptDialog dialog = new PromptDialog();
        dialog.title = title;
        dialog.content = content;
        dialog.listener = listener;
        dialog.show(fragmentManager, "PromptDialog");
        // The instance is returned after show so the caller can keep it, for example to dismiss it
        // later.
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(content)
                .setPositiveButton(R.string.dialog_yes, listener)
                .setNegativeButton(R.string.dialog_cancel, listener)
                .create();
    }
}
