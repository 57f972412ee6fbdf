/*
 * Popup that lists the stored commands for one product and type, read from CommandDAO, with labels
 * chosen by the app's language setting. Tapping an item passes its action string to the caller's
 * listener and closes the popup. Long-pressing an editable item opens a yes/no question that leads
 * to editing the item in AddDanceDialog or deleting it. The add button opens AddDanceDialog for a
 * new entry and the cancel button just closes. Instances are built through createDialog, which
 * sets the view field that showDialog anchors to.
 */
package com.Mellador.Pi.view;

import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;
import com.Mellador.Pi.db.CommandDAO;
import com.Mellador.Pi.db.CommandModel;
import com.Mellador.Pi.widget.AddDanceDialog;

import java.util.List;

public class CustomActionDialog extends PopupWindow implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private OnCustomDialogtClickListener onCustomDialogClickListener;
    private View view;
    private AppCompatActivity context;
    private int type;
    private int width;
    private int height;
    private String product;
    private Button ok;
    private Button cancel;
    private ListView actionListView;
    /**
     * Holds the same order as the adapter's strings, so a list position indexes both.
     */
    private List<CommandModel> actionList;

    public void setCustomDialogClickListener(OnCustomDialogtClickListener onChooseDialogClickListener) {
        this.onCustomDialogClickListener = onChooseDialogClickListener;
    }

    public CustomActionDialog(AppCompatActivity context, String product, int type, View view, int width, int height) {
        // The false argument makes the popup non-focusable.
        super(view, width, height, false);
        this.context = context;
        this.type = type;
        this.width = width;
        this.height = height;
        this.product = product;
        ok = (Button) view.findViewById(R.id.dance_add);
        cancel = (Button) view.findViewById(R.id.dance_cancel);
        actionListView = (ListView) view.findViewById(R.id.dance_list);
        ok.setOnClickListener(this);
        cancel.setOnClickListener(this);
        // Loads the list at construction time, so the DAO is queried once per dialog and the list
        // does not refresh while the popup is open.
        showactionList();


    }

    public static CustomActionDialog createDialog(AppCompatActivity context, String product, int type, int width, int height, OnCustomDialogtClickListener onChooseDialogClickListener) {
        View view = context.getLayoutInflater().inflate(R.layout.layout_action_list, null);
        CustomActionDialog chooseDialog = new CustomActionDialog(context, product, type, view, width, height);
        // The constructor does not store the inflated view, so this assignment is needed before
        // showDialog can anchor to it.
        chooseDialog.view = view;
        chooseDialog.setCustomDialogClickListener(onChooseDialogClickListener);
        chooseDialog.setOutsideTouchable(true);
        // A background drawable is set together with outside touch, so that touches outside the
        // popup dismiss it.
        chooseDialog.setBackgroundDrawable(new ColorDrawable());
        return chooseDialog;
    }


    public void showDialog() {
        this.update();
        // Shows the popup centred in the window with no offset; the view is used to find the
        // window to attach to.
        this.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    private void showactionList() {
        CommandDAO commandDAO = new CommandDAO(context, product);
        actionList = commandDAO.query(type);

        String[] items = new String[actionList.size()];
        for (int i = 0; i < actionList.size(); i++) {
            // languageType 0, 1 and 2 select getTitle, getTitleTw and getTitleEn respectively; any
            // other value leaves that entry null.
            if (MainActivity.languageType == 0) {
                items[i] = actionList.get(i).getTitle();
            } else if (MainActivity.languageType == 1) {
                items[i] = actionList.get(i).getTitleTw();
            } else if (MainActivity.languageType == 2) {
                items[i] = actionList.get(i).getTitleEn();
            }

        }
        ArrayAdapter<String> danceAdapter = new ArrayAdapter<String>(context, R.layout.action_item, items);
        actionListView.setAdapter(danceAdapter);
        actionListView.setOnItemClickListener(this);
        actionListView.setOnItemLongClickListener(this);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With no listener set, a tap only closes the popup.
        if (onCustomDialogClickListener != null) {
            CommandModel commandModel = actionList.get(position);
            onCustomDialogClickListener.onCustomDialogClick(commandModel.getAction());
        }
        this.dismiss();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final CommandModel dance = actionList.get(position);
        // Items that cannot be edited show a notice, and the long press is consumed by returning
        // true.
        if (!dance.isCanEdit()) {
            Toast.makeText(context, R.string.dialog_dance_add_can_edit, Toast.LENGTH_SHORT).show();
            return true;
        }
        // The question popup gets the same width and two thirds of this popup's height; for
        // example, 600x900 gives 600x600.
        ChooseDialog.createDialog(context, width, height * 2 / 3, new ChooseDialog.OnChooseDialogClickListener() {
            @Override
            public void onChooseDialogClick(boolean yes) {
                if (yes) {
                    // "Yes" reopens the item in AddDanceDialog with its id, its localized title
                    // and its action; "no" deletes it by id and shows a failure or success toast.
                    String title = "";
                    if (MainActivity.languageType == 0) {
                        title = dance.getTitle();
                    } else if (MainActivity.languageType == 1) {
                        title = dance.getTitleTw();
                    } else if (MainActivity.languageType == 2) {
                        title = dance.getTitleEn();
                    }
                    AddDanceDialog.create(context, context.getSupportFragmentManager(), product, 1, dance.getId(), title, dance.getAction(), new AddDanceDialog.OnAddDanceDialogClickListener() {
                        @Override
                        public void onAddDanceDialogClick(boolean dismiss) {
                        }
                    });
                } else {
                    CommandDAO commandDAO = new CommandDAO(context, product);
                    if (!commandDAO.delete(dance.getId())) {
                        Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }).showDialog();
        // This popup closes right after the question is shown; the callback uses only the captured
        // item, context and product, not this popup.
        this.dismiss();
        // Returning false reports the long press as not consumed.
        return false;
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.dance_add) {
            // Passes -1 as the id and empty strings for the title and action, where the long-press
            // path passes the item's own values.
            AddDanceDialog.create(context, context.getSupportFragmentManager(), product, 1, -1, "", "", new AddDanceDialog.OnAddDanceDialogClickListener() {
                @Override
                public void onAddDanceDialogClick(boolean dismiss) {
                }
            });
            this.dismiss();
        } else if (id == R.id.dance_cancel) {
            this.dismiss();
        }
    }


    /**
     * Receives the action string of the tapped item.
     */
    public interface OnCustomDialogtClickListener {
        void onCustomDialogClick(String action);
    }
}
