/*
 * Builds and shows themed AppCompat alert dialogs with a message, an optional title and two
 * buttons. The shorter overload delegates with a null title. Each button forwards its click to the
 * caller's listener and then dismisses the dialog. The dialog cannot be cancelled by the back key
 * or an outside tap, so the listener decides what happens next.
 */
package com.sydetro.handyphoto;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public class HPDialog {

  // Show simple dialog
  public static AlertDialog showDialog(
      Context context,
      String message,
      String positive,
      String negative,
      final DialogInterface.OnClickListener listener) {
    return showDialog(context, null, message, positive, negative, listener);
  }

  // Show dialog with title
  public static AlertDialog showDialog(
      Context context,
      String title,
      String message,
      String positive,
      String negative,
      final DialogInterface.OnClickListener listener) {
    AlertDialog dialog;

    AlertDialog.Builder alert_dialog_builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);

    alert_dialog_builder.setMessage(message);
    // With a null title, no title is set and only the message is shown.
    if(title != null){
      alert_dialog_builder.setTitle(title);
    }

    alert_dialog_builder.setCancelable(false);
    // The listener must not be null. Both buttons call it with their own id, BUTTON_POSITIVE or
    // BUTTON_NEGATIVE, and callers branch on that id.
    alert_dialog_builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        listener.onClick(dialog, id);
        dialog.dismiss();
      }
    });
    alert_dialog_builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        listener.onClick(dialog, id);
        dialog.dismiss();
      }
    });

    dialog = alert_dialog_builder.create();

    dialog.show();
    return dialog;
  }
}
