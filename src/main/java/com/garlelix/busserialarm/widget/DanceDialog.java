/*
 * Reuses ActNumDialog's number picker with the run-action title and caller-chosen bounds, wrapping
 * the listener so a confirmed pick arrives as onDanceClick.
 */
package com.garlelix.busserialarm.widget;

import android.app.FragmentManager;
import android.content.Context;

import com.garlelix.busserialarm.R;

/**
 * 选择要运行的动作组编号(机械臂上保存的动作组)
 */
public class DanceDialog extends ActNumDialog {

    public interface OnDanceClickListener {
        void onDanceClick(int action);
    }

    /**
     * @param first    可选的最小编号
     * @param selected 初始选中的编号
     */
    public static void createDialog(Context context, FragmentManager fragmentManager, int first, int selected,
                                    final OnDanceClickListener listener) {
        new DanceDialog().show(fragmentManager, context.getString(R.string.run_action_group), first, selected,
                new OnSetActNumClickListener() {
                    @Override
                    public void SetActNumClick(int id) {
                        // The picked number passes through unchanged between the two listener
                        // interfaces.
                        listener.onDanceClick(id);
                    }
                });
    }
}
