package com.ralratra.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import com.ralratra.R;
import com.ralratra.main.AuthorizedUserProfileFragment;

import java.io.File;

/**
 * Offers to pick the avatar from the gallery, take it with the camera or remove it. Gallery and
 * camera results (request codes 1 and 2) go through the activity, which hands them on to the
 * target fragment.
 */
public class AvatarChangeDialog extends AppCompatDialogFragment
    implements DialogInterface.OnClickListener {

  private static final int GALLERY_ITEM = 0;
  private static final int CAMERA_ITEM = 1;
  private static final int REMOVAL_ITEM = 2;

  private Fragment targetFragment;

  @Override
  public void onCreate(final Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    targetFragment = getTargetFragment();

  }

  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState) {

    final AlertDialog.Builder dialogBuilder =
        new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle);
    dialogBuilder.setTitle(R.string.avatarChange);
    dialogBuilder.setItems(R.array.avatar_change_options, this);
    return dialogBuilder.create();

  }

  @Override
  public void onClick(final DialogInterface dialog, final int which) {

    final Activity activity = getActivity();
    switch (which) {
      case GALLERY_ITEM: {
        final Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        activity.startActivityForResult(intent, 1);
        break;
      }
      case CAMERA_ITEM: {
        // A file URI, since the target reads the captured image through its path.
        final Uri imageUri =
            Uri.fromFile(new File(activity.getExternalCacheDir(), "avatar_capture.jpg"));
        ((AuthorizedUserProfileFragment) targetFragment).setCameraImageUri(imageUri);
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        activity.startActivityForResult(intent, 2);
        break;
      }
      case REMOVAL_ITEM:
        ((AuthorizedUserProfileFragment) targetFragment).removeAvatar();
        break;
      default:
        break;
    }

  }

  @Override
  public void onDismiss(final DialogInterface dialog) {

    super.onDismiss(dialog);
    // The target enables the avatar again, which it disabled while the dialog is shown.
    if (targetFragment != null) {
      try {
        final DialogInterface.OnDismissListener onDismissListener =
            (DialogInterface.OnDismissListener) targetFragment;
        onDismissListener.onDismiss(dialog);
      } catch (final ClassCastException exception) {
        exception.printStackTrace();
      }
    }

  }

}
