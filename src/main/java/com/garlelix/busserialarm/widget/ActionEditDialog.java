/*
 * Long-press menu for an action row: it builds the items from a string array and reports the
 * tapped index, which callers compare with CreateActionActivity's edit constants.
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

import java.util.Arrays;

/**
 * 长按动作的菜单：修改、删除、修改时间、复制，已复制时还有粘贴；
 * 选项的序号就是 CreateActionActivity 的 MODIFY、DELETE、CHANGETIME、COPY、PASTE
 */
public class ActionEditDialog extends DialogFragment {

    public interface OnSetActNumClickListener {
        void SetActNumClick(int id);
    }

    private boolean copied;
    private OnSetActNumClickListener listener;

    /**
     * Fields are set on the new instance before show so that onCreateDialog can read them.
     */
    public static void create(Context context, FragmentManager fragmentManager, boolean copied, OnSetActNumClickListener listener) {
        ActionEditDialog dialog = new ActionEditDialog();
        dialog.copied = copied;
        dialog.listener = listener;
        dialog.show(fragmentManager, "ActionEditDialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] items = getResources().getStringArray(R.array.action_edit_items);
        if (!copied) {
            // Dropping the last item hides paste when nothing is copied; the other indices keep
            // matching the constants only because paste is the array's last entry.
            items = Arrays.copyOf(items, items.length - 1);
        }
        return new AlertDialog.Builder(getActivity())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.SetActNumClick(which);
                    }
                })
                .create();
    }
}
