/*
 * Shows a loading dialog fragment whose message comes from setMsg. onCreateDialog inflates the
 * layout, copies the message into its text view and wraps the view in a styled Dialog that ignores
 * touches outside it.
 */
package cn.jalritro.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.jalritro.R;

@SuppressLint("NewApi")
public class BaseProgressDialog2 extends DialogFragment {
    private String mMsg = "Loading";

    /**
     * Takes effect only if called before onCreateDialog runs, because the text is copied into the
     * view only there.
     */
    public void setMsg(String msg) {
        mMsg = msg;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate
                (R.layout.base_pd2, null);
        TextView title = (TextView) view.findViewById
                (R.id.id_dialog_loading_msg);
        title.setText(mMsg);
        Dialog dialog = new Dialog(getActivity(),
                R.style.base_progress_dialog_style);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
